/*
 * Shows a select element's options in a scrolled JList and keeps the selection in step in both
 * directions. The constructor chooses single or multiple selection from the "multiple" attribute,
 * installs an OptionListModel, marks default-selected options and registers for four element
 * events. A "viewChange" rebuilds the list selection from the options' selected flags, while user
 * changes reach valueChanged, which pushes each differing index to the element. The shared
 * updatingSelection flag makes viewChange events that arrive while valueChanged runs do nothing.
 */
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

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class SelectListWidget extends JScrollPane implements EventListener,
		PositionedComponent, ListSelectionListener, ObjectPainter {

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
	 * The list manages focus like a mini-window inside the document it is aware
	 * of cursor keys.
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
			// Any viewChange raised by valueChanged's own updates is ignored, so the list is not
			// rewritten while its selection is being copied out.
			if (this.updatingSelection)
				return;

			// The options are counted first so the index array has the exact size: with four
			// options of which 1 and 3 are selected, count is 2 and newSelection becomes {1, 3}.
			// With no selected option, the empty array leaves nothing selected.
			int i, count = 0;
			for (i = 0; i < this.select.getLength(); i++) {
				if (((DOptionElement) this.select.item(i)).getSelected())
					count++;
			}

			int[] newSelection = new int[count];

			int j = 0;
			for (i = 0; i < this.select.getLength(); i++) {
				if (((DOptionElement) this.select.item(i)).getSelected())
					newSelection[j++] = i;
			}

			// This replaces the whole list selection; the valueChanged it triggers then finds
			// every option matching its row and sends nothing back.
			this.list.setSelectedIndices(newSelection);
		} else if (e.getType().equals("attrModified")) {
			updateEnabled();
		} else if (e.getType().equals("focus")) {
			requestFocus();
		} else if (e.getType().equals("blur")) {
			getParent().requestFocus();
		}
	}

	/**
	 * List selection listener callback
	 */
	public void valueChanged(ListSelectionEvent e) {
		// Compares each option with its row and calls the element only where they differ. The flag
		// stays set for the whole loop so viewChange handling stays out of the way.
		this.updatingSelection = true;

		int i;

		for (i = 0; i < this.select.getLength(); i++) {
			if (((DOptionElement) this.select.item(i)).getSelected() != list
					.isSelectedIndex(i)) {
				this.select.setSelectedIndex(i, true);
			}
		}

		this.updatingSelection = false;
	}

	/**
	 * Enable the list unless the element is disabled
	 */
	private void updateEnabled() {
		// Only the inner list is enabled or disabled; the scroll pane itself is left alone.
		this.list.setEnabled(!this.select.getDisabled());
	}

	/**
	 * Constructor adds a selection listener to the list and event listeners
	 * to the element.
	 */
	SelectListWidget(DElement e, int rows) {
		super();

		this.list.setVisibleRowCount(rows);

		if (e.getAttribute("multiple") != null) {
			this.list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		} else {
			this.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}

		this.select = (DSelectElement) e;

		// The model is made only after select is set, because OptionListModel reads owner.select
		// for every item and for the size.
		this.list.setModel(new OptionListModel(this));

		// walk the defaults, marking them as selected in the list
		DOptionElement option = (DOptionElement) this.select.item(0);
		// Walks until item returns null. In single-selection mode addSelectionInterval replaces
		// the previous selection, so when several options are default-selected the last one wins.
		for (int i = 0; option != null; option = (DOptionElement) this.select
				.item(++i)) {
			if (option.getDefaultSelected())
				this.list.addSelectionInterval(i, i);
		}

		super.setViewportView(list);
		this.updateEnabled();
		// The selection listener is added after the defaults are marked, so building the widget
		// does not push them back to the element.
		this.list.addListSelectionListener(this);

		this.select.addEventListener("focus", this, false);
		this.select.addEventListener("blur", this, false);
		this.select.addEventListener("attrModified", this, false);
		this.select.addEventListener("viewChange", this, false);
	}

	private boolean updatingSelection = false;

	/**
	 * Created in the field initializer, which runs before the constructor body, so the list exists
	 * when the constructor configures it.
	 */
	private JList list = new JList();
	private ObjectBox box;

	/**
	 * Package-private so that OptionListModel can read the options.
	 */
	DSelectElement select;
}
