/*
 * Sizes an inline replaced object from its painter and the CSS width and height, then wraps that
 * object size in margins, borders and padding to give the box sizes the line layout reads. measure
 * sets objWidth and objHeight, and getExtent, painting, hit testing and bounds all read them, so
 * measure must run before any of them. Painting draws background and borders, then lets the
 * painter draw in a child Graphics clipped to the object. Position lookup walks up the container
 * parents to the enclosing InlineBox line, and image-map hits are handed to the matching area
 * element.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import org.w3c.dom.html.HTMLCollection;

/**
 * An inline replaced element (image, form control, embedded viewport or applet): a box the
 * size of its painter, sitting on the baseline of its line. Public so that the toolkit controls
 * can place themselves at the box.
 */
public class ObjectBox extends Box {

    /**
     * The node that getNode returns and that hit tests fall back to; detach sets it to null.
     */
    private DElement element;
    ObjectPainter painter;

    /** Object size without margins, borders and padding. */
    private int objWidth;
    private int objHeight;

    /**
     * Linking the painter here makes painter.getBox() return this box, which detach checks before
     * unlinking.
     */
    ObjectBox(DElement element, Style style, CSSLayout layout, ObjectPainter painter) {
        super(style, layout);
        this.element = element;
        this.painter = painter;
        if (painter != null) {
            painter.setBox(this);
            if (style.foreColor != null)
                painter.setForeground(style.foreColor);
            if (style.backgroundColor != null)
                painter.setBackground(style.backgroundColor);
        }
    }

    /**
     * Unset or negative margins count as 0 in the insets; borders and padding are added as they
     * are.
     */
    private static int fixed(int v) {
        return v == Style.NO_VALUE_SENTINEL || v < 0 ? 0 : v;
    }

    private int leftInset() {
        return fixed(style.marginLeft) + style.borderLeftWidth + style.paddingLeft;
    }

    private int rightInset() {
        return fixed(style.marginRight) + style.borderRightWidth + style.paddingRight;
    }

    private int topInset() {
        return fixed(style.marginTop) + style.borderTopWidth + style.paddingTop;
    }

    private int bottomInset() {
        return fixed(style.marginBottom) + style.borderBottomWidth + style.paddingBottom;
    }

    /** Sizes the object from its painter and the CSS width and height. */
    int measure() {
        int w = -1;
        int h = -1;
        if (style.width != Style.NO_VALUE_SENTINEL) {
            w = style.width;
            // Flag 0x100000 takes width as a percentage of the view, so 50 with viewWidth 800
            // gives 400.
            if ((style.extraFlags & 0x100000) != 0)
                w = cssLayout.viewWidth * w / 100;
        }
        // The CSS height is ignored while extraFlags bit 8 is set.
        if (style.height != Style.NO_VALUE_SENTINEL && (style.extraFlags & 8) == 0)
            h = style.height;
        if (painter != null) {
            // With one dimension given, the other keeps the painter's ratio: a 200x100 painter
            // with width 50 gets height 100*50/200 = 25. A painter dimension of 0 makes it fall
            // back to the painter's own size.
            if (w >= 0 || h >= 0) {
                int pw = painter.getWidth();
                int ph = painter.getHeight();
                // one given dimension scales the other in proportion
                if (w < 0)
                    w = (ph > 0) ? pw * h / ph : pw;
                if (h < 0)
                    h = (pw > 0) ? ph * w / pw : ph;
                painter.setSize(w, h);
            }
            // With neither width nor height given, the painter's own size is used unchanged.
            objWidth = w >= 0 ? w : painter.getWidth();
            objHeight = h >= 0 ? h : painter.getHeight();
        } else {
            objWidth = w >= 0 ? w : 0;
            objHeight = h >= 0 ? h : 0;
        }
        if (objWidth < 0) objWidth = 0;
        if (objHeight < 0) objHeight = 0;
        // width is the bare object width, while inlineWidth and height include the insets. Margin
        // 4, border 1 and padding 2 on each side of a 100 wide object give inlineWidth 114.
        width = objWidth;
        inlineWidth = leftInset() + objWidth + rightInset();
        height = topInset() + objHeight + bottomInset();
        return 0;
    }

    int getBreaks(int[] breaks, int pos) {
        return 0;
    }

    /** The object stands on the baseline: all of it is ascent except the bottom insets. */
    int getExtent(int start, int length) {
        // The bottom inset is packed into the high 16 bits and the ascent into the low bits.
        // Bottom inset 3, top inset 5 and objHeight 20 give (3 << 16) + 25.
        return (bottomInset() << 16) + topInset() + objHeight;
    }

    int getObjectWidth() {
        return objWidth;
    }

    int getObjectHeight() {
        return objHeight;
    }

    void paintContent(Graphics g, int start, int length, int descent, int ascent) {
        // Nothing is painted while styleBits bit 1 is clear.
        if ((style.styleBits & 1) == 0)
            return;
        // The object's bottom sits at ascent, so the border box starts objHeight plus the top
        // border and padding above it.
        int y = ascent - objHeight - style.borderTopWidth - style.paddingTop;
        int x = fixed(style.marginLeft);
        // Border-box width: the inline width without its two margins.
        int bw = inlineWidth - fixed(style.marginLeft) - fixed(style.marginRight);
        int bh = objHeight + style.borderTopWidth + style.paddingTop + style.borderBottomWidth + style.paddingBottom;
        Rectangle clip = g.getClipBounds();
        // A border side is drawn only when its width is positive and its style is not 8.
        if (clip != null) {
            paintBackground(g, clip, x, y, bw, bh, 0);
            paintBorders(g, clip, x, y, bw, bh,
                    style.borderTopWidth > 0 && style.borderTopStyle != 8,
                    style.borderBottomWidth > 0 && style.borderBottomStyle != 8,
                    style.borderLeftWidth > 0 && style.borderLeftStyle != 8,
                    style.borderRightWidth > 0 && style.borderRightStyle != 8);
        }
        if (painter != null) {
            int ox = leftInset();
            int oy = ascent - objHeight;
            // g and outlinePainter move together and are moved back afterwards, and g2 is disposed
            // even when draw throws.
            g.translate(ox, oy);
            outlinePainter.translate(ox, oy);
            Graphics g2 = g.create(0, 0, objWidth, objHeight);
            try {
                painter.draw(g2);
            } finally {
                g2.dispose();
            }
            g.translate(-ox, -oy);
            outlinePainter.translate(-ox, -oy);
        }
    }

    /**
     * Adds the object's top-left to p: the flow position through the parents, then down from
     * the line top to where the object stands on the baseline.
     */
    public void findAbsolutePosition(Point p) {
        int flowX = offsetX;
        Box b = parentBox;
        // Adds the margin, border, padding and offset of each type-0 container parent until
        // another kind of box is reached.
        while (b != null && b.getBoxType() == 0 && b instanceof ContainerBox) {
            flowX += b.style.marginLeft + b.style.borderLeftWidth + b.style.paddingLeft + b.offsetX;
            b = b.parentBox;
        }
        int dy = 0;
        if (b instanceof InlineBox) {
            InlineBox ib = (InlineBox) b;
            flowX += ib.style.textIndent;
            // lines holds three entries per line. The line whose start range contains flowX
            // supplies the low 16 bits of its third entry, and objHeight is taken from that to
            // give dy.
            for (int i = 0; i < ib.sizeLines; i += 3) {
                if (flowX >= ib.lines[i] && flowX < ib.lines[i + 3]) {
                    dy = (ib.lines[i + 2] & 0xffff) - objHeight;
                    break;
                }
            }
        }
        super.findAbsolutePosition(p);
        p.x += leftInset();
        p.y += dy;
    }

    public void invalidate() {
        super.invalidate();
    }

    public void reqReflow() {
        super.reqReflow();
    }

    public void reqRepaint() {
        super.reqRepaint();
    }

    public DNode getNode() {
        return element;
    }

    /**
     * An image with a usemap hands the event to the first area of its map that holds the point;
     * a point in no area, or a missing map, leaves it with the image.
     */
    DNode getNodeAt(int x, int y) {
        String use = null;
        if (element instanceof DImageElement)
            use = ((DImageElement) element).getUseMap();
        if (use != null) {
            // The name is the text after '#', or the whole string when there is no '#' (indexOf
            // gives -1, plus 1 is 0).
            String name = use.substring(use.indexOf('#') + 1);
            HTMLCollection maps = element.doc.getMaps();
            for (int i = 0; i < maps.getLength(); i++) {
                DMapElement map = (DMapElement) maps.item(i);
                if (name.equals(map.getName())) {
                    HTMLCollection areas = map.getAreas();
                    for (int j = 0; j < areas.getLength(); j++) {
                        DAreaElement area = (DAreaElement) areas.item(j);
                        // Areas are tested against the object size only, not against the insets.
                        if (area.containsPoint(x, y, objWidth, objHeight))
                            return area;
                    }
                    // Only the first map with a matching name is searched.
                    break;
                }
            }
        }
        return element;
    }

    /**
     * The bounds cover the object alone, without margins, borders or padding.
     */
    void computeBounds(Rectangle r) {
        Point p = new Point();
        findAbsolutePosition(p);
        r.x = p.x;
        r.y = p.y;
        r.width = objWidth;
        r.height = objHeight;
    }

    void dispatchUiEvent(DOMUIEvent event, int dx, int dy, boolean atPoint) {
        // A painter already set on the event is kept; this one is used only when none is set.
        if (event.objectPainter == null)
            event.objectPainter = painter;
        super.dispatchUiEvent(event, dx, dy, atPoint);
    }

    void detach() {
        // The painter is unlinked only while it still points at this box, so a painter already
        // moved to another box keeps its new box.
        if (painter != null && painter.getBox() == this)
            painter.setBox(null);
        super.detach();
        element = null;
    }
}
