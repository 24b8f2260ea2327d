/*
 * Shows the unsupported-content pilot's page with a drawn "Save content" box, and a click inside
 * that box asks the pilot to save the content.
 */
package ice.pilots.notsupported;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;

class PageCanvas extends Component
    implements MouseListener{

    public void mouseReleased(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
        // The hit area matches the rectangle drawn in paint, x 10 to 90 and y 60 to 75 with the
        // edges excluded; save errors are dropped.
        if( (e.getX() > 10) && (e.getX() <90) && (e.getY() > 60) && (e.getY() < 75) ) 
            try {
                pilot.saveContent();
            } catch (IOException ioe) {
            }
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void paint(Graphics g) {
        Dimension d=getSize();
        // Keeps the pilot sized to the component so its background and border fill it.
        if((d.width != pilot.getWidth()) || (d.height != pilot.getHeight()) )
            pilot.setSize(d.width,d.height);
        pilot.paint(g);
        g.drawRect(10,60,80,15);
        g.setFont(new Font("sans serif",Font.PLAIN,12));
        g.drawString("Save content ",15,72);
    }

    private ThePilot pilot;

    PageCanvas(ThePilot pilot) {
        this.pilot = pilot;
        addMouseListener(this);
    }
}
