/*
 * Paints a list marker as a small 4-by-4 shape in the style's foreground colour and reports a
 * fixed width of 10 with no breaks, so line layout treats it as one unbreakable piece.
 */
package ice.pilots.html4;

import java.awt.Graphics;

class BulletBox extends Box {

    private int kind;
    private DElement element;

    void paintContent(Graphics g, int start, int length, int descent, int ascent) {
        g.setColor(style.foreColor);
	// Kind 98 draws an outlined circle, 99 an outlined square, and any other kind a filled circle.
	if (kind == 98) {
            g.drawOval(start, ascent - 3, 4, 4);
	} else if (kind == 99) {
            g.drawRect(start, ascent - 3, 4, 4);
	} else {
	    g.fillOval(start, ascent - 3, 4, 4);
	}
    }

	int getExtent(int start, int length) {
		return 10;
	}
    
	int getBreaks(int[] breaks, int pos) {
		return 0;
	}

	int measure() {
		super.inlineWidth = 10;
		return 0;
	}

	DNode getNode() {
		return element;
	}

	void detach() {
		super.detach();
		element = null;
	}

	BulletBox(DElement element, Style style, int kind, CSSLayout cssLayout) {
		super(style, cssLayout);
		this.kind = kind;
		this.element = element;
	}
}
// vim: set ts=4:
