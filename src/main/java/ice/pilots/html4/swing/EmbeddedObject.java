package ice.pilots.html4.swing;

import java.awt.Point;

import javax.swing.JPanel;

/**
 * Holds the Swing container that hosts an embedded viewport's pilot component.
 */
class EmbeddedObject {

	/**
	 * Swing counterpart of the AWT host panel, with the same placement rule and the same no-op
	 * without a box.
	 */
	static class HostPanel extends JPanel implements PositionedComponent {
		final EmbeddedViewport owner;

		/**
		 * Moves the panel to its owner box's absolute position less the scroll offset; without a
		 * box nothing moves.
		 */
		public void syncLocation(int scrollX, int scrollY) {
			if (owner.box != null) {
				Point point = new Point(0, 0);
				owner.box.findAbsolutePosition(point);
				setLocation(point.x - scrollX, point.y - scrollY);
			}
		}

		HostPanel(EmbeddedViewport owner) {
			this.owner = owner;
		}
	}
}
