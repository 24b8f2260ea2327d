/*
 * Holds one table row as a linked list of RootBox cells and gives each cell a start column. The
 * start column comes from the row group's rowSpans array, so columns still covered by cells from
 * earlier rows are skipped. Non-cell children are gathered into an anonymous cell, and ignorable
 * text runs are dropped. During table sizing, collectSizes feeds single-column cells into the
 * TableBox column arrays and adjustCellSizes feeds multi-column cells; setCellPositions then
 * places the cells. paint and propagateEvent hand work to the cells in row coordinates. The parent
 * must be a TableRowGroup and the grandparent a TableBox, since the casts depend on it.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

class TableRow extends Box {

    /**
     * This is the largest spannedRows among the cells, and never below the 1 set by the
     * constructor. The row group treats a value above 1 as a row whose cells reach into following
     * rows.
     */
    int rowSpan;
    Box firstCell;
    Box lastCell;
    private DElement element;
    /**
     * This is the cell that collects consecutive non-cell children. It is cleared whenever a real
     * cell is added, so later loose content starts a new one.
     */
    private RootBox anonCell;

    public String toString() {
        return "tablerow " + super.toString();
    }

    // finds the first run of free columns fitting the cell, or else the last free run seen
    private int allocateColumns(RootBox cell, int column) {
        // rowSpans[i] counts how many rows column i stays taken by a cell from an earlier row. The
        // group decrements it for each new row, and a value of 0 or less means free.
        TableRowGroup tableRowGroup = (TableRowGroup) parentBox;

        int newColumn = column;

        int[] spans = tableRowGroup.rowSpans;
        if (spans == null)
            return newColumn;
        
        // These hold the most recently found non-empty free run and its start column.
        int max = -1;
        int maxColumn = -1;
        outer:
        {
            int n = 0;
            // Each pass skips taken columns, then counts free ones up to spannedColumns, where 0
            // means no limit. For example, with 5 columns, spans {0,2,0,0,0} and a 2-column cell,
            // the run at 0 is only 1 wide and is recorded. The run at 2 fits, so 2 is chosen.
            while (newColumn < tableRowGroup.columnCount) {
                while (newColumn < tableRowGroup.columnCount && spans[newColumn] != 0)
                    newColumn++;
                n = 0;
                while (newColumn + n < tableRowGroup.columnCount
                       && (cell.spannedColumns == 0 || n < cell.spannedColumns)
                       && spans[newColumn + n] <= 0)
                    n++;
                if (n > 0 && n == cell.spannedColumns)
                    break outer;
                if (n > 0) {
                    max = n;
                    maxColumn = newColumn;

                    if (cell.spannedColumns == 0)
                        break outer;
                }
                if (newColumn + n == tableRowGroup.columnCount)
                    break;
                newColumn += n;
            }
        }

        // A cell with spannedColumns 0 stretches to the last known column. If the scan ran out of
        // columns, the cell takes the last free run, shrunk to that run's width. With no run at
        // all, it starts at newColumn, past the existing columns.
        if (newColumn < tableRowGroup.columnCount) {
            if (cell.spannedColumns == 0)
                cell.spannedColumns = tableRowGroup.columnCount - newColumn;
        } else if (maxColumn >= 0) {
            newColumn = maxColumn;
            cell.spannedColumns = max;
        } else if (cell.spannedColumns == 0)
            cell.spannedColumns = 1;
        
	
        // The array doubles until the span fits, and the new array is stored back on the group.
        // For example, a length of 4 with 9 needed grows to 16.
        if (newColumn + cell.spannedColumns > spans.length) {
            int len = spans.length << 1;
            while (newColumn + cell.spannedColumns > len)
                len <<= 1;
            int[] newSpan = new int[len];
            System.arraycopy(spans, 0, newSpan, 0, spans.length);
            spans = newSpan;
            tableRowGroup.rowSpans = spans;
        }

        if (newColumn + cell.spannedColumns > tableRowGroup.columnCount)
            tableRowGroup.columnCount = newColumn + cell.spannedColumns;

        // The columns are marked as taken for spannedRows rows, counting this one.
        for (int i = 0; i < cell.spannedColumns; i++) {
            spans[newColumn + i] = cell.spannedRows;
        }
        return newColumn;
    }

    /**
     * parentBox is used here and in allocateColumns, so the row must be attached to its group
     * before cells are added.
     */
    Box addChild(Box box) {
        if (box instanceof RootBox) {
            RootBox cell = (RootBox) box;
            if (cell.spannedRows > rowSpan) {
                rowSpan = cell.spannedRows;
            }

            if (firstCell == null) {
                firstCell = lastCell = cell;
                box.next = null;
                cell.columnIndex = allocateColumns(cell, 0);
            } else {
                RootBox mayBeped = (RootBox) lastCell;
                // The search starts just past the previous cell. For example, a cell at column 1
                // spanning 2 makes the next search start at 3.
                cell.columnIndex = allocateColumns(cell,
                                         mayBeped.columnIndex + mayBeped.spannedColumns);
                lastCell.next = cell;
                box.next = null;
                lastCell = cell;
            }
            box.setParentBox(this);
            TableBox tableBox = (TableBox) parentBox.parentBox;
            cell.setColumnBox(tableBox.getColumnBox(cell.columnIndex));
            anonCell = null;
        } else if (box instanceof TextRunBox
                   && ((TextRunBox) box).isIgnorable()) {
            return this;
        } else {
            // Loose content goes into an anonymous RootBox with a copied style. That box is added
            // through the cell path above, so it gets a column like any cell, and later loose
            // boxes join it.
            RootBox tableCell = this.anonCell;
            if (tableCell == null) {
                Style style = new Style(this.style);
                style.display = 54;
                tableCell = new RootBox(null, style, cssLayout);
                this.addChild(tableCell);
                this.anonCell = tableCell;
            }
            tableCell.addChild(box);
        }
        return this;
    }



    /**
     * Nothing is painted when bit 1 of styleBits is clear. The horizontal offset and width come
     * from the group.
     */
    void paint(Graphics g) {
        if ((this.style.styleBits & 1) == 0)
            return;

        offsetX = parentBox.offsetX;
        width = parentBox.width;
        RootBox box = (RootBox) firstCell;
        Rectangle rect = g.getClipBounds();


        // Only cells that overlap the clip horizontally are painted. Only x is translated, because
        // the group has already translated y.
        while (box != null) {
            if (box.offsetX + box.width > rect.x
                && box.offsetX < rect.x + rect.width) {
                g.translate(box.offsetX, 0);
                outlinePainter.translate(box.offsetX, 0);
                box.paint(g);
                g.translate(-box.offsetX, 0);
                outlinePainter.translate(-box.offsetX, 0);
            }
            box = (RootBox) box.next;
        }

    }

    void setCellPositions() {
        TableBox tableBox = (TableBox) parentBox.parentBox;
        for (RootBox cell = (RootBox) firstCell;
             cell != null; cell = (RootBox) cell.next) {
            
            // setCellPositions needs columnPositions and columnWidths on the TableBox to be filled
            // first.
            cell.offsetX = tableBox.columnPositions[cell.columnIndex];
            // The width is the sum of the spanned column widths plus one borderSpacingH gap between
            // each pair. Columns 50 and 70 with a gap of 4 give 124.
            int width = (cell.spannedColumns - 1) * tableBox.style.borderSpacingH;
            for (int c = 0; c < cell.spannedColumns; c++)
                width  += tableBox.columnWidths[cell.columnIndex + c];
            cell.width = width;
            cell.setCellWidth(width);
        }
    }

    /**
     * Only multi-column cells are handled here. minWidth and maxWidth are read as the cell's
     * minimum and maximum widths, minus the inner gaps, and the widths of the spanned columns are
     * raised to meet them.
     */
    void adjustCellSizes() {
        TableBox tableBox = (TableBox) parentBox.parentBox;
	final int extra = 0;

        int[] minWidths;

        minWidths = tableBox.minColumnWidths;
        int[] maxWidths = tableBox.maxColumnWidths;
        for (RootBox cell = (RootBox) firstCell;
             cell != null; cell = (RootBox) cell.next)
            if (cell.spannedColumns != 1) {
                cell.computeWidths();
                // The inner gaps come off the cell's size. For example, a minWidth of 210 over 3
                // columns with spacing 5 gives 200.
                int availWidth = 
                    cell.minWidth - 
                    (cell.spannedColumns - 1) * tableBox.style.borderSpacingH;
                int maxAvailWidth =
                    cell.maxWidth - 
                    (cell.spannedColumns - 1) * tableBox.style.borderSpacingH;
                int minRowWidth = 0;
                int maxRowWidth = 0;
                int j;
                for (int i = 0; i < cell.spannedColumns; i++) {
                    minRowWidth += minWidths[cell.columnIndex + i];
                    maxRowWidth += maxWidths[cell.columnIndex + i];
                }
                // Minimums rise only when the spanned columns fall short. If all of them are 0,
                // the need is split evenly.
                if (minRowWidth < availWidth) {
                    if (minRowWidth > 0) {
                        if (maxRowWidth >= availWidth) {
                            // dr is the shortfall and dd is the room between max and min, and each
                            // column gets a share in proportion to its room. For example, mins 40
                            // and 60, maxes 80 and 140 and a need of 160 give dr 60 and dd 120.
                            // The first column rises by 20 to 60, then dd becomes 80 and dr 40,
                            // and the second column rises to 100.
                            int dr = availWidth - minRowWidth;
                            int dd = maxRowWidth - minRowWidth;
                            for (j = 0; j < cell.spannedColumns; j++) {
                                int minCellWidth = minWidths[cell.columnIndex + j];
                                int maxCellWidth = maxWidths[cell.columnIndex + j];
                                if (dd > 0)
                                    minWidths[cell.columnIndex + j] +=
                                        (dr * (maxCellWidth - minCellWidth)) / dd;
                                dd -= maxCellWidth - minCellWidth;
                                dr -= minWidths[cell.columnIndex + j] - minCellWidth;
                            }
                        } else
                            for (j = 0; j < cell.spannedColumns; j++) {
                                // The maximums cannot cover the need, so each minimum is set in
                                // proportion to its column's maximum. For example, maxes 30 and 90
                                // with a need of 160 give 40 and 120.
                                minWidths[cell.columnIndex + j] =
                                    (availWidth * maxWidths[cell.columnIndex + j]) / maxRowWidth;
                            }
                    } else
                        for (j = 0; j < cell.spannedColumns; j++)
                            minWidths[cell.columnIndex + j] = availWidth / cell.spannedColumns;
                }
                if (maxRowWidth < maxAvailWidth) {
                    if (maxRowWidth > 0) {
                        maxAvailWidth -= maxRowWidth;
                        
                        // The extra maximum width is shared in proportion to each column's current
                        // maximum; the last column also takes what rounding leaves.
                        int given = 0;
                        for (j = 0; j < cell.spannedColumns; j++) {
                            // For example, maxes 40 and 60 with 50 extra give the first column 20
                            // and the second the remaining 30.
                            int add = (maxWidths[cell.columnIndex + j] * maxAvailWidth) / maxRowWidth;
                            maxWidths[cell.columnIndex + j] +=
                                j == cell.spannedColumns - 1 ? maxAvailWidth - given : add;
                            given += add;
                        }
                    } else
                        for (j = 0; j < cell.spannedColumns; j++)
                            maxWidths[cell.columnIndex + j] = maxAvailWidth / cell.spannedColumns;
                }
            }
    }

    /**
     * Single-column cells raise their column's max (maxWidth) and min (minWidth). A width of
     * -123456 means unset. Bit 0x100000 makes the width a percentage. A cell without a width falls
     * back to its column box's percentage.
     */
    void collectSizes() {
        TableBox tableBox = (TableBox) parentBox.parentBox;

        int[] minWidths;

        minWidths = tableBox.minColumnWidths;
        int[] maxWidths = tableBox.maxColumnWidths;
        boolean[] fixedColumns = tableBox.fixedColumns;
        int[] percentWidths = tableBox.percentColumnWidths;
        for (RootBox cell = (RootBox) firstCell;
             cell != null; cell = (RootBox) cell.next) {
            if (cell.spannedColumns <= 1) {
                cell.computeWidths();
                int index = cell.columnIndex;
                // Each column keeps the largest size of any single-column cell in it.
                if (cell.maxWidth > maxWidths[index])
                    maxWidths[index] = cell.maxWidth;
                if (cell.minWidth > minWidths[index])
                    minWidths[index] = cell.minWidth;

                // Only a positive absolute width marks the column fixed. A percentage overwrites
                // any earlier one, so the last such cell in the column wins.
                if (cell.style.width != Style.NO_VALUE_SENTINEL) {
                    if ((cell.style.extraFlags & 0x100000) == 0) {
                        if (cell.style.width > 0)
                            fixedColumns[index] = true;
                    } else {
                        percentWidths[index] = cell.style.width;
                    }
                } else {
                    // The column box is used only for a percentage width. An absolute width there
                    // is ignored.
                    Box box = cell.columnBox;
                    if (box != null
                        && box.style.width != Style.NO_VALUE_SENTINEL
                        && (box.style.extraFlags & 0x100000) != 0)
                        percentWidths[index] = box.style.width;
                }
            }
        }
    }

    DNode getNode() {
        return element;
    }

    void propagateEvent(DOMUIEvent e, int x, int y, int deltaX, int deltaY) {
        boolean mouseOver = true;
        Box tmp;
        DOMEvent dhe = (DOMEvent) e;

        // Cells are hit-tested in row coordinates. Only x is made cell-relative. A mouse move is
        // handled the same way as in the row group.
        tmp = this.firstCell;
        // The first cell containing the point takes the event, and y is passed on unchanged.
        while (tmp != null) {
            if (x >= tmp.offsetX && x < tmp.offsetX + tmp.width
                && y >= tmp.offsetY && y < tmp.offsetY + tmp.height) {
                if (dhe.typeId == DOMEvent.MOUSEMOVE) {
                    if (x + deltaX >= tmp.offsetX
                        && x + deltaX < tmp.offsetX + tmp.width
                        && y + deltaY >= tmp.offsetY
                        && y + deltaY < tmp.offsetY + tmp.height) {
                        tmp.propagateEvent(e, x - tmp.offsetX, y, deltaX,
                                           deltaY);
                        mouseOver = false;
                    } else {
                        tmp.fireMouseOut(x - tmp.offsetX, y, e);
                        mouseOver = true;
                    }
                } else {
                    tmp.propagateEvent(e, x - tmp.offsetX, y, deltaX, deltaY);
                    mouseOver = false;
                }
                break;
            }
            tmp = tmp.next;
        }

        // The cell under the moved point gets a mouse-over, with x made cell-relative.
        if (mouseOver) {
            int newX = x + deltaX;
            int newY = y + deltaY;
            int type = dhe.typeId;
            tmp = this.firstCell;
            while (tmp != null) {
                if (newX >= tmp.offsetX && newX < tmp.offsetX + tmp.width
                    && newY >= tmp.offsetY
                    && newY < tmp.offsetY + tmp.height) {
                    tmp.fireMouseOver(newX - tmp.offsetX, newY, e);
                    break;
                }
                tmp = tmp.next;
            }
            x = newX - deltaX;
            y = newY - deltaY;
        }
    }

    /**
     * Only y is added here, and the group adds its own offset on top.
     */
    void findAbsolutePosition(Point p) {
        p.y += offsetY;
        parentBox.findAbsolutePosition(p);
    }

    Box getChildBox() {
        return firstCell;
    }

    void detach() {
        // next is read before each cell is detached, so the walk does not depend on that link
        // afterwards.
        for (Box box = firstCell; box != null;) {
            Box nextBox = box.next;
            box.detach();
            box = nextBox;
        }
        firstCell = lastCell = null;
        anonCell = null;
        super.detach();
        element = null;
    }

    TableRow(DElement element, Style style, CSSLayout cssLayout) {
        super(style, cssLayout);
        rowSpan = 1;
        this.element = element;
    }

}
