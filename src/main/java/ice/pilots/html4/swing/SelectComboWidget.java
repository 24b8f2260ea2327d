package ice.pilots.html4.swing;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Combo box mirroring a select element. Items are option labels added in option order, so combo
 * index equals option index.
 */
class SelectComboWidget extends JComboBox implements EventListener,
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
	 * @see java.awt.Component#addNotify()
	 */
	public void addNotify() {
		super.addNotify();
		Dimension d = super.getPreferredSize();
		super.setSize(d.width, d.height);
		// Focus passing on from the combo goes to the containing component.
		super.setNextFocusableComponent(getParent());
	}

	/**
	 * The combo manages focus like a small window inside the document. It
	 * captures cursor keys to change the selcted index, but never captures
	 * focus.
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
		this.select.removeEventListener("focus", this, false);
		this.select.removeEventListener("blur", this, false);
		this.select.removeEventListener("attrModified", this, false);
		this.select.removeEventListener("viewChange", this, false);
		Container parent = super.getParent();
		if (parent != null)
			parent.remove(this);
	}

	/**
	 * 
	 * EventListner interface method
	 */
	public void handleEvent(Event e) {
		if (e.getType().equals("viewChange")) {
			// All options are visited, so if several are selected the last one ends up shown.
			for (int i = 0; i < this.select.getLength(); i++) {
				DOptionElement option = (DOptionElement) this.select.item(i);
				if (option.getSelected()) {
					super.setSelectedIndex(i);
				}
			}
		} else if (e.getType().equals("attrModified")) {
			updateEnabled();

			// handle option label contents changes
			for (int i = 0; i < this.select.getLength(); i++) {
				// Only the target option is checked. A changed label replaces its item, then the
				// combo is resized and the box reflowed because the width may change. The new item
				// goes in first, so a chosen old item hands the choice on to it.
				if (this.select.item(i) == e.getTarget()) {
					String newLabel = ((DOptionElement) this.select.item(i)).getLabel();
					if (newLabel != null && !super.getItemAt(i).equals(newLabel)) {
						super.insertItemAt(newLabel, i);
						super.removeItemAt(i + 1);
						Dimension d = getPreferredSize();
						setSize(d.width, d.height);
						this.box.invalidate();
						this.box.reqReflow();
					}
					break;
				}
			}
		} else if (e.getType().equals("focus")) {
			requestFocus();
		} else if (e.getType().equals("blur")) {
			getParent().requestFocus();
		}
	}

	/**
	 * The user changed the selected item; notify the element.
	 */
	public void itemStateChanged(ItemEvent e) {
		// The DESELECTED event for the old item is ignored, so only the new index is sent.
		if (e.getStateChange() != ItemEvent.SELECTED)
			return;

		this.select.setSelectedIndex(this.getSelectedIndex(), true);
	}

	/**
	 * Enable the combo unless the element is disabled
	 */
	private void updateEnabled() {
		setEnabled(!this.select.getDisabled());
	}

	/**
	 * Constructor fills the combo from the options and adds item listener and
	 * element event listeners.
	 */
	SelectComboWidget(DElement e) {
		super();

		this.select = (DSelectElement) e;

		// walk the options, marking them as selected if necessary
		boolean optionSelected = false;
		DOptionElement option = (DOptionElement) this.select.item(0);
		// Walks the options until item() returns null, adding the label, else the text, else "".
		for (int i = 0; option != null; option = (DOptionElement) this.select
				.item(++i)) {

			String itemString = option.getLabel();
			if (itemString == null)
				itemString = option.getText();

			if (itemString == null)
				itemString = "";

			this.addItem(itemString);

			if (option.getDefaultSelected()) {
				// This option's item is always the last one added. A later default overrides an
				// earlier one.
				super.setSelectedIndex(super.getItemCount() - 1);
				optionSelected = true;
			}
		}

		// If no options were flagged default selected, then the element
		// selects its first option.
		if (!optionSelected)
			this.select.selectFirstOption();

		this.updateEnabled();
		// Added after filling, so the selections made while building are not written back to the
		// element.
		this.addItemListener(this);

		e.addEventListener("focus", this, false);
		e.addEventListener("blur", this, false);
		e.addEventListener("attrModified", this, false);
		e.addEventListener("viewChange", this, false);
	}

	private ObjectBox box;
	private DSelectElement select;
}
