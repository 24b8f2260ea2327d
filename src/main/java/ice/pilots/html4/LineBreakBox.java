package ice.pilots.html4;

import java.awt.FontMetrics;

/**
 * A forced line break inside a flow. Name id 14 is "br" in the Names table.
 */
class LineBreakBox extends Box {


	/**
	 * Set anew by every getBreaks, so getExtent reports the state from the last break pass.
	 */
	private boolean leadingSpace;

	private int metrics = 0;

	private DElement element;

	/**
	 * Only a line break box flagged as starting a word reports its packed font extent.
	 */
	int getExtent(int start, int length) {
		// The range arguments are ignored.
		return leadingSpace ? metrics : 0;
	}

	/**
	 * Always writes one hard break, -1, and returns 1. The leading flag is set at position 0
	 * unless the inline parent's node has name id 14, or a non-inline container's first child is a
	 * different box; past position 0 it follows a preceding negative entry.
	 */
	int getBreaks(int[] breaks, int pos) {
		// Reset first so a stale flag from an earlier pass never survives.
		leadingSpace = false;
		if (pos == 0) {
		    if (parentBox instanceof InlineBox) {
		        DNode node = parentBox.getNode();
		        if ((node == null) || (node.getNameId() != 14)) {
	               leadingSpace = true;
                }
            } else if (parentBox instanceof ContainerBox) {
		        ContainerBox container = (ContainerBox)parentBox;
		        if (container.first == this) {
		            leadingSpace = true;
                }
		    } else {
		        leadingSpace = true;
            }
		} else if (breaks[pos - 1] < 0) {
		    // The previous entry is also a hard break, so this break ends an empty line that needs
		    // the font height.
		    leadingSpace = true;
        }
		// The caller must leave room for one entry at pos.
		breaks[pos] = -1;
		return 1;
	}

	int measure() {
		return 1;
	}

	DNode getNode() {
		return element;
	}

	void detach() {
		super.detach();
		// Drops the element reference once the box leaves the tree.
		element = null;
	}

	LineBreakBox(DElement element, Style style, CSSLayout cssLayout) {
		super(style, cssLayout);
		leadingSpace = false;
		this.element = element;
		// One break and a width of 1 let the line breaker treat the box as a single unit.
		breakCount = 1;
        super.inlineWidth = 1;
		FontMetrics fm = style.getMetrics();
		int descent = fm.getDescent();
		// Packs descent in the high 16 bits and height minus descent (the ascent part) in the low
		// bits; e.g. descent 3, height 15 gives (3 << 16) + 12.
		metrics = (descent << 16) + (fm.getHeight() - descent);
	}

}
// vim: set ts=4:
