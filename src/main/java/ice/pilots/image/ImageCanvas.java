/*
 * Paints the pilot centred in this component, with each offset clamped to zero when the image is
 * larger than the component, and translates the graphics back afterwards.
 */
package ice.pilots.image;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

class ImageCanvas extends Component {

    private ThePilot pilot;

    public void paint(Graphics g) {
        Dimension d = getSize();
        int x = (d.width - pilot.getWidth()) >> 1;
        if(x < 0) x = 0;
        int y = (d.height - pilot.getHeight()) >> 1;
        if(y < 0) y = 0;
        g.translate(x, y);
        pilot.paint(g);
        g.translate(-x, -y);
    }

    ImageCanvas( ThePilot p ) {
        pilot = p;
    }
}
