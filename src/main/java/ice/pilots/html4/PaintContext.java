package ice.pilots.html4;

import java.awt.Graphics;

/**
 * Painting state handed to the colour bands of an outline: the graphics painted on and the
 * offset of its origin in document coordinates.
 */
class PaintContext {
    Graphics graphics;
    int originX;
    int originY;

    /**
     * x and y give where the origin of g lies in document coordinates.
     */
    PaintContext(Graphics g, int x, int y) {
        graphics = g;
        originX = x;
        originY = y;
    }
}
