package ice.pilots.html4.swing;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JPasswordField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Password field mirroring an input element's value with the same focus and document sync as the
 * text field.
 */
class PasswordFieldWidget extends JPasswordField implements
		PositionedComponent, EventListener, FocusListener, DocumentListener,
		ObjectPainter {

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
	 * @see java.awt.Component#addNotify()
	 */
	public void addNotify() {
		super.addNotify();
		Dimension d = super.getPreferredSize();
		super.setSize(d.width, d.height);
	}

	/**
	 * The password field manages focus like a mini-window inside the document
	 * it is aware of cursor keys.
	 * 
	 * @see ice.pilots.html4.ObjectPainter#isManagingFocus()
	 */
	public boolean isManagingFocus() {
		return true;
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
	 * EventListener interface method
	 */
	public void handleEvent(Event e) {
		if (e.getType().equals("attrModified")) {
			updateFromElement();
		} else if (e.getType().equals("focus")) {
			requestFocus();
		} else if (e.getType().equals("blur")) {
			getParent().requestFocus();
		}
	}

	/**
	 * FocusListener interface method
	 */
	public void focusLost(FocusEvent e) {
		// A temporary loss keeps the start text, so change fires only when focus leaves for good.
		if (e.isTemporary()) {
			return;
		}

		String text = getText();

		// Change is dispatched only when the text differs from what it was at focus gain.
		if (!text.equals(this.previousText)) {
			this.element.dispatchChange();
		}

		this.previousText = null;
	}

	/**
	 * FocusListener interface method
	 */
	public void focusGained(FocusEvent e) {
		// Only the first gain after a permanent loss records the start text.
		if (this.previousText == null)
			this.previousText = getText();
	}

	/**
	 * DocumentListener interface method
	 */
	public void changedUpdate(DocumentEvent e) {
		// Every edit copies the whole text to the element, while the change event waits for
		// focusLost.
		this.element.setValue(getText());
	}

	/**
	 * DocumentListener interface method
	 */
	public void removeUpdate(DocumentEvent e) {
		this.element.setValue(getText());
	}

	/**
	 * DocumentListener interface method
	 */
	public void insertUpdate(DocumentEvent e) {
		this.element.setValue(getText());
	}

	/**
	 * Pull stuff from element into widget
	 */
	private void updateFromElement() {
		// handle the read only case
		super.setEditable(!this.element.getReadOnly());

		// handle disabled case
		super.setEnabled(!this.element.getDisabled());

		String text = this.element.getValue();
		// Skipping equal text avoids setText firing the document listener and echoing the value
		// back.
		if (text != null && !text.equals(getText()))
			super.setText(text);
	}

	/**
	 * Constructor adds change listener and focus listener to underlying
	 * TextField.
	 */
	PasswordFieldWidget(DElement e) {
		super();

		this.element = (DInputElement) e;

		super.setFont(new Font("Monospaced", Font.PLAIN, 12));

		int size = e.getAttributeAsInt("size");

		// Only a negative size falls back to 20. Zero gives 1 column and size 30 gives 31.
		if (size < 0)
			size = 20;

		super.setColumns(size + 1);
		super.setOpaque(true);

		// Loaded after sizing and before the listeners, so the initial text is not written back.
		this.updateFromElement();

		// Add the document and focus listeners
		this.getDocument().addDocumentListener(this);
		this.addFocusListener(this);

		this.element.addEventListener("attrModified", this, false);
		this.element.addEventListener("focus", this, false);
		this.element.addEventListener("blur", this, false);
	}

	private String previousText;
	private ObjectBox box;
	private DInputElement element;
}
