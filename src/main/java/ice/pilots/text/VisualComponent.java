package ice.pilots.text;

import java.awt.Font;

/**
 * The text view of the text pilot; the implementing classes are AWT components.
 */
public interface VisualComponent {

    void setTheText(String text);

    /**
     * Named apart from Component's setFont and getFont, which implementing classes also have.
     */
    void setTheFont(Font font);

    Font getTheFont();
}
