package ice.pilots.html4.awt;

import java.awt.Panel;
import java.awt.Point;

/**
 * Holds the AWT container that hosts an embedded viewport's pilot component.
 */
public class EmbeddedObject {

    /**
     * Heavyweight AWT panel placed by its owner's box; the owner is fixed at construction.
     */
    public static class HostPanel
            extends Panel
            implements LocatableComponent {
        /**
         * Read on every sync, so a box given to the owner later takes effect at the next call.
         */
        final EmbeddedViewport owner;

        /**
         * Moves the panel to its owner box's absolute position less the (scrollX, scrollY) offset, for example box
         * (100, 250) and offset (0, 200) give (100, 50); without a box nothing moves.
         */
        public void syncLocation(int scrollX, int scrollY) {
            if (owner.box != null) {
                Point point = new Point(0, 0);
                owner.box.findAbsolutePosition(point);
                setLocation(point.x - scrollX, point.y - scrollY);
            }
        }

        public HostPanel(EmbeddedViewport owner) {
            this.owner = owner;
        }
    }
}
