package ice.pilots.html4.swing;

import java.awt.Graphics;
import java.awt.Panel;

/**
 * Heavyweight host around the layout panel, used with -Dice.pilots.html4.swing.heavy=true. The
 * layout panel covers it fully, so an update paints without clearing first.
 */
class HeavyPanel extends Panel {
	public void update(Graphics g) {
		// Skipping the clear avoids a flash of background before each paint.
		paint(g);
	}
}
