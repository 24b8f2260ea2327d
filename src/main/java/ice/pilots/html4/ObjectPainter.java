package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Draws a replaced element (image, form control, embedded viewport) inside its ObjectBox.
 */
public interface ObjectPainter {
    /**
     * Paints the replaced element on g; the size it fills is set through setSize.
     */
    void draw(Graphics g);
    int getWidth();
    int getHeight();
    void setSize(int width, int height);
    ObjectBox getBox();
    /**
     * Links the painter to the ObjectBox it draws in; getBox returns that box.
     */
    void setBox(ObjectBox box);
    void setForeground(Color c);
    void setBackground(Color c);
    void dispose();
}
