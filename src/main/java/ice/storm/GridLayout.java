/*
 * Splits a rectangle into grid cells from per-axis value/type arrays, then places its children
 * into those cells in row-major order. Nested grids recurse into their own cell, and each Viewport
 * gets its cell's position and size. A tree is built with addContainer and addViewport, laid out
 * from the root with layoutChildren, and torn down with release. hasRoom caps the children at
 * columns times rows.
 */
package ice.storm;

import java.util.Vector;

/**
 * One node of a Viewport Grid-tree.
 */
class GridLayout {

    protected GridLayout parent;
    /**
     * Holds GridLayout and Viewport nodes in cell order: index 0 is row 0, column 0, and the next
     * index moves along the row.
     */
    protected Vector children;
    protected int[] rowTypes;
    protected int[] rowValues;
    protected int[] colTypes;
    protected int[] colValues = {100};

    /**
     * Layouts this node and all its (Container) children.
     * Type 1 marks a percentage, type 2 a relative share, any other
     * type a fixed size.
     */
    void layoutChildren(int x, int y, int width, int height) {
        // Each axis runs the same passes: fixed sizes first, then percentages of what is left,
        // then relative shares or a proportional rescale. freeX is the space not yet assigned and
        // can go negative.
        int[] colSizes = new int[colValues.length];
        int[] rowSizes = new int[rowValues.length];
        int freeX = width;
        int count_star = 0, count_perc = 0;
        int i;

        // Calculate horizontal sizes
        for (i = 0; i < colValues.length; i++) {
            if (colTypes[i] == 1) {
                count_perc += colValues[i];
                colSizes[i] = 0;
            }
            else if (colTypes[i] == 2) {
                count_star += colValues[i];
                colSizes[i] = 0;
            }
            else {
                colSizes[i] = colValues[i];
                freeX -= colSizes[i];
            }
        }
        // Distribute the rest of free space
        if (freeX > 0  &&  count_perc > 0) {
            // Percentages are taken of the full width unless together they exceed the free space;
            // then the free space is split by their weights. Example: width 300, a fixed 200 and
            // two 50% columns leave 100 free; 100*300/100=300>100, so each column gets
            // 100*50/100=50.
            if (count_perc * width / 100 > freeX) {
                int rest = freeX;
                for (i = 0; i < colValues.length; i++) {
                    if (colTypes[i] == 1) {
                        colSizes[i] = rest * colValues[i]/count_perc;
                        freeX -= colSizes[i];
                    }
                }
            }
            else {
                for (i = 0; i < colValues.length; i++) {
                    if (colTypes[i] == 1) {
                        colSizes[i] = width * colValues[i]/100;
                        freeX -= colSizes[i];
                    }
                }
            }
        }
        // Relative columns split only what is still free. With width 300, fixed 100, 50% and 1*,
        // the 50% column gets 150 and the 1* column the last 50. With nothing free they stay 0.
        if (freeX > 0  &&  count_star > 0) {
            for (i = 0; i < colValues.length; i++) {
                if (colTypes[i] == 2) {
                    colSizes[i] = freeX * colValues[i]/count_star;
                }
            }
        }
        else
        if (freeX != 0  &&  freeX != width) {
            for (i = 0; i < colValues.length; i++) {
                colSizes[i] += freeX * colSizes[i]/(width-freeX);
            }
        }

        // Calculate vertical sizes
        freeX = height;
        count_star = 0;
        count_perc = 0;
        for (i = 0; i < rowValues.length; i++) {
            if (rowTypes[i] == 1) {
                count_perc += rowValues[i];
                rowSizes[i] = 0;
            }
            else if (rowTypes[i] == 2) {
                count_star += rowValues[i];
                rowSizes[i] = 0;
            }
            else {
                rowSizes[i] = rowValues[i];
                freeX -= rowSizes[i];
            }
        }
        // Distribute the rest of free space
        if (freeX > 0  &&  count_perc > 0) {
            if (count_perc * height / 100 > freeX) {
                int rest = freeX;
                for (i = 0; i < rowValues.length; i++) {
                    if (rowTypes[i] == 1) {
                        rowSizes[i] = rest * rowValues[i]/count_perc;
                        freeX -= rowSizes[i];
                    }
                }
            }
            else {
                for (i = 0; i < rowValues.length; i++) {
                    if (rowTypes[i] == 1) {
                        rowSizes[i] = height * rowValues[i]/100;
                        freeX -= rowSizes[i];
                    }
                }
            }
        }
        if (freeX > 0  &&  count_star > 0) {
            for (i = 0; i < rowValues.length; i++) {
                if (rowTypes[i] == 2) {
                    rowSizes[i] = freeX * rowValues[i]/count_star;
                }
            }
        }
        else
        if (freeX != 0  &&  freeX != height) {
            for (i = 0; i < rowValues.length; i++) {
                rowSizes[i] += freeX * rowSizes[i]/(height-freeX);
            }
        }


        // Now layout all children recursively
        int compCount = children.size();
        try {
            Object obj;
            int col = 0, row = 0;
            int cellX = x, cellY = y;
            // Cells fill left to right and wrap to the next row after the last column. A child
            // beyond rows times columns has no cell; the index error it raises is caught below and
            // placement stops there.
            for (int idx = 0; idx < compCount; idx++) {
                obj = children.elementAt(idx);
                if (obj instanceof Viewport) {
                    ((Viewport)obj).viewportLayout(cellX, cellY, colSizes[col], rowSizes[row]);
                }
                else
                if (obj instanceof GridLayout) {
                    ((GridLayout)obj).layoutChildren(cellX, cellY, colSizes[col], rowSizes[row]);
                }
                cellX += colSizes[col]; // adds x-position
                col++; // column count
                if (col >= colSizes.length) {
                    col = 0;
                    cellX = x;
                    cellY += rowSizes[row]; // adds y-position
                    row++;
                }
            }
        }
        catch (Exception ex) { }

    }

    /**
     * Adds container node as a new leaf of this node's tree.
     */
    void addContainer(GridLayout _cont) {
        _cont.parent = this;
        children.addElement(_cont);
    }

    /**
     * Adds viewport node as a new leaf of this node's tree.
     */
    void addViewport(Viewport _view) {
        children.addElement(_view);
    }

    /**
     * Returns parent Container of this node.
     */
    GridLayout getParent() {
        return parent;
    }

    /**
     * Returns true while this grid can still take more children.
     * Calculation is based on number of cols and rows.
     */
    boolean hasRoom() {
        return children.size() < (colValues.length * rowValues.length);
    }

    /**
     * Recursively releases nested grids, then drops the children Vector, so the node cannot take
     * children afterwards. Viewports are only removed from the list.
     */
    void release() {
        parent = null;
        Object nd;
        for (int k = 0; k < children.size(); k++) {
            nd = children.elementAt(k);
            if (nd instanceof GridLayout) {
                ((GridLayout)nd).release();
            }
        }
        children.removeAllElements();
        children = null;
    }

    /**
     * The parameters replace the single-cell defaults set just before. Each types array needs at
     * least as many entries as its values array, because layout indexes both by the values length.
     */
    GridLayout(int[] _colVals, int[] _colTypes, int[] _rowVals, int[] _rowTypes) {
        colTypes = new int[]{1};
        rowValues = new int[]{100};
        rowTypes = new int[]{1};
        children = new Vector();
        colValues = _colVals;
        colTypes = _colTypes;
        rowValues = _rowVals;
        rowTypes = _rowTypes;
    }

}
