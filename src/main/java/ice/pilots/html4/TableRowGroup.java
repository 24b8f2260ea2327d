/*
 * Holds the rows of one table row group as a linked list and tracks column occupancy for the row's
 * allocateColumns. rowSpans[i] counts the rows still covered in column i by an earlier cell, and
 * columnCount is the number of columns seen so far. layoutRows places the cells, lays out
 * single-row heights before spanning ones, then stacks the rows with the table's vertical spacing.
 * paint and propagateEvent convert group coordinates to row coordinates. A row whose cells span
 * into following rows is tested against the bottom of the last row it covers. The parent must be a
 * TableBox.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

class TableRowGroup extends Box {

    Box head;
    Box tail;
    /**
     * It starts with 4 entries and is replaced by a larger array when a cell reaches past its end.
     */
    int[] rowSpans = new int[4];
    int columnCount;
    private DElement element;
    /**
     * This is the anonymous row that collects non-row children until the next real row arrives.
     */
    private TableRow floatRow;

    public String toString() {
        return "tablerowgroup " + super.toString();
    }

    Box addChild(Box box) {
        if (box instanceof TableRow) {
            // A new row frees one row of coverage in each taken column. A cell set to 3 keeps its
            // columns for its own row and the next two, and they are free again when the third row
            // after it is added.
            for (int i = 0; i < columnCount; i++)
                if (rowSpans[i] > 0)
                    rowSpans[i]--;
            if (head == null) {
                head = tail = box;
                box.next = null;
            } else {
                tail.next = box;
                box.next = null;
                tail = box;
            }
            box.setParentBox(this);
            floatRow = null;
        } else if (box instanceof TextRunBox
                && ((TextRunBox) box).isIgnorable()) {
            return this;
        } else {
            // The anonymous row copies the group's style and is added through the row path, so it
            // also decrements rowSpans. Loose boxes then land in that row's anonymous cell.
            TableRow tableRow = this.floatRow;
            if (tableRow == null) {
                Style style = new Style(this.style);
                style.display = 51;
                tableRow = new TableRow(null, style, cssLayout);
                this.addChild(tableRow);
                this.floatRow = tableRow;
            }
            tableRow.addChild(box);
        }
        return this;
    }

    /**
     * Each row's height is set by layoutRows. Rows are stacked in increasing offsetY, so the loop
     * stops at the first row whose top is below the clip. Every translate is undone so g and
     * outlinePainter return to group coordinates.
     */
    void paint(Graphics g) {
        if ((this.style.styleBits & 1) == 0)
            return;

        Rectangle rect = g.getClipBounds();
        TableBox table = (TableBox) parentBox;

        // Rows are in increasing offsetY, so the loop ends at the first row whose top lies below
        // the clip's bottom.
        for (TableRow row = (TableRow) head;
                row != null && (rect.y + rect.height >= offsetY + row.offsetY);
                row = (TableRow) row.next) {
            if (rect.y < offsetY + row.offsetY + row.height)
                {
                g.translate(0, offsetY + row.offsetY);
                outlinePainter.translate(0, offsetY + row.offsetY);
                row.paint(g);
                g.translate(0, -offsetY - row.offsetY);
                outlinePainter.translate(0, -offsetY - row.offsetY);
            } else if (row.rowSpan > 1 && row.next != null) {
                // a row with spanning cells is painted while its last spanned row is visible
                Box lastSpanned = row.next;
                // The walk steps rowSpan - 1 rows ahead, stopping at the last row. For a rowSpan
                // of 3, lastSpanned is two rows after this one.
                int rowIndex = row.rowSpan - 1;
                while (lastSpanned.next != null && rowIndex > 1) {
                    lastSpanned = lastSpanned.next;
                    rowIndex--;
                }
                if (rect.y < offsetY + lastSpanned.offsetY + lastSpanned.height) {
                    g.translate(0, offsetY + row.offsetY);
                    outlinePainter.translate(0, offsetY + row.offsetY);
                    row.paint(g);
                    g.translate(0, -offsetY - row.offsetY);
                    outlinePainter.translate(0, -offsetY - row.offsetY);
                }
            }
        }

    }

    /**
     * vspace is the table's borderSpacingV and is used as the gap between rows. Cells that span several
     * rows are laid out only after every single-row cell. In the last row they are treated as
     * single-row cells because no rows follow.
     */
    void layoutRows() {
        int vspace = parentBox.style.borderSpacingV;

        // Heights and offsets are zeroed so that the cell height passes below start from a clean
        // state.
        for (Box box = head; box != null; box = box.next) {
            box.height = 0;
            box.offsetY = 0;
        }

        // Every cell gets its x and width before any height is laid out.
        for (TableRow row = (TableRow) head; row != null;
                row = (TableRow) row.next) {
            row.setCellPositions();
        }

        for (TableRow row = (TableRow) head; row != null;
                row = (TableRow) row.next) {
            for (RootBox cell = (RootBox) row.firstCell; cell != null;
                    cell = (RootBox) cell.next)
                if (cell.spannedRows == 1 || row.next == null) {
                    cell.layoutHeight(vspace);
                }
        }

        for (TableRow row = (TableRow) head; row != null;
                row = (TableRow) row.next) {
            for (RootBox cell = (RootBox) row.firstCell; cell != null;
                    cell = (RootBox) cell.next)
                if (cell.spannedRows > 1 && row.next != null) {
                    cell.layoutHeight(vspace);
                }
        }

        // finishHeight runs only after every layoutHeight call in the group has finished.
        for (TableRow row = (TableRow) head; row != null;
                row = (TableRow) row.next) {
            for (RootBox cell = (RootBox) row.firstCell; cell != null;
                    cell = (RootBox) cell.next) {
                cell.finishHeight(vspace);
            }
        }

        // For example, heights 20 and 30 with vspace 2 give offsets 0 and 22, vpos 54 and a height
        // of 52. An empty group ends with height 0.
        int vpos = 0;
        for (Box box = head; box != null; box = box.next) {
            box.offsetY = vpos;
            vpos += box.height + vspace;
        }
        height = (vpos > 0) ? vpos - vspace : vpos;
    }

    DNode getNode() {
        return element;
    }

    /**
     * Coordinates are relative to the group and are made row-relative before being passed down.
     * A mouse move goes to the row only if the point moved by the delta stays inside that row.
     * Otherwise the row gets a mouse-out and the row under the moved point gets a mouse-over.
     */
    void propagateEvent(DOMUIEvent e, int x, int y, int deltaX, int deltaY) {
        boolean mouseOver = true;
        Box tmp;
        DOMEvent dhe = (DOMEvent) e;

        // rows without cells spanning into following rows
        tmp = this.head;
        // The scan stops once a row starts below y. Spanning rows are left to the second pass.
        while (tmp != null && y >= tmp.offsetY) {
            TableRow tableRow = (TableRow) tmp;
            if (!(tableRow.rowSpan > 1 && tableRow.next != null)
                    && y < tmp.offsetY + tmp.height) {
                if (dhe.typeId == DOMEvent.MOUSEMOVE) {
                    if (y + deltaY >= tmp.offsetY
                            && y + deltaY < tmp.offsetY + tmp.height) {
                        tmp.propagateEvent(e, x, y - tmp.offsetY, deltaX,
                                deltaY);
                        mouseOver = false;
                    } else {
                        tmp.fireMouseOut(x, y - tmp.offsetY, e);
                        mouseOver = true;
                    }
                } else {
                    tmp.propagateEvent(e, x, y - tmp.offsetY, deltaX, deltaY);
                    mouseOver = false;
                }
                break;
            }
            tmp = tmp.next;
        }

        // A non-spanning row under the moved point gets a mouse-over.
        if (mouseOver) {
            int newX = x + deltaX;
            int newY = y + deltaY;
            tmp = this.head;
            while (tmp != null && newY >= tmp.offsetY) {
                TableRow tableRow = (TableRow) tmp;
                if ((tableRow.rowSpan <= 1 || tableRow.next == null)
                        && newY < tmp.offsetY + tmp.height) {
                    tmp.fireMouseOver(newX, newY - tmp.offsetY, e);
                    break;
                }
                tmp = tmp.next;
            }
            x = newX - deltaX;
            y = newY - deltaY;
        }

        // rows whose cells span into following rows
        mouseOver = true;
        tmp = this.head;
        // A spanning row matches when y lies between its top and the bottom of the last row it
        // covers. This loop does not stop at a match, so more than one spanning row can get the
        // event.
        while (tmp != null && y >= tmp.offsetY) {
            TableRow tableRow = (TableRow) tmp;
            if (tableRow.rowSpan > 1 && tableRow.next != null) {
                Box lastSpanned = tableRow.next;
                int rowIndex = tableRow.rowSpan - 1;
                while (lastSpanned.next != null && rowIndex > 1
                        && y >= lastSpanned.offsetY + lastSpanned.height) {
                    lastSpanned = lastSpanned.next;
                    rowIndex--;
                }
                if (y < lastSpanned.offsetY + lastSpanned.height) {
                    if (dhe.typeId == DOMEvent.MOUSEMOVE) {
                        if (y + deltaY >= tmp.offsetY
                                && y + deltaY < lastSpanned.offsetY
                                + lastSpanned.height) {
                            tmp.propagateEvent(e, x, y - tmp.offsetY, deltaX,
                                    deltaY);
                            mouseOver = false;
                        } else {
                            tmp.fireMouseOut(x, y - tmp.offsetY, e);
                            mouseOver = true;
                        }
                    } else {
                        tmp.propagateEvent(e, x, y - tmp.offsetY, deltaX,
                                deltaY);
                        mouseOver = false;
                    }
                }
            }
            tmp = tmp.next;
        }

        // A spanning row under the moved point gets a mouse-over, using the same row-by-row bottom
        // check.
        if (mouseOver) {
            int newX = x + deltaX;
            int newY = y + deltaY;
            tmp = this.head;
            while (tmp != null && newY >= tmp.offsetY) {
                TableRow tableRow = (TableRow) tmp;
                if (tableRow.rowSpan > 1 && tableRow.next != null) {
                    Box lastSpanned = tableRow.next;
                    int rowIndex = tableRow.rowSpan - 1;
                    while (lastSpanned.next != null && rowIndex > 1
                            && newY >= lastSpanned.offsetY + lastSpanned.height) {
                        lastSpanned = lastSpanned.next;
                        rowIndex--;
                    }
                    if (newY < lastSpanned.offsetY + lastSpanned.height) {
                        tmp.fireMouseOver(newX, newY - tmp.offsetY, e);
                        break;
                    }
                }
                tmp = tmp.next;
            }
        }
    }

    /**
     * Only y is added here, and the table adds its own offset on top.
     */
    void findAbsolutePosition(Point p) {
        p.y += offsetY;
        parentBox.findAbsolutePosition(p);
    }

    Box getChildBox() {
        return head;
    }

    void detach() {
        // next is read before each row is detached, so the walk does not depend on that link
        // afterwards.
        for (Box box = head; box != null;) {
            Box nextBox = box.next;
            box.detach();
            box = nextBox;
        }
        tail = head = null;
        floatRow = null;
        super.detach();
        element = null;
    }

    TableRowGroup(DElement element, Style style, CSSLayout cssLayout) {
        super(style, cssLayout);
        this.columnCount = 0;
        this.element = element;
    }
}
