/*
 * Lays out a chain of boxes, each placed against the nearest ancestor whose position is not static
 * (124), or against the size passed in when there is none. For each box, layoutChildren first
 * solves left, right, width and the horizontal margins, then does the same for the vertical
 * values, so that the parts add up to the containing space. It then lays the box out at that size
 * and records how far the boxes reach. tempBounds is scratch space shared by all boxes in one
 * pass, and maxWidth and maxHeight hold the result once layoutChildren returns.
 */
package ice.pilots.html4;

import java.awt.Rectangle;

class PositionedBoxList extends BoxList {

    /**
     * Allocated once in the constructor and reset to zero for every box. The parent fills it, and
     * its x and y become the fallback left and top.
     */
    private Rectangle tempBounds;
    /**
     * maxWidth and maxHeight are reset at the start of each layoutChildren call, so an empty list
     * leaves both at 0.
     */
    int maxWidth;
    int maxHeight;

    /**
     * Returns true only if every box up to the root either has position static (124) or has bit 1 of
     * styleBits set.
     */
    protected boolean allVisible(Box box) {
        // The walk begins with box itself, so its own style counts too. A null box returns true at
        // once.
        for (; box != null; box = box.getParentBox()) {
            if (box.style.position != 124
                && (box.style.styleBits & 1)
                == 0)
                return false;
        }
        return true;
    }

    boolean isEmpty()
    {
        return first == null;
    }

    /**
     * Places each child against the nearest ancestor whose position is not static (124), or against
     * maxValue and value if there is none. maxWidth and maxHeight end at the furthest right and
     * bottom edges of the children.
     */
    void layoutChildren(int maxValue, int value) {
        maxHeight = 0;
        maxWidth = 0;
        for (Box box = first; box != null; box = box.next) {

            // These defaults stay in force when the walk below finds no ancestor that is not
            // static.
            int width = maxValue;
            int height = value;
            int offsetX = 0;
            int offsetY = 0;
            tempBounds.x = 0;
            tempBounds.y = 0;
            tempBounds.width = 0;
            tempBounds.height = 0;
            // Only the direct parent fills tempBounds, even when the containing ancestor found
            // below lies further up.
            Box parent = box.parentBox;
            if (parent != null)
                parent.computeBounds(tempBounds);
            // The walk starts at the parent, so the box's own position is never tested here.
            for (;;) {
                if (parent == null)
                    break;
                if (parent.style.position != 124) {
                    offsetX = parent.offsetX;
                    offsetY = parent.offsetY;
                    width = parent.width;
                    height = parent.height;
                    break;
                }
                parent = parent.parentBox;
            }
            // computeWidths runs before box.maxWidth is read further down as the cap on a computed
            // width.
            box.computeWidths();


            int left = box.style.left;

            int right = box.style.right;
            int marginLeft = box.style.marginLeft;
            int marginRight = box.style.marginRight;
            // -123456 marks a value that is not set
            int auto = Style.NO_VALUE_SENTINEL;
            int actWidth = box.style.width;
            // Bit 0x100000 makes the width a percentage of the containing width. For example, a
            // containing width of 400 and a width of 25 give 100.
            if ((box.style.extraFlags & 0x100000)
                != 0)
                actWidth = (width * actWidth) / 100;

            // Horizontal borders and padding come off the containing width. For example, 500 - (2
            // + 2 + 10 + 10) gives 476.
            int availWidth = width - 
                (box.style.borderLeftWidth + box.style.
                 borderRightWidth +
                 box.style.paddingLeft +
                 box.style.paddingRight);

            // Only when both offsets are unset does left take the x from tempBounds. right stays
            // unset and is solved below.
            if (left == auto && right == auto)
                left = tempBounds.x;

            // When the width is unset, any offset still unset becomes 0, so the width takes up the
            // leftover space.
            if (actWidth == auto) {
                if (left == auto)
                    left = 0;
                if (right == auto)
                    right = 0;
            }
            // Auto margins become 0 unless left, right and width are all set. Centering with auto
            // margins happens only when all three are given.
            if (left == auto || right == auto || actWidth ==
                auto) {
                if (marginLeft == auto)
                    marginLeft = 0;
                if (marginRight == auto)
                    marginRight = 0;
            }
            // For example, availWidth 476 with left 0, right 0 and width 200 gives each margin
            // (476 - 200) / 2 = 138.
            if (marginLeft == auto && marginRight == auto) {
                marginRight = marginLeft = (availWidth - left - right -
                                            actWidth) / 2;
            }

            // One unset value takes up the remaining space. If none is unset, right is
            // overwritten so the parts add up to availWidth.
            if (marginLeft == auto)
                marginLeft = availWidth - left - right - actWidth -
                    marginRight;
            else if (marginRight == auto)
                marginRight = availWidth - left - right - actWidth -
                    marginLeft;
            else if (actWidth == auto) {
                // For example, availWidth 476 minus left 10, right 0 and zero margins gives 466.
                actWidth = availWidth - left - right - marginLeft -
                    marginRight;
                // A computed width is capped at box.maxWidth, and the excess goes to the right
                // unless only the right offset was given.
                if (actWidth > box.maxWidth) {
                    // For example, with box.maxWidth 300 and a computed 466, a box with only left
                    // given gets 166 added to right.
                    if (box.style.left != auto || box.style.right == auto)
                        right += actWidth - box.maxWidth;
                    else
                        left += actWidth - box.maxWidth;
                    actWidth = box.maxWidth;
                }
            } else if (left == auto) {
                left = availWidth - actWidth - right - 
                    marginLeft - marginRight;
            } else if (right == auto)
                right = 
                    availWidth - left - actWidth - marginLeft -
                    marginRight;
            else
                right = availWidth - left - actWidth -
                    marginLeft -
                    marginRight;

            int top = box.style.top;
            int bottom = box.style.bottom;
            int marginTop = box.style.marginTop;
            int marginBottom = box.style.marginBottom;
            int actHeight = box.style.height;
            // Bit 8 makes the height a percentage of the containing height.
            if ((box.style.extraFlags & 8) != 0)
                actHeight = (height * actHeight) / 100;
            int availHeight = height - 
                (box.style.borderTopWidth + box.style.
                 borderBottomWidth + box.style.paddingTop +
                 box.style.paddingBottom);

            // Unlike left, an unset top always takes the y from tempBounds, whatever bottom is.
            if (top == auto)
                top = tempBounds.y;
            if (actHeight == auto && bottom == auto)
                bottom = 0;
            if (actHeight == auto || bottom == auto) {
                if (marginTop == auto)
                    marginTop = 0;
                if (marginBottom == auto)
                    marginBottom = 0;
            }
            if (marginTop == auto && marginBottom == auto)
                marginTop = marginBottom = (availHeight - top -
                                        bottom - actHeight) / 2;
            // When both vertical margins are set and the height is unset, actHeight becomes -1.
            // The box then keeps its laid-out height, because the check after layout is skipped.
            // When everything is set, top is recomputed from bottom.
            if (marginTop == auto)
                marginTop = availHeight - top - bottom -
                    actHeight - marginBottom;
            else if (marginBottom == auto)
                marginBottom = availHeight - top - bottom -
                    actHeight - marginTop;
            else if (actHeight == auto)
                actHeight = -1;
            else if (top == auto)
                top = 
                    availHeight - actHeight - bottom -
                    marginTop - marginBottom;
            else if (bottom == auto)
                bottom = availHeight - top - actHeight -
                    marginTop -
                    marginBottom;
            else
                top = availHeight - bottom -
                    actHeight - marginTop -
                    marginBottom;

            // The containing ancestor's offset is added. For example, left 10, marginLeft 138 and
            // an ancestor offsetX of 40 give 188.
            box.offsetX = left + marginLeft + offsetX;
            box.offsetY = top + marginTop + offsetY;

            // A fresh context is obtained for each box and released right after its layout.
            LayoutContext inLc = LayoutContext.obtain(0, actWidth);
            box.layout(actWidth, actHeight, inLc);
            // For a fixed height, a taller box whose top is unset moves up by the overflow: height
            // 130 against 100 shifts offsetY by 30. A shorter box is stretched to actHeight.
            if (actHeight >= 0) {
                if (box.height > actHeight) {
                    if (box.style.top == auto)
                        box.offsetY -= box.height - actHeight;
                } else
                    box.height = actHeight;
            }
            inLc.release();

            // The right and bottom edges include the offsets, so maxWidth and maxHeight reach from
            // the origin to the furthest edge.
            if (box.offsetX + box.width > maxWidth)
                maxWidth = box.offsetX + box.width;
            if (box.offsetY + box.height > maxHeight)
                maxHeight = box.offsetY + box.height;
        }
    }

    PositionedBoxList() {
        tempBounds = new Rectangle();
        maxWidth = 0;
        maxHeight = 0;
    }
    
}
