/*
 * Collects the rectangles, added through addPointer, that belong to one color at a given layer and
 * index.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.Vector;

class ColorBand {

    Vector rectangles;
    int layer = 1;

    Color color = Color.red;
    int index = 0;

    /**
     * Overloads rather than overrides Object.equals; two bands match on index, color and layer,
     * whatever rectangles they hold.
     */
    public boolean equals(ColorBand InPlace) {
        if (index == InPlace.index && color.equals(InPlace.color) && layer == InPlace.layer) {
            return true;
        }
        return false;
    }

    public void addPointer(Rectangle R) {
        rectangles.addElement(R);
    }

    public ColorBand(PaintContext context, int index, Color color, int layer) {

        this.index = index;
        this.color = color;
        this.layer = layer;
        rectangles = new Vector();
    }
}
