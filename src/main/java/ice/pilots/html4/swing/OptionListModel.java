/*
 * Serves the options of the owning SelectListWidget's select element to a JList, reading the
 * element on every call instead of caching items.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DOptionElement;

import javax.swing.AbstractListModel;

import org.w3c.dom.Node;

class OptionListModel extends AbstractListModel {

	/**
	 * The label comes first, then the text, then ""; a node that is not an option gives null.
	 */
	public Object getElementAt(int index) {

		String item = null;

		Node n = this.owner.select.item(index);

		if (n instanceof DOptionElement) {
			DOptionElement option = (DOptionElement) n;
			item = option.getLabel();
			if (item == null)
				item = option.getText();
			if (item == null)
				item = "";
		}

		return item;
	}

	public int getSize() {
		return this.owner.select.getLength();
	}

	OptionListModel(SelectListWidget widget) {
		this.owner = widget;
	}

	final SelectListWidget owner;
}
