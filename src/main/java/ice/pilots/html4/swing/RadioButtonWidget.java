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

import javax.swing.JRadioButton;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Radio button mirroring a radio input's checked state. groupPartner may be null.
 */
class RadioButtonWidget extends JRadioButton implements EventListener,
		PositionedComponent, ItemListener, ObjectPainter {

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
	 * In focus mgmt terms, we manage cursor key events (eg. for up/down arrow
	 * navigation when in a group).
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
	 * RadioButton EventListener interface method
	 */
	public void handleEvent(Event e) {
		String type = e.getType();

		if (e.getType().equals("focus")) {
			requestFocus();
		} else if (e.getType().equals("blur")) {
			getParent().requestFocus();
		} else if (type.equals("attrModified")) {
			updateEnabled();

			// don't let widget change state out from under element
			if (this.isSelected() != this.element.getChecked()) {
				if (isSelected() && this.groupPartner != null) {
					this.groupPartner.setSelected(true);
				} else {
					super.setSelected(this.element.getChecked());
				}
			}
		}
	}

	/**
	 * RadioButton ItemListener interface method
	 */
	public void itemStateChanged(ItemEvent e) {
		// Runs on both select and deselect, so the element follows either direction. No change
		// event is dispatched here.
		this.element.setChecked(isSelected());
	}

	/**
	 * Set control enabled if appropriate element attribute is set
	 */
	private void updateEnabled() {
		setEnabled(!this.element.getDisabled());
	}

	/**
	 * Construct a new RadioButtonWidget linked to its group partner.
	 */
	RadioButtonWidget(DElement e, JRadioButton groupPartner) {
		super();

		this.element = (DInputElement) e;

		this.groupPartner = groupPartner;

		// Added before the checked attribute is applied, so the initial setSelected(true) already
		// sets the element checked.
		addItemListener(this);

		// The initial state comes from whether the checked attribute is present.
		if (this.element.getAttribute("checked") != null)
			super.setSelected(true);

		this.updateEnabled();
		this.element.addEventListener("focus", this, false);
		this.element.addEventListener("blur", this, false);
		this.element.addEventListener("attrModified", this, false);

		// With no border and not opaque, whatever lies behind the button shows through.
		super.setBorder(null);
		super.setOpaque(false);
	}

	private JRadioButton groupPartner;
	private ObjectBox box;
	private DInputElement element;
}
