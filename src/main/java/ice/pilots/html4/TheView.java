/*
 * Maps DOM nodes to their layout boxes so DOM view callers can get positions and bounds, move
 * focus, and apply inline style changes. Boxes from CSSLayout.findBox are cached per node, and the
 * whole cache is dropped when the document's version differs from the last one seen. Any version
 * bump, as in ThePilot.refresh or parse, therefore forces fresh lookups.
 */
package ice.pilots.html4;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;

import org.w3c.dom.views.AbstractView;

public class TheView implements AbstractView {
    private Hashtable boxCache;
    private int lastVersion;
    private CSSLayout layout;
    private DDocument document;
    /**
     * Nodes with no box are not cached, so they are looked up again on every call.
     */
    final Box getBox(DNode target) {
        if (this.document.version != this.lastVersion) {
            this.boxCache.clear();
            this.lastVersion = this.document.version;
        }
        Box box = (Box)this
        .boxCache.get(target);
        if (box == null) {
            box = this.layout.findBox(target);
            if (box != null) {
                this.boxCache.put(target, box);
            }
        }
        return box;
    }
    /**
     * Applies each declaration in the list to the box's style in place. Returns false if there is
     * no box or a declaration of kind 39 or 46 was seen; otherwise the view is repainted and true
     * is returned.
     */
    boolean applyStyleChange(DElement elem, DeclNode decl) {
        boolean fastOp = true;
        try {
            Box box = this.getBox(elem);
            if (box == null) {
                return false;
            } else {
                Style parentStyle = null;
                if (box.getParentBox() != null) {
                    parentStyle = box.getParentBox().style;
                }
                while (decl != null) {
                    int oldTop = box.style.top;
                    int oldLeft = box.style.left;
                    StyleApplier.apply(box.style, decl,
                                      this.layout.getZoom(),
                                      parentStyle);
                    switch (decl.kind) {
                        case 39:
                            fastOp = false;
                            break;
                        case 46:
                            fastOp = false;
                            break;
                        case 52:
                            // Shifts accumulate the change in bounds. For example, left
                            // going from 10 to 15 adds 5 to shiftX.
                            box.shiftX += box.style.left - oldLeft;
                            break;
                        // Same as left, for top: e.g. top from 0 to 8 adds 8 to shiftY.
                        case 94:
                            box.shiftY += box.style.top - oldTop;
                            break;
                        default:
                            break;
                    }
                    decl = decl.next;
                }
                if (fastOp && this.layout.docView != null) {
                    this.layout.docView.reqRepaint();
                }
            }
        } catch (Exception e) {
            System.out.println("style not changed");
        }
        return fastOp;
    }
    public void giveFocus(DElement elem) {
        // Null is passed through to the focus manager; a non-null element must be focusable.
        if (elem == null || elem.isFocusable()) {
            FocusManager fmgr = this.layout.getFocusManager();
            if (fmgr != null) {
                fmgr.setFocusedNode(elem);
            }
        }
    }
    public void findPosition(DNode target, Point pos) {
        // pos is left unchanged when the node has no box.
        Box b = this.getBox(target);
        if (b != null) {
            b.findAbsolutePosition(pos);
        }
    }
    public void findBoundingBox(DNode target, Rectangle r) {
        Box b = this.getBox(target);
        if (b != null) {
            b.computeBounds(r);
        }
    }
    int getViewHeight() {
        return this.layout.getHeight();
    }
    int getViewWidth() {
        return this.layout.getWidth();
    }
    public org.w3c.dom.views.DocumentView getDocument() {
        return this.document;
    }
    void dispose() {
        if (this.boxCache != null) {
            this.boxCache.clear();
            this.boxCache = null;
        }
        this.document = null;
        this.layout = null;
    }
    /**
     * Called by ThePilot.clear so no boxes from the previous page survive.
     */
    void clearCache() {
        this.boxCache.clear();
    }
    TheView(DDocument doc, CSSLayout layout) {
        this.boxCache = new Hashtable();
        this.lastVersion = 0;
        this.document = doc;
        this.layout = layout;
    }
}
