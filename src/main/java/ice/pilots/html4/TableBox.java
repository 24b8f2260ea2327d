/*
 * Lays out a table box from child boxes that arrive through addChild. addChild sorts them into a
 * linked list of row groups (footer groups kept last), a list of column boxes, a single caption,
 * and anonymous groups for stray content. computeWidths sizes the shared per-column arrays to the
 * widest group, runs the rows' collectSizes and adjustCellSizes, and from those arrays derives the
 * table's minimum and maximum widths. layout then picks a width, shareWidth splits it into
 * columnWidths, columnPositions are set from them, the caption is placed on top, and groups are
 * stacked and optionally stretched to a given height. paint, childAt and propagateEvent walk the
 * same group, row and cell lists, with groups at table x and their own offsetY.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * The table box (display: table): row groups and column boxes as children, stray rows and
 * cells in an anonymous group, and a caption above the table. It sizes its columns from the
 * cells' minimum and maximum widths and stacks the groups. A block for the flow it sits in.
 * Coordinates: groups sit at offsetX 0 and their offsetY; cells are placed from the table's
 * left edge (columnPositions).
 */
class TableBox extends Box {

    /**
     * Per-column arrays, all of length columnCount() once computeWidths has run; positions are
     * measured from the table's left edge and set in layout, widths are set by shareWidth.
     */
    int[] columnPositions = new int[0];
    int[] columnWidths = new int[0];
    /**
     * A column's minimum and maximum width; widest() takes the larger, so a maximum below the
     * minimum never shrinks a column.
     */
    int[] minColumnWidths = new int[0];
    int[] maxColumnWidths = new int[0];
    /**
     * A value above zero marks a percentage column; fixedColumns marks a fixed-width one; a column
     * with neither counts as automatic (isAuto).
     */
    int[] percentColumnWidths = new int[0];
    boolean[] fixedColumns = new boolean[0];

    private DElement element;
    /**
     * Head and tail of the group list, linked through next, with every display-50 group after all
     * others (see appendGroup).
     */
    private Box firstGroup;
    private Box lastGroup;
    /**
     * The anonymous group now taking stray rows and cells; it is reset to null when a real group
     * arrives, so strays that come after it start a new anonymous group and document order is
     * kept.
     */
    private TableRowGroup anonGroup;
    private TableColumnBox firstColumn;
    private TableColumnBox lastColumn;
    /**
     * Only the first box with display 55 becomes the caption.
     */
    private Box caption;
    /**
     * Height of the caption strip at the top; paint starts the table's background and borders
     * below it.
     */
    private int captionHeight;

    TableBox(DElement element, Style style, CSSLayout layout) {
        super(style, layout);
        this.element = element;
    }

    int getBoxType() {
        return 1;
    }

    DNode getNode() {
        return element;
    }

    Box getChildBox() {
        return firstGroup;
    }

    /**
     * Checks run in order: real row group, column box, ignorable text run (dropped), first
     * caption, then anything else into the anonymous group. Returns this in every case.
     */
    Box addChild(Box box) {
        if (box instanceof TableRowGroup) {
            appendGroup(box);
            anonGroup = null;
        } else if (box instanceof TableColumnBox) {
            // Cleared so the appended column ends the column list.
            box.next = null;
            if (firstColumn == null)
                firstColumn = (TableColumnBox) box;
            else
                lastColumn.next = box;
            lastColumn = (TableColumnBox) box;
            box.setParentBox(this);
        } else if (box instanceof TextRunBox && ((TextRunBox) box).isIgnorable()) {
            return this;
        } else if (box.style.display == 55 && caption == null) {
            caption = box;
            box.next = null;
            box.setParentBox(this);
        } else {
            if (anonGroup == null) {
                // The anonymous group's style is a copy of the table's own style with display set
                // to 48.
                Style s = new Style(style);
                s.display = 48;
                // a centred table does not centre its cells' text
                if (s.textAlign == 2)
                    s.textAlign = 1;
                // The group has no element behind it.
                anonGroup = new TableRowGroup(null, s, cssLayout);
                appendGroup(anonGroup);
            }
            anonGroup.addChild(box);
        }
        return this;
    }

    /** Appends a group; footer groups (display 50) stay after all others. */
    private void appendGroup(Box g) {
        // Footers append after lastGroup. Any other group goes after the last group that comes
        // before the first footer, or at the head if there is none. Example: with head H, body B
        // and foot F, a new body C lands between B and F; a new footer G lands after F.
        Box prev = lastGroup;
        if (g.style.display != 50) {
            prev = null;
            for (Box b = firstGroup; b != null && b.style.display != 50; b = b.next)
                prev = b;
        }
        if (prev == null) {
            g.next = firstGroup;
            firstGroup = g;
        } else {
            g.next = prev.next;
            prev.next = g;
        }
        // lastGroup moves only when the new group ends up at the tail, so inserting before a
        // footer leaves it on the footer.
        if (g.next == null)
            lastGroup = g;
        g.setParentBox(this);
    }

    /** The column box (col element) covering the given column, or null. */
    Box getColumnBox(int col) {
        // A column box with children counts its children's spans instead of its own. Example: a
        // group whose children span 2 and 1, then a column of span 3: columns 0–1 map to the first
        // child, 2 to the second, 3–5 to the column; 6 and up give null.
        int c = 0;
        for (TableColumnBox t = firstColumn; t != null; t = (TableColumnBox) t.next) {
            if (t.firstChild != null) {
                for (Box b = t.firstChild; b != null; b = b.next) {
                    int span = ((TableColumnBox) b).span;
                    if (col < c + span)
                        return b;
                    c += span;
                }
            } else {
                if (col < c + t.span)
                    return t;
                c += t.span;
            }
        }
        return null;
    }

    private int columnCount() {
        // The widest row group sets the column count; every group in the list is cast to
        // TableRowGroup.
        int n = 0;
        for (Box g = firstGroup; g != null; g = g.next)
            if (((TableRowGroup) g).columnCount > n)
                n = ((TableRowGroup) g).columnCount;
        return n;
    }

    /** Left and right borders and paddings of the table. */
    private int insetsH() {
        return style.borderLeftWidth + style.paddingLeft + style.borderRightWidth + style.paddingRight;
    }

    private int widest(int i) {
        return maxColumnWidths[i] > minColumnWidths[i] ? maxColumnWidths[i] : minColumnWidths[i];
    }

    private boolean isAuto(int i) {
        return !fixedColumns[i] && percentColumnWidths[i] <= 0;
    }

    /**
     * Collects the column widths from the rows; the table's min width goes to minWidth and its
     * max width to maxWidth, with borders, paddings and the column gaps.
     */
    void computeWidths() {
        // The end of this method forces minWidth to at least 1, so after one run later calls
        // return at once unless minWidth is set back to 0.
        if (minWidth > 0)
            return;
        int n = columnCount();
        columnPositions = new int[n];
        columnWidths = new int[n];
        minColumnWidths = new int[n];
        maxColumnWidths = new int[n];
        percentColumnWidths = new int[n];
        fixedColumns = new boolean[n];
        // Every row's collectSizes runs before any row's adjustCellSizes, and both run after the
        // arrays are freshly allocated.
        for (Box g = firstGroup; g != null; g = g.next)
            for (Box r = ((TableRowGroup) g).head; r != null; r = r.next)
                ((TableRow) r).collectSizes();
        for (Box g = firstGroup; g != null; g = g.next)
            for (Box r = ((TableRowGroup) g).head; r != null; r = r.next)
                ((TableRow) r).adjustCellSizes();
        int min = 0;
        int max = 0;
        int percent = 0;
        int percentMax = 0;
        int otherMax = 0;
        for (int i = 0; i < n; i++) {
            min += minColumnWidths[i];
            max += widest(i);
            if (percentColumnWidths[i] > 0) {
                // the width at which the column gets its share
                percent += percentColumnWidths[i];
                // The table width at which this column's percentage share covers its widest
                // content. Example: widest 150 at 25% needs 600.
                int need = widest(i) * 100 / percentColumnWidths[i];
                if (need > percentMax)
                    percentMax = need;
            } else {
                otherMax += widest(i);
            }
        }
        // The non-percentage columns need the remaining share too. Example: they total 300 and the
        // percentages add to 40, so the table needs 300*100/60 = 500. At 100% or more this is
        // skipped, which also avoids dividing by zero.
        if (percent > 0 && percent < 100 && otherMax * 100 / (100 - percent) > percentMax)
            percentMax = otherMax * 100 / (100 - percent);
        if (percentMax > max)
            max = percentMax;
        // Borders and paddings plus one gap before each column and one after the last: 3 columns
        // with spacing 2 add 8.
        int extra = insetsH() + (n + 1) * style.borderSpacingH;
        minWidth = min + extra;
        maxWidth = max + extra;
        // The caption can only raise the minimum; maxWidth follows it through the check below.
        if (caption != null) {
            caption.computeWidths();
            if (caption.minWidth > minWidth)
                minWidth = caption.minWidth;
        }
        // A width without the 0x100000 bit (the bit layout uses to scale the width by the space
        // available) becomes both minimum and maximum, but never drops below the content's
        // minimum.
        if (style.width != Style.NO_VALUE_SENTINEL && (style.extraFlags & 0x100000) == 0) {
            // a fixed width is kept unless the content needs more
            if (style.width > minWidth)
                minWidth = style.width;
            maxWidth = minWidth;
        }
        if (maxWidth < minWidth)
            maxWidth = minWidth;
        if (minWidth < 1)
            minWidth = 1;
    }

    /**
     * Shares the width for the columns: every column gets its minimum, percentage columns then
     * their share of space and fixed columns their width, automatic columns grow toward their
     * maximum, and what is left goes to the automatic columns (else the percentage ones, else
     * all) in proportion to their widths.
     */
    private void shareWidth(int space) {
        // If space is less than the sum of minimums, rest goes negative and every later step is
        // skipped, because each one requires rest > 0.
        int n = columnWidths.length;
        int rest = space;
        for (int i = 0; i < n; i++) {
            columnWidths[i] = minColumnWidths[i];
            rest -= minColumnWidths[i];
        }
        // Pass 0 gives percentage columns space*percent/100, and pass 1 gives fixed non-percentage
        // columns their widest width. Each is capped by what is left, so earlier columns and
        // percentages win when space runs short.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < n && rest > 0; i++) {
                int want;
                if (pass == 0 && percentColumnWidths[i] > 0)
                    want = space * percentColumnWidths[i] / 100;
                else if (pass == 1 && fixedColumns[i] && percentColumnWidths[i] <= 0)
                    want = widest(i);
                else
                    continue;
                int add = want - columnWidths[i];
                if (add > rest)
                    add = rest;
                if (add > 0) {
                    columnWidths[i] += add;
                    rest -= add;
                }
            }
        }
        int range = 0;
        for (int i = 0; i < n; i++)
            if (isAuto(i))
                range += widest(i) - columnWidths[i];
        // Automatic columns grow in proportion to how far each is below its widest. Example: rest
        // 100 and shortfalls 60 and 140 give range 200; the first gets 30, then range 140 and give
        // 70 let the second take 70. Running range and give hand the rounding remainder to the
        // last column; the long cast keeps the product from overflowing.
        if (rest > 0 && range > 0) {
            int give = rest < range ? rest : range;
            rest -= give;
            for (int i = 0; i < n; i++) {
                if (!isAuto(i))
                    continue;
                int d = widest(i) - columnWidths[i];
                int add = range > 0 ? (int) ((long) give * d / range) : 0;
                range -= d;
                give -= add;
                columnWidths[i] += add;
            }
        }
        if (rest > 0 && n > 0) {
            // kind 0 means there is an automatic column and the leftover goes to automatic
            // columns, 1 means percentage columns only, and 2 means all columns. Once kind is 0 a
            // later percentage column cannot change it, and the chosen set always has at least one
            // column, so count is never 0.
            int kind = 2;
            for (int i = 0; i < n; i++) {
                if (isAuto(i))
                    kind = 0;
                else if (percentColumnWidths[i] > 0 && kind == 2)
                    kind = 1;
            }
            int sum = 0;
            int count = 0;
            for (int i = 0; i < n; i++) {
                if (kind == 2 || (kind == 0 ? isAuto(i) : percentColumnWidths[i] > 0)) {
                    sum += columnWidths[i];
                    count++;
                }
            }
            for (int i = 0; i < n; i++) {
                if (kind == 2 || (kind == 0 ? isAuto(i) : percentColumnWidths[i] > 0)) {
                    // Shared in proportion to current widths, or evenly when those are all 0.
                    // Example: rest 10 over widths 30 and 70 gives 3, then 7*70/70 = 7, so all of
                    // rest is used.
                    int add = sum > 0 ? (int) ((long) rest * columnWidths[i] / sum) : rest / count;
                    sum -= columnWidths[i];
                    count--;
                    rest -= add;
                    columnWidths[i] += add;
                }
            }
        }
    }

    void layout(int availwidth, int availheight, LayoutContext lc) {
        computeWidths();
        // fixed or percentage horizontal margins, as for a block
        int m1 = 0;
        int m2 = 0;
        // Bits 0x80 and 0x100 make the left and right margins percentages of availwidth.
        if (style.marginLeft != Style.NO_VALUE_SENTINEL) {
            m1 = style.marginLeft;
            if ((style.extraFlags & 0x80) != 0)
                m1 = m1 * availwidth / 100;
        }
        if (style.marginRight != Style.NO_VALUE_SENTINEL) {
            m2 = style.marginRight;
            if ((style.extraFlags & 0x100) != 0)
                m2 = m2 * availwidth / 100;
        }
        // floats beside the table narrow it when it still fits beside them
        int left = 0;
        int avail = availwidth;
        // The narrower space beside floats is used only if the table's minimum still fits there;
        // otherwise the table takes the full width from x 0.
        if (lc.hasFloats() && lc.getAvailableWidth() - m1 - m2 >= minWidth) {
            left = lc.getLeft();
            avail = lc.getAvailableWidth();
        }
        int w;
        if (style.width != Style.NO_VALUE_SENTINEL) {
            w = style.width;
            if ((style.extraFlags & 0x100000) != 0)
                w = (avail - m1 - m2) * w / 100;
        } else {
            // With no width given the table shrinks to fit: maxWidth 800 with 600 available gives
            // 600, and a minWidth of 650 then raises it to 650.
            w = maxWidth < avail - m1 - m2 ? maxWidth : avail - m1 - m2;
        }
        if (w < minWidth)
            w = minWidth;
        width = w;
        // Added to the offsetX the parent has already set.
        offsetX += m1 + left;

        int n = columnWidths.length;
        int hspace = style.borderSpacingH;
        // The same insets and n+1 gaps that computeWidths added are taken off before the columns
        // share the width.
        shareWidth(w - insetsH() - (n + 1) * hspace);
        // Example: border 1, padding 2, spacing 2 and widths 50 and 80 put the columns at 5 and
        // 57.
        int x = style.borderLeftWidth + style.paddingLeft + hspace;
        for (int i = 0; i < n; i++) {
            columnPositions[i] = x;
            x += columnWidths[i] + hspace;
        }

        int y = 0;
        if (caption != null) {
            caption.offsetX = 0;
            caption.offsetY = 0;
            // The caption is laid out in its own float-free context at the table's full width, at
            // the top.
            LayoutContext c = LayoutContext.obtain(0, w);
            caption.layout(w, -1, c);
            c.release();
            y = caption.offsetY + caption.height;
        }
        captionHeight = y;
        // Groups start below the caption, the top border and padding, and one vertical gap.
        int top = y + style.borderTopWidth + style.paddingTop + style.borderSpacingV;
        y = stackGroups(top, true);
        int bottom = style.borderBottomWidth + style.paddingBottom;
        // a given height makes the rows taller
        int h = style.height;
        // Flag 8 makes the height a percentage of availheight; when that is unknown (negative) it
        // becomes -1.
        if (h != Style.NO_VALUE_SENTINEL && (style.extraFlags & 8) != 0)
            h = availheight >= 0 ? h * availheight / 100 : -1;
        // Stretching needs at least one non-empty group (y > top). The given height is measured
        // below the caption. Example: caption 20, height 300, content ending at 200 and bottom 2
        // give 118 extra. Groups are restacked without laying out their rows again.
        if (h != Style.NO_VALUE_SENTINEL && captionHeight + h > y + bottom && y > top) {
            stretchRows(captionHeight + h - y - bottom);
            y = stackGroups(top, false);
        }
        y += bottom;
        // The given height holds even when there were no rows to stretch.
        if (h != Style.NO_VALUE_SENTINEL && captionHeight + h > y)
            y = captionHeight + h;
        height = y;
        lc.advance(height);
    }

    /** Places the groups from y down with the row gap between them; returns the next y. */
    private int stackGroups(int y, boolean layoutRows) {
        // Each group spans the table's width at x 0. Empty groups get height 0 and add no gap, and
        // the returned y includes a gap after the last non-empty group.
        for (Box g = firstGroup; g != null; g = g.next) {
            TableRowGroup group = (TableRowGroup) g;
            group.offsetX = 0;
            group.width = width;
            group.offsetY = y;
            if (group.head == null) {
                group.height = 0;
                continue;
            }
            if (layoutRows)
                group.layoutRows();
            y += group.height + style.borderSpacingV;
        }
        return y;
    }

    /** Shares extra height among the rows in proportion to their heights and restacks them. */
    private void stretchRows(int extra) {
        int vspace = style.borderSpacingV;
        // The total covers rows in every group, so extra is spread over the whole table. Example:
        // 118 over rows 40 and 60 gives 47, then 71*60/60 = 71. If every row has height 0, the
        // first row takes all of it.
        int total = 0;
        for (Box g = firstGroup; g != null; g = g.next)
            for (Box r = ((TableRowGroup) g).head; r != null; r = r.next)
                total += r.height;
        for (Box g = firstGroup; g != null; g = g.next) {
            TableRowGroup group = (TableRowGroup) g;
            int ry = 0;
            for (Box r = group.head; r != null; r = r.next) {
                int add = total > 0 ? (int) ((long) extra * r.height / total) : extra;
                total -= r.height;
                extra -= add;
                r.height += add;
                r.offsetY = ry;
                ry += r.height + vspace;
            }
            // Cells are finished only after their row's new height is known; each cell is cast to
            // RootBox.
            for (Box r = group.head; r != null; r = r.next)
                for (Box c = ((TableRow) r).firstCell; c != null; c = c.next)
                    ((RootBox) c).finishHeight(vspace);
            // Dropping the last gap gives the group's height from its first row's top to its last
            // row's bottom.
            if (group.head != null)
                group.height = ry - vspace;
        }
    }

    void paint(Graphics g) {
        // Nothing, including the caption and groups, is painted when bit 1 of styleBits is clear.
        if ((style.styleBits & 1) == 0)
            return;
        Rectangle clip = g.getClipBounds();
        int h = height - captionHeight;
        paintBackground(g, clip, 0, captionHeight, width, h, 0);
        paintBorders(g, clip, 0, captionHeight, width, h,
                style.borderTopWidth > 0 && style.borderTopStyle != 8,
                style.borderBottomWidth > 0 && style.borderBottomStyle != 8,
                style.borderLeftWidth > 0 && style.borderLeftStyle != 8,
                style.borderRightWidth > 0 && style.borderRightStyle != 8);
        if (caption != null) {
            // Both the Graphics and outlinePainter are shifted to the caption and shifted back
            // afterwards, so the group painting below starts from table coordinates.
            g.translate(caption.offsetX, caption.offsetY);
            outlinePainter.translate(caption.offsetX, caption.offsetY);
            caption.paint(g);
            g.translate(-caption.offsetX, -caption.offsetY);
            outlinePainter.translate(-caption.offsetX, -caption.offsetY);
        }
        // group and row backgrounds show behind their cells
        for (Box grp = firstGroup; grp != null; grp = grp.next) {
            for (Box r = ((TableRowGroup) grp).head; r != null; r = r.next) {
                for (Box c = ((TableRow) r).firstCell; c != null; c = c.next) {
                    // Cells are placed from the table's left edge, and y adds the group and row
                    // offsets. The group background goes first, so the row's is painted over it.
                    int y = grp.offsetY + r.offsetY;
                    if ((grp.style.styleBits & 1) != 0)
                        grp.paintBackground(g, clip, c.offsetX, y, c.width, c.height, 0);
                    if ((r.style.styleBits & 1) != 0)
                        r.paintBackground(g, clip, c.offsetX, y, c.width, c.height, 0);
                }
            }
        }
        // a group paints its rows at its own offsetY, in table coordinates
        for (Box grp = firstGroup; grp != null; grp = grp.next)
            grp.paint(g);
    }

    /** The caption or group with a cell under (x, y) in table coordinates, or null. */
    private Box childAt(int x, int y) {
        // Returns the caption or the group, never the row or cell. Points in the gaps between
        // cells hit nothing.
        if (caption != null && x >= caption.offsetX && x < caption.offsetX + caption.width
                && y >= caption.offsetY && y < caption.offsetY + caption.height)
            return caption;
        for (Box g = firstGroup; g != null; g = g.next) {
            if (y < g.offsetY || y >= g.offsetY + g.height)
                continue;
            for (Box r = ((TableRowGroup) g).head; r != null; r = r.next) {
                int ry = y - g.offsetY - r.offsetY;
                for (Box c = ((TableRow) r).firstCell; c != null; c = c.next)
                    if (x >= c.offsetX && x < c.offsetX + c.width
                            && ry >= c.offsetY && ry < c.offsetY + c.height)
                        return g;
            }
        }
        return null;
    }

    /** Hit test; groups take table x and their own y, the caption its own x and y. */
    void propagateEvent(DOMUIEvent e, int x, int y, int dx, int dy) {
        boolean move = e.typeId == DOMEvent.MOUSEMOVE;
        boolean taken = false;
        Box hit = childAt(x, y);
        if (hit != null) {
            // The caption gets x relative to itself; groups keep table x because their cells are
            // positioned from the table's left edge.
            int cx = hit == caption ? x - hit.offsetX : x;
            // A mouse move that leaves the child under the old point sends it a mouse-out instead
            // of passing the event down.
            if (move && childAt(x + dx, y + dy) != hit) {
                hit.fireMouseOut(cx, y - hit.offsetY, e);
            } else {
                hit.propagateEvent(e, cx, y - hit.offsetY, dx, dy);
                taken = true;
            }
        }
        // The child under the new point gets a mouse-over unless the old child took the event.
        if (move && !taken) {
            Box over = childAt(x + dx, y + dy);
            if (over != null) {
                int cx = over == caption ? x + dx - over.offsetX : x + dx;
                over.fireMouseOver(cx, y + dy - over.offsetY, e);
                taken = true;
            }
        }
        // The last argument is true only when no child took the event.
        dispatchUiEvent(e, x, y, !taken);
    }

    void computeBounds(Rectangle r) {
        Point p = new Point();
        findAbsolutePosition(p);
        r.x = p.x;
        r.y = p.y;
        r.width = width;
        r.height = height;
    }

    /** Absolute and fixed tables are placed in document coordinates, like InlineBox. */
    void findAbsolutePosition(Point p) {
        p.x += offsetX;
        p.y += offsetY;
        // The walk up the parents stops at this box for position values 126 and 6.
        if (style.position != 126 && style.position != 6 && parentBox != null)
            parentBox.findAbsolutePosition(p);
    }

    void detach() {
        // next is read before each detach, so the walk does not rely on a child's link after it
        // has been detached.
        for (Box b = firstGroup, nx; b != null; b = nx) {
            nx = b.next;
            b.detach();
        }
        for (Box b = firstColumn, nx; b != null; b = nx) {
            nx = b.next;
            b.detach();
        }
        if (caption != null)
            caption.detach();
        // The lists are cleared after every child is detached, and the element is dropped only
        // after super.detach has run.
        firstGroup = lastGroup = null;
        firstColumn = lastColumn = null;
        anonGroup = null;
        caption = null;
        super.detach();
        element = null;
    }
}
