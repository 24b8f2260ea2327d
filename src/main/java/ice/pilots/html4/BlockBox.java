package ice.pilots.html4;

import java.awt.Rectangle;

class BlockBox extends BoxList {

    private Rectangle tempBounds;
    int maxWidth;
    int maxHeight;

    /**
     * Returns true only if every box up to the root either has position static (124) or has bit 1 of
     * styleBits set.
     */
    protected boolean allVisible(Box box) {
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

            int width = maxValue;
            int height = value;
            int offsetX = 0;
            int offsetY = 0;
            // tempBounds is shared by all children and cleared for each one; with no parent it
            // stays zero.
            tempBounds.x = 0;
            tempBounds.y = 0;
            tempBounds.width = 0;
            tempBounds.height = 0;
            Box parent = box.parentBox;
            if (parent != null)
                parent.computeBounds(tempBounds);
            for (;;) {
                if (parent == null)
                    break;
                if (parent.style.position != 124) {
                    offsetX = parent.offsetX;
                    offsetY = parent.offsetY;
                    width = parent.width;
                    height = parent.marginLeft;
                    break;
                }
                parent = parent.parentBox;
            }
            box.reset();


            int right = box.style.left;

            int bottom = box.style.right;
            int marginRight = box.style.marginLeft;
            int marginLeft = box.style.marginRight;
            // -123456 marks a value that is not set
            int flags = -123456;
            int actWidth = box.style.width;
            if ((box.style.extraFlags & 0x100000)
                != 0)
                actWidth = (width * actWidth) / 100;

            int availWidth = width - 
                (box.style.borderLeftWidth + box.style.
                 borderRightWidth +
                 box.style.paddingLeft +
                 box.style.paddingRight);

            if (right == flags && bottom == flags)
                right = tempBounds.x;

            if (actWidth == flags) {
                if (right == flags)
                    right = 0;
                if (bottom == flags)
                    bottom = 0;
            }
            if (right == flags || bottom == flags || actWidth ==
                flags) {
                if (marginRight == flags)
                    marginRight = 0;
                if (marginLeft == flags)
                    marginLeft = 0;
            }
            // With both margins unset, the leftover space is split evenly. Available 300 and width
            // 200 with zero offsets give 50 on each side.
            if (marginRight == flags && marginLeft == flags) {
                marginLeft = marginRight = (availWidth - right - bottom -
                                            actWidth) / 2;
            }

            // One unset value takes up the remaining space. If none is unset, bottom is
            // overwritten so the parts add up to availWidth.
            if (marginRight == flags)
                marginRight = availWidth - right - bottom - actWidth -
                    marginLeft;
            else if (marginLeft == flags)
                marginLeft = availWidth - right - bottom - actWidth -
                    marginRight;
            else if (actWidth == flags) {
                actWidth = availWidth - right - bottom - marginRight -
                    marginLeft;
                // A computed width is capped at box.height, and the excess goes to the right
                // unless only the right offset was given.
                if (actWidth > box.height) {
                    if (box.style.left != flags || box.style.right == flags)
                        bottom += actWidth - box.height;
                    else
                        right += actWidth - box.height;
                    actWidth = box.height;
                }
            } else if (right == flags) {
                right = availWidth - actWidth - bottom - 
                    marginRight - marginLeft;
            } else if (bottom == flags)
                bottom = 
                    availWidth - right - actWidth - marginRight -
                    marginLeft;
            else
                bottom = availWidth - right - actWidth -
                    marginRight -
                    marginLeft;

            int bottomValue = box.style.top;
            int borderBottom = box.style.bottom;
            int marginTop = box.style.marginTop;
            int lineLeft = box.style.marginBottom;
            int minHeight = box.style.height;
            if ((box.style.extraFlags & 8) != 0)
                minHeight = (height * minHeight) / 100;
            int availHeight = height - 
                (box.style.borderTopWidth + box.style.
                 borderBottomWidth + box.style.paddingTop +
                 box.style.paddingBottom);

            if (bottomValue == flags)
                bottomValue = tempBounds.y;
            if (minHeight == flags && borderBottom == flags)
                borderBottom = 0;
            if (minHeight == flags || borderBottom == flags) {
                if (marginTop == flags)
                    marginTop = 0;
                if (lineLeft == flags)
                    lineLeft = 0;
            }
            if (marginTop == flags && lineLeft == flags)
                marginTop = lineLeft = (availHeight - bottomValue -
                                        borderBottom - minHeight) / 2;
            if (marginTop == flags)
                marginTop = availHeight - bottomValue - borderBottom -
                    minHeight - lineLeft;
            else if (lineLeft == flags)
                lineLeft = availHeight - bottomValue - borderBottom -
                    minHeight - marginTop;
            else if (minHeight == flags)
                minHeight = -1;
            else if (bottomValue == flags)
                bottomValue = 
                    availHeight - minHeight - borderBottom -
                    marginTop - lineLeft;
            else if (borderBottom == flags)
                borderBottom = availHeight - bottomValue - minHeight -
                    marginTop -
                    lineLeft;
            else
                bottomValue = availHeight - borderBottom -
                    minHeight - marginTop -
                    lineLeft;

            box.offsetX = right + marginRight + offsetX;
            box.offsetY = bottomValue + marginTop + offsetY;

            // Every obtained LayoutContext is released after the box's layout.
            LayoutContext inLc = LayoutContext.obtain(0, actWidth);
            box.layout(actWidth, minHeight, inLc);
            // Content taller than a fixed height is moved up by the overflow when the top offset
            // is unset. Shorter content is stretched to the fixed height.
            if (minHeight >= 0) {
                if (box.marginLeft > minHeight) {
                    if (box.style.top == flags)
                        box.offsetY -= box.marginLeft - minHeight;
                } else
                    box.marginLeft = minHeight;
            }
            inLc.release();

            if (box.offsetX + box.width > maxWidth)
                maxWidth = box.offsetX + box.width;
            if (box.offsetY + box.marginLeft > maxHeight)
                maxHeight = box.offsetY + box.marginLeft;
        }
    }

    BlockBox() {
        tempBounds = new Rectangle();
        maxWidth = 0;
        maxHeight = 0;
    }
    
}
