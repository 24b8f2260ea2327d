package ice.pilots.html4;

import java.awt.Point;

/**
 * Wraps a single child, which is laid out by the nearest ancestor whose getBoxType() is 1.
 * The FloatBox itself reports 2.
 */
class FloatBox extends Box
{
    private Box child;
    private DElement element;

    public String toString() {
        Object e = getNode();
        if (e == null)
            e = "NoNode";
        return "floatbox[" + e + "]";
    }

    /**
     * The FloatBox takes no space itself, so it returns 0. If no ancestor has getBoxType() 1,
     * the child is not laid out here.
     */
    int getExtent(int start, int length) {
        Box box = parentBox;
        while (box != null && box.getBoxType() != 1) {
            box = box.parentBox;
        }
        if (box != null)
            ((InlineBox) box).layoutChild(child);
        return 0;
    }

    int getBoxType() {
        return 2;
    }

    DNode getNode() {
        return element;
    }

    Box getChild() {
        return child;
    }

    void detach() {
        super.detach();
        element = null;
        if (child != null) {
            child.detach();
            child = null;
        }
    }

    /**
     * Position is measured from the nearest RootBox ancestor, and the offsets of the boxes in
     * between are skipped.
     */
    void findAbsolutePosition(Point p) {
        Box box = parentBox;
        while (box != null) {
            if (box instanceof RootBox) {
                RootBox rootBox = (RootBox) box;
                p.x += rootBox.offsetX;
                p.y += rootBox.offsetY;
                if (rootBox.parentBox != null)
                    rootBox.parentBox.findAbsolutePosition(p);
                break;
            } else
                box = box.parentBox;
        }
    }

    FloatBox(DElement element, Box child) {
        super(new Style(child.style), child.cssLayout);
        this.element = element;
        // A child that is not already getBoxType() 1 gets wrapped in an InlineBox. The
        // result of addChild is kept as the child.
        if (child.getBoxType() == 1) {
            this.child = child;
        } else { 
            this.child = new InlineBox(element,
                                       child.style, child.cssLayout, (byte) 0);
            this.child = this.child.addChild(child);
        }
        this.child.setParentBox(this);
        height = 0;
        width = 0;
        maxWidth = 0;
        minWidth = 0;
        breakCount = 0;
        inlineWidth = 0;
        inlineWidth = 1;
    }
}
