package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Collects outline rectangles (the focus ring, image map areas) in document coordinates as
 * colour bands and draws them after the content.
 */
class OutlinePainter extends OutlinePainterBase {

    /** Outlines of image map areas, as point lists in document coordinates. */
    static class Polygons {
        Vector shapes = new Vector();
    }

    private Vector bands = new Vector();
    private int strokeWidth = 1;

    int getMaxStrokewidth() {
        return strokeWidth;
    }

    void clear() {
        // Only the bands go; strokeWidth is kept.
        bands.removeAllElements();
    }

    /** Adds a rectangle, given at the current paint offset, to the band of that colour. */
    void addOutline(Rectangle r, Color color, int layer) {
        ColorBand band = null;
        for (int i = 0; i < bands.size(); i++) {
            ColorBand b = (ColorBand) bands.elementAt(i);
            // A band is keyed by colour and layer together, so the same colour on two layers gets
            // two bands and each is drawn in its layer's turn.
            if (b.color.equals(color) && b.layer == layer) {
                band = b;
                break;
            }
        }
        if (band == null) {
            band = new ColorBand(null, bands.size(), color, layer);
            bands.addElement(band);
        }
        // The stored rectangle is in document coordinates: the offset mirrored from translate is
        // added here, so paint needs a Graphics whose origin is the document origin.
        band.addPointer(new Rectangle(r.x + offsetX, r.y + offsetY, r.width, r.height));
    }

    /** Draws the bands, lowest layer first, on a Graphics in document coordinates. */
    void paint(Graphics g) {
        // Only layers 0 to 2 are drawn; a band added with any other layer never shows.
        for (int layer = 0; layer <= 2; layer++) {
            for (int i = 0; i < bands.size(); i++) {
                ColorBand band = (ColorBand) bands.elementAt(i);
                if (band.layer != layer)
                    continue;
                g.setColor(band.color);
                for (int j = 0; j < band.rectangles.size(); j++) {
                    Rectangle r = (Rectangle) band.rectangles.elementAt(j);
                    // Each pass draws one ring a pixel further out. With stroke 1 the ring covers
                    // r.x-1 to r.x+r.width, one pixel outside r on every side.
                    for (int k = 0; k < strokeWidth; k++)
                        g.drawRect(r.x - 1 - k, r.y - 1 - k, r.width + 1 + 2 * k, r.height + 1 + 2 * k);
                }
            }
        }
    }
}
