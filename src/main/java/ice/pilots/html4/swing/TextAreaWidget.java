/*
 * Edits a textarea element's value in a scrolled EventTextArea. Every edit to the text area's
 * document writes the full text into the element's value, and an "attrModified" event pulls the
 * value and read-only flag back into the widget. A change event is dispatched on a permanent loss
 * of focus when the text differs from what it was when focus was gained. The element's "focus" and
 * "blur" events move Swing focus, and dispose removes all three element listeners.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DTextAreaElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class TextAreaWidget extends JScrollPane
	implements EventListener, PositionedComponent, FocusListener, DocumentListener, ObjectPainter {

	public void syncLocation(int dx, int dy) {
		if (this.box != null) {

			Point location = new Point(0, 0);
			this.box.findAbsolutePosition(location);

			super.setLocation(location.x - dx, location.y - dy);
		}
	}

	/**
	 * @see ice.pilots.html4.ObjectPainter#draw(Graphics)
	 */
	public void draw(Graphics g) {
	};

	/**
	 * The textarea manages focus like a mini-window inside the document it is
	 * aware of cursor keys.
	 * 
	 * @see ice.pilots.html4.ObjectPainter#isManagingFocus()
	 */
	public boolean isManagingFocus() {
		return true;
	}

	/**
	 * @see java.awt.Component#addNotify()
	 */
	public void addNotify() {
		super.addNotify();
		Dimension d = super.getPreferredSize();
		super.setSize(d.width, d.height);
	}

	/**
	 * PositionedComponent method
	 */
	public ObjectBox getBox() {
		return this.box;
	}

	/**
	 * PositionedComponent method
	 */
	public void setBox(ObjectBox box) {
		this.box = box;
	}

	/**
	 * PositionedComponent method
	 */
	public void dispose() {
		this.element.removeEventListener("focus", this, false);
		this.element.removeEventListener("blur", this, false);
		this.element.removeEventListener("attrModified", this, false);
		Container parent = super.getParent();
		if (parent != null)
			parent.remove(this);
	}

	/**
	 * 
	 * EventListner interface method
	 */
	public void handleEvent(Event e) {
		if (e.getType().equals("attrModified")) {
			updateFromElement();
		} else if (e.getType().equals("focus")) {
			// Focus goes to the inner text area, since it holds the caret and the focus listener,
			// not the scroll pane.
			this.textArea.requestFocus();
		} else if (e.getType().equals("blur")) {
			this.getParent().requestFocus();
		}
	}

	/**
	 * FocusListener interface method
	 */
	public void focusLost(FocusEvent e) {
		// A temporary loss, such as the window losing focus, keeps previousText, so editing
		// continues against the same starting text.
		if (e.isTemporary()) {
			return;
		}

		String text = this.textArea.getText();

		// Text "abc" at focus gain that becomes "abcd" dispatches a change; text edited back to
		// "abc" does not. If focus was never gained, previousText is null and equals fails, so a
		// change is dispatched.
		if (!text.equals(this.previousText)) {
			this.element.dispatchChange();
		}

		// Cleared so the next focusGained takes a fresh snapshot.
		this.previousText = null;
	}

	/**
	 * FocusListener interface method
	 */
	public void focusGained(FocusEvent e) {
		// Only an empty snapshot is filled, so regaining focus after a temporary loss keeps the
		// text from the first gain.
		if (this.previousText == null)
			this.previousText = this.textArea.getText();
	}

	/**
	 * DocumentListener interface method
	 */
	public void changedUpdate(DocumentEvent e) {
		// The whole text is copied on every edit, so the element's value follows each keystroke,
		// not only focus loss.
		this.element.setValue(this.textArea.getText());
	}

	/**
	 * DocumentListener interface method
	 */
	public void removeUpdate(DocumentEvent e) {
		this.element.setValue(this.textArea.getText());
	}

	/**
	 * DocumentListener interface method
	 */
	public void insertUpdate(DocumentEvent e) {
		this.element.setValue(this.textArea.getText());
	}

	private void updateFromElement() {
		// handle the read only case
		this.textArea.setEditable(!this.element.getReadOnly());

		String text = this.element.getValue();
		// setText runs only when the texts differ, so when the value already matches what the
		// widget holds, the text area and its caret are left untouched.
		if (text != null && !text.equals(this.textArea.getText()))
			this.textArea.setText(text);
	}

	/**
	 * Constructor adds change listener and focus listener to underlying
	 * TextArea.
	 */
	TextAreaWidget(DElement e, DomEventAdapter eventAdapter) {
		super();

		this.element = (DTextAreaElement) e;

		int rows = e.getAttributeAsInt("rows");
		int cols = e.getAttributeAsInt("cols");

		// A negative attribute result falls back to 2 rows and 20 columns; zero is passed through
		// unchanged.
		if (rows < 0)
			rows = 2;

		if (cols < 0)
			cols = 20;

		this.textArea = new EventTextArea(rows, cols, eventAdapter);

		super.setViewportView(this.textArea);

		// The text is filled before the document listener is added, so loading it does not write
		// it back to the element. Putting the caret at 0 afterwards makes the view open at the
		// start of the text.
		this.updateFromElement();
		this.textArea.setCaretPosition(0);

		this.textArea.getDocument().addDocumentListener(this);
		this.textArea.addFocusListener(this);

		this.element.addEventListener("focus", this, false);
		this.element.addEventListener("blur", this, false);
		this.element.addEventListener("attrModified", this, false);

		super.setOpaque(true);
	}

	/**
	 * The text at the last focus gain; null while no snapshot is held.
	 */
	private String previousText;

	private JTextArea textArea;
	private ObjectBox box;
	private DTextAreaElement element;

}
