/*
 * Mirrors the checked and disabled state of a DOM input element in a Swing check box, and writes
 * user toggles back to that element. The constructor copies the element's state into the box, adds
 * the widget as its own item listener, and registers it for the element's "focus", "blur" and
 * "attrModified" events; dispose removes those three listeners and takes the widget out of its
 * parent. Element changes come in through handleEvent, user clicks through itemStateChanged, and
 * syncLocation places the box wherever its ObjectBox lies.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class CheckBoxWidget extends JCheckBox implements EventListener,
		PositionedComponent, ItemListener, ObjectPainter {

	/**
	 * Does nothing until setBox has supplied a box. The box fills in an absolute position starting
	 * from (0,0), and dx and dy are subtracted from it: a box at (120, 300) with dx 0 and dy 250
	 * puts the check box at (120, 50).
	 */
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
	 * In focus mgmt terms, we manage cursor key events.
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
		// Once the widget joins a container it takes its preferred size; syncLocation only moves
		// it, so this is where its size gets set.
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
	 * Dynamic update notification
	 */
	public void handleEvent(Event e) {
		String type = e.getType();

		if (type.equals("focus")) {
			requestFocus();
		} else if (type.equals("blur")) {
			// Blur hands keyboard focus to the containing component.
			getParent().requestFocus();
		} else if (type.equals("attrModified")) {
			updateEnabled();
			// The element's checked flag wins; if this changes the box, itemStateChanged then
			// finds both states equal and dispatches nothing.
			super.setSelected(this.element.getChecked());
		}
	}

	/**
	 * ItemListener interface method
	 */
	public void itemStateChanged(ItemEvent e) {
		// Only a toggle that leaves box and element out of step updates the element and dispatches
		// a change, so a selection copied from the element is not echoed back.
		if (this.element.getChecked() != isSelected()) {
			this.element.setChecked(isSelected());
			this.element.dispatchChange();
		}
	}

	/**
	 * Set control enabled if appropriate element attribute is set
	 */
	private void updateEnabled() {
		setEnabled(!this.element.getDisabled());
	}

	/**
	 * Construct a new CheckBoxWidget.
	 */
	CheckBoxWidget(DElement e) {
		super();

		this.element = (DInputElement) e;

		// The initial state is copied before the item listener is added, so building the widget
		// fires no change on the element.
		super.setSelected(this.element.getChecked());

		this.updateEnabled();

		addItemListener(this);

		this.element.addEventListener("focus", this, false);
		this.element.addEventListener("blur", this, false);
		this.element.addEventListener("attrModified", this, false);

		super.setOpaque(false);
	}

	private ObjectBox box;
	/**
	 * Cast from the constructor argument; any element that is not a DInputElement fails there.
	 */
	private DInputElement element;
}
