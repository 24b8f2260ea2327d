package ice.pilots.html4.swing;

import javax.swing.JTextArea;

/**
 * Text area of a textarea widget; its mouse, key and focus events also go to the document through
 * the adapter, as the other controls' do.
 */
class EventTextArea extends JTextArea {
	EventTextArea(int rows, int columns, DomEventAdapter adapter) {
		super(rows, columns);
		// Wired during construction, so the area reports input from the moment it exists.
		adapter.listenTo(this);
	}
}
