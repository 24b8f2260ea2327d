package ice.pilots.html4;

/**
 * Column-level box. Its children are kept in a linked list from firstChild to lastChild.
 */
class TableColumnBox extends Box {
   
    int span;
    boolean group = false;

    Box firstChild;
    Box lastChild;
    private DElement element;

    public String toString() {
        return "tablecol" + super.toString();
    }

    Box addChild(Box box) {
        if (box instanceof TableColumnBox) {
            // Only a column group takes children, and only columns. Any other
            // box is printed and not added.
            if (group && !((TableColumnBox) box).group) {
                if (firstChild == null) {
                    firstChild = lastChild = box;
                    box.next = null;
                } else {
                    lastChild.next = box;
                    box.next = null;
                    lastChild = box;
                }
                box.setParentBox(this);
            }
        } else {
            System.out.println("trying to add " + box + " to " + this);
        }
        return this;
    }

    DNode getNode() {
        return element;
    }

    Box getChildBox() {
        return firstChild;
    }

    void detach() {
        for (Box box = firstChild; box != null;) {
            Box nextBox = box.next;
            box.detach();
            box = nextBox;
        }
        firstChild = lastChild = null;
        super.detach();
        element = null;
    }

    TableColumnBox(DElement element, Style style, CSSLayout cssLayout,
        boolean group) {
        super(style, cssLayout);
        // A missing, zero or negative span becomes 1.
        span = element.getAttributeAsInt("span");
        this.element = element;
	this.group = group;
	if (element.getAttributeAsInt("span") <= 0) {
	    span = 1;
	}

        // A column group spans as many columns as its element has child nodes. With no child
        // nodes it keeps 1.
        if (group) {
	    // Counts every child node, text nodes included.
	    int cc = element.getChildNodes().getLength();
	    if (cc > 0) {
	        span = cc;
	    }
        }
    }
}
