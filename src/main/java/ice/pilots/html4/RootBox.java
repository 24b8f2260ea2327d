package ice.pilots.html4;

import java.awt.Graphics;
import java.util.Vector;

/**
 * A flow root: the document's root box and each table cell. It owns the floats of its flow
 * (their content boxes are placed relative to it, and nothing else paints or hit-tests them)
 * and grows to contain them. As a cell it knows its span and column and takes its height from
 * the rows.
 */
class RootBox extends InlineBox {

    int spannedRows = 1;
    int spannedColumns = 1;
    int columnIndex;
    Box columnBox;

    private int cellWidth = -1;
    private Vector floatBoxes = new Vector();

    RootBox(DElement element, Style style, CSSLayout layout) {
        super(element, style, layout, (byte) 0);
        if (element != null) {
            // A rowspan of 1 or less leaves one row.
            int rs = element.getAttributeAsInt("rowspan");
            if (rs > 1)
                spannedRows = rs;
            String cs = element.getAttribute("colspan");
            if (cs != null && cs.length() > 0) {
                // An empty colspan leaves 1. A negative value gives 1, while 0 is kept.
                int c = element.getAttributeAsInt("colspan");
                spannedColumns = c >= 0 ? c : 1;
            }
        }
    }

    void setColumnBox(Box b) {
        columnBox = b;
    }

    void setCellWidth(int w) {
        cellWidth = w;
    }

    void addFloat(Box b) {
        floatBoxes.addElement(b);
    }

    public void layout(int availwidth, int availheight, LayoutContext context) {
        // The outer owner is saved and restored at the end, so a cell nested in another flow root
        // hands floats back to it afterwards.
        RootBox oldOwner = context.owner;
        int oldX = context.ownerX;
        int oldY = context.ownerY;
        context.owner = this;
        context.ownerX = 0;
        context.ownerY = context.getY();
        // Floats are collected again by each layout through addFloat.
        floatBoxes.removeAllElements();
        int ox = offsetX;
        super.layout(availwidth, availheight, context);
        // floats were placed from the left edge of the flow; the box itself moved by its margin
        int m = offsetX - ox;
        int bottom = 0;
        for (int i = 0; i < floatBoxes.size(); i++) {
            Box f = (Box) floatBoxes.elementAt(i);
            f.offsetX -= m;
            if (f.offsetY + f.height > bottom)
                bottom = f.offsetY + f.height;
        }
        // The floats' bottom edge plus the bottom border and padding. The box only grows, and only
        // when it has floats.
        bottom += style.borderBottomWidth + style.paddingBottom;
        if (!floatBoxes.isEmpty() && bottom > height)
            height = bottom;
        context.owner = oldOwner;
        context.ownerX = oldX;
        context.ownerY = oldY;
    }

    public void paint(Graphics g) {
        super.paint(g);
        // Floats are painted only when bit 1 of styleBits is set.
        if ((style.styleBits & 1) == 0)
            return;
        for (int i = 0; i < floatBoxes.size(); i++) {
            Box f = (Box) floatBoxes.elementAt(i);
            // g and outlinePainter are translated together, so outlines recorded inside a float
            // land at its document position.
            g.translate(f.offsetX, f.offsetY);
            outlinePainter.translate(f.offsetX, f.offsetY);
            f.paint(g);
            g.translate(-f.offsetX, -f.offsetY);
            outlinePainter.translate(-f.offsetX, -f.offsetY);
        }
    }

    void propagateEvent(DOMUIEvent e, int x, int y, int mx, int my) {
        // The float added last is tested first. A hit goes to that float alone, in its own
        // coordinates, and the flow does not see the event.
        for (int i = floatBoxes.size() - 1; i >= 0; i--) {
            Box f = (Box) floatBoxes.elementAt(i);
            if (x >= f.offsetX && x < f.offsetX + f.width
                    && y >= f.offsetY && y < f.offsetY + f.height) {
                f.propagateEvent(e, x - f.offsetX, y - f.offsetY, mx, my);
                return;
            }
        }
        super.propagateEvent(e, x, y, mx, my);
    }

    /** Lays the cell out at its width and raises the heights of the rows it spans. */
    void layoutHeight(int vspace) {
        // cellWidth keeps its initial -1 until setCellWidth, and then the current width is used.
        int w = cellWidth >= 0 ? cellWidth : width;
        int ox = offsetX;
        offsetY = 0;
        LayoutContext lc = LayoutContext.obtain(0, w);
        layout(w, -1, lc);
        lc.release();
        // layout may move offsetX by the margin, so the column position is put back.
        offsetX = ox;
        width = w;
        savedHeight = height;
        Box row = parentBox;
        if (row == null)
            return;
        int total = 0;
        Box last = row;
        Box r = row;
        // Spanned rows plus vspace between them: two rows of 30 with vspace 2 give 62. Any excess
        // of the cell goes to the last spanned row.
        for (int i = 0; i < spannedRows && r != null; i++, r = r.next) {
            if (i > 0)
                total += vspace;
            total += r.height;
            last = r;
        }
        if (height > total)
            last.height += height - total;
    }

    /** Stretches the cell to the rows it spans. */
    void finishHeight(int vspace) {
        Box row = parentBox;
        if (row == null)
            return;
        int total = 0;
        Box r = row;
        for (int i = 0; i < spannedRows && r != null; i++, r = r.next) {
            if (i > 0)
                total += vspace;
            total += r.height;
        }
        if (total > height) {
            int shift = total - height;
            // verticalAlign 18 moves content down by half the spare height, 17 by all of it, and
            // any other value leaves it at the top.
            if (style.verticalAlign == 18)
                shift /= 2;
            else if (style.verticalAlign != 17)
                shift = 0;
            if (shift > 0)
                moveContentDown(shift);
            height = total;
        }
        offsetY = 0;
    }

    /** Vertical alignment in a cell: blocks move down, lines get an empty line before them. */
    private void moveContentDown(int dy) {
        if (isPureBlock) {
            for (Box b = first; b != null; b = b.next)
                b.offsetY += dy;
            return;
        }
        // The copy below writes up to index sizeLines+3, so the array needs sizeLines+4 entries.
        if (sizeLines + 4 > lines.length) {
            int[] nl = new int[lines.length * 2];
            System.arraycopy(lines, 0, nl, 0, lines.length);
            lines = nl;
        }
        // Moves the entries up by three. Index 0 keeps its value and 1 and 2 become 0 and dy, so a
        // line of height dy comes first.
        System.arraycopy(lines, 0, lines, 3, sizeLines + 1);
        lines[1] = 0;
        lines[2] = dy;
        sizeLines += 3;
    }

    void detach() {
        floatBoxes.removeAllElements();
        columnBox = null;
        super.detach();
    }
}
