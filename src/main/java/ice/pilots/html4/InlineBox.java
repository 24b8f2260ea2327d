package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import org.w3c.dom.NodeList;

/**
 * Box that lays out either a stack of block children (isPureBlock) or its own text as a list of
 * lines stored in the lines array. computeWidths() sets minWidth and maxWidth, layout() the
 * height.
 */
class InlineBox extends ContainerBox {
    private LayoutContext flow; // used during layout

    Box marker; // laid out to the left of the content

    // three ints per line: text start, x position and packed extent
    // (upper 16 bits and lower 16 bits together give the line height)
    protected int lines[];
    protected int sizeLines;

    private InlineBox anonymousBlock; // anonymous block collecting inline children

    protected boolean isPureBlock; // set once a block child has been added
    int savedHeight = 0;

    //====================================================================
    // display
    //====================================================================

    public void paint(Graphics g) {
        // Nothing is painted, including children and marker, while bit 0 of styleBits is clear.
        if ((style.styleBits & 1) == 0) return;

        Rectangle clipRect = g.getClipBounds();

        // paint background of box (not text)
        paintBackground(g, clipRect, 0, 0, width, height, 0);

        paintBorders(g, clipRect, 0, 0, width, height,
                style.borderTopWidth > 0 && style.borderTopStyle != 8,
                style.borderBottomWidth > 0 && style.borderBottomStyle != 8,
                style.borderLeftWidth > 0 && style.borderLeftStyle != 8,
                style.borderRightWidth > 0 && style.borderRightStyle != 8
        );


        if (isPureBlock) {
            for (Box child = first; child != null; child = child.next) {
                // Children are assumed to be ordered by offsetY. Boxes ending above the clip are
                // skipped, and the loop stops at the first one starting below it.
                if (child.offsetY + child.height >= clipRect.y) {
                    if (child.offsetY > clipRect.y + clipRect.height)
                        break; // done with clipping

                    g.translate(child.offsetX, child.offsetY);
                    // The outline painter is moved in step with the Graphics origin and restored
                    // afterwards, so both stay matched for nested painting.
                    outlinePainter.translate(child.offsetX, child.offsetY);

                    child.paint(g);

                    g.translate(-child.offsetX, -child.offsetY);
                    outlinePainter.translate(-child.offsetX, -child.offsetY);
                }
            }
        } else {
            // yy is the left inset and slop the running top of the current line, starting below
            // the top inset.
            int yy = style.borderLeftWidth + style.paddingLeft;
            int slop = style.borderTopWidth + style.paddingTop;

            int x;
            int start, stop, descent;
            for (int i = 0; i < sizeLines; i+=3) {
                start = lines[i];      // line start
                descent = lines[i+2] >> 16;

                // Lines wholly above the clip are not painted, but slop must still advance by
                // their full extent (upper plus lower 16 bits) so later lines keep their y.
                if (slop + (lines[i+2] & 0xffff) + descent < clipRect.y)
                {
                    slop += descent + (lines[i+2] & 0xffff);
                    continue;
                }

                if (slop > clipRect.y + clipRect.height)
                    break; // done with clipping

                stop = lines[i+3]; // line stop
                // An empty line, such as the gap left by moving below floats, paints nothing but
                // still takes vertical space.
                if (stop == start)
                {
                    slop += descent + (lines[i+2] & 0xffff);
                    continue;
                }

                x = lines[i + 1]; // x position

                // Subtracting start makes text position start land at column yy + x. For example,
                // start 120 and x 15 with yy 4 gives a shift of -101.
                g.translate(yy - start + x,slop);
                outlinePainter.translate(yy - start + x,slop);
                paintSegment(g, start, stop - start, descent, lines[i+2] & 0xffff);

                g.translate(-yy + start - x,-slop);
                outlinePainter.translate(-yy + start - x,-slop);

                slop += descent + (lines[i+2] & 0xffff); // advance y by the line height
            }
        }

        // The marker is painted last, at the negative offsetX set in layout, so it sits left of
        // the content.
        if (marker != null) {
            g.translate(marker.offsetX, marker.offsetY);
            outlinePainter.translate(marker.offsetX, marker.offsetY);
            marker.paint(g);
            g.translate(-marker.offsetX, -marker.offsetY);
            outlinePainter.translate(-marker.offsetX, -marker.offsetY);
        }
    }

    //====================================================================
    // event propagation
    //====================================================================

    // generate the appropriate set of events from the coordinates
    void propagateEvent(DOMUIEvent e, int x, int y, int mx, int my) {
        // (x, y) is tested first and (x+mx, y+my) second. For a mouse move this decides whether
        // the pointer stayed in the same child or left it.
        boolean mouseOutCalled = false;
        boolean mouseOverCalled = false;
        if (isPureBlock) {
            for (Box child = first; child != null; child = child.next) {
                if (child.offsetY + child.height < y)
                    continue;

                if (child.offsetY > y)
                    break;

                if (x >= child.offsetX && x < child.offsetX + child.width &&
                        y >= child.offsetY && y < child.offsetY + child.height) {
                    // If the second point is still inside this child, the event goes to it.
                    // Otherwise the child gets a mouse-out at the first point and the search for a
                    // new target happens below.
                    if(e.typeId == DOMEvent.MOUSEMOVE){
                        if(x+mx >= child.offsetX && x+mx < child.offsetX + child.width &&
                                y+my >= child.offsetY && y+my < child.offsetY + child.height) {
                             child.propagateEvent(e, x - child.offsetX, y - child.offsetY,mx,my);
                             mouseOverCalled = true;
                             break;
                        }else{
                            child.fireMouseOut(x - child.offsetX, y - child.offsetY, e);
                            mouseOutCalled = true;
                            break;
                        }
                    }
                    child.propagateEvent(e, x - child.offsetX, y - child.offsetY, mx,  my);
                    mouseOverCalled = true;
                    break;
                }
            }
            // Runs only when a child was left or nothing was hit, and fires mouse-over on the
            // child containing the second point, if any.
            if(e.typeId == DOMEvent.MOUSEMOVE && (mouseOutCalled||!mouseOverCalled)){
                int x1 = x+mx;
                int y1 = y+my;
                for (Box child = first; child != null; child = child.next) {
                    if (child.offsetY + child.height < y1)
                        continue;

                    if (child.offsetY > y1)
                        break;

                    if (x1 >= child.offsetX && x1 < child.offsetX + child.width &&
                            y1 >= child.offsetY && y1 < child.offsetY + child.height) {
                        child .fireMouseOver(x1 - child.offsetX, y1 - child.offsetY, e);
                        mouseOverCalled = true;
                        break;
                    }
                }
                x = x1-mx;
                y = y1-my;
            }

            // The last argument is true when no child took the event.
            dispatchUiEvent(e, x, y, !mouseOverCalled);
            return;
        }

        boolean leaveCalled = false;
        // Lines are hit-tested from the content origin, below the top inset and right of the left
        // inset.
        int x1 = style.borderLeftWidth + style.paddingLeft;
        int y1 = style.borderTopWidth + style.paddingTop;
        int segX, start, stop, width, descent;

        for (int i = 0; i < sizeLines; i+=3) {
            segX  = style.borderLeftWidth + style.paddingLeft + lines[i + 1]; // x position
            start = lines[i];      // line start
            stop  = lines[i+3];    // line stop
            width = stop - start;  // line width
            descent = lines[i+2] >> 16;
            int lineInset2 = lines[i+2] & 0xffff;
            int lineInset1 =  lineInset2;

            // is the click inside the range?  If so generate uievent for self
            // and associated segment
            if (x >= segX && x < segX+width &&
                    y >= y1 && y < y1+descent + lineInset2)
            {
                if(e.typeId == DOMEvent.MOUSEMOVE){
                    if(x + mx >= segX && x + mx < segX + width &&
                            y + my >= y1 && y + my < y1+descent + lineInset2) {
                         // Coordinates passed on are converted back into text positions (x - segX
                         // + start) so ContainerBox can find the segment.
                         super.propagateEvent(e,x-segX+start,y-y1,mx,my);
                         mouseOverCalled = true;
                         break;
                    }else{
                        // generate mouse out segment coords
                        super.propagateEvent(new DOMUIEvent(DOMEvent.MOUSEOUT, null, e),
                                         x-segX+start, y-y1, 0, 0);
                        mouseOutCalled = true;
                        break;
                    }
                }
                super.propagateEvent(e,x-segX+start,y-y1,mx,my);
                mouseOverCalled = true;
                break;
            }

             y1 += descent + lineInset1;   // advance y
        }

        // Synthesizes a mouse-over for the line segment containing the second point when the
        // first point left its segment or hit nothing.
        if(e.typeId == DOMEvent.MOUSEMOVE && (mouseOutCalled||!mouseOverCalled)){
            int x2 = x+mx;
            int y2 = y+my;
            int x1_ = style.borderLeftWidth + style.paddingLeft;
            int y1_ = style.borderTopWidth + style.paddingTop;
            for (int i = 0; i < sizeLines; i+=3) {

                segX  = style.borderLeftWidth + style.paddingLeft + lines[i + 1]; // x position
                start = lines[i];      // line start
                stop  = lines[i+3];    // line stop
                width = stop - start;  // line width
                descent = lines[i+2] >> 16;
                int lineInset2 = lines[i+2] & 0xffff;
                int lineInset1 =  lineInset2;

                if (x2 >= segX && x2 < segX+width &&
                        y2 >= y1_ && y2 < y1_+descent + lineInset1)
                {
                     // generate mouse over segment coords
                    super.propagateEvent(new DOMUIEvent(DOMEvent.MOUSEOVER, null, e),
                                         x2-segX+start, y2-y1_, 0, 0);
                    break;
                }

                y1_ += descent + lineInset1;   // advance y
            }
            x = x2-mx;
            y = y2-my;
        }

        dispatchUiEvent(e, x, y, !mouseOverCalled);
    }

    //====================================================================
    // layout
    //====================================================================

    // locate the rectangle covering a given text range
    void locateRect(Rectangle rect, int pos, int len) {
        int x = 0;
        int y = 0;
        int start;
        int segY = -1;
        int stop;
        // For a range inside one line, rect covers just that run. For a range crossing lines, segY
        // records the first line's top, and rect spans the full box width down to the line that
        // contains the range end.
        for (int i = 0; i < sizeLines; i+=3) {
            start = lines[i + 0];
            stop  = lines[i + 3];

            if (segY >= 0) {
                // The + 1 accepts a range ending one position past the line's stop.
                if (stop + 1 >= pos + len) {
                    rect.x = 0;
                    rect.width = width;
                    rect.y = segY;
                    rect.height = y + (lines[i + 2] >> 16) + (lines[i +2] & 0xffff) - segY;
                    break;
                }
            } else if (pos >= start && pos < stop) {
                if (pos + len <= stop + 1) {
                    rect.x = x + lines[i + 1] + (pos  - start);
                    rect.width = len;
                    rect.y = y;
                    rect.height   = (lines[i + 2] >> 16) + (lines[i +2] & 0xffff);
                    break;
                } else {
                    segY = y;
                }
            }
            y += (lines[i + 2] >> 16) + (lines[i+2] & 0xffff);
        }
        // Insets and box offset are added only when a match set a width. A rect passed in with
        // width 0 is left untouched if the range is not found.
        if (rect.width > 0) {
            rect.x += offsetX + style.borderLeftWidth + style.paddingLeft;
            rect.y += offsetY + style.borderTopWidth + style.paddingTop;
        }
    }

    void computeBounds(Rectangle rect) {
        Point p = new Point();
        findAbsolutePosition(p);
        rect.x = p.x;
        rect.y = p.y;
        rect.width = width;
        rect.height = height;
    }
    // find the absolute position of the box
    // The coordinate of the box need to be transformed
    // by all of its ancestors in order to locate the box
    void findAbsolutePosition(Point p) {
        if (parentBox == null) {
            return;
        }
        // For inline boxes p.x arrives as a text position and is turned into a horizontal offset
        // within its line. If no line contains it, only the insets are added.
        if (!isPureBlock) {
            int y = 0;

            int start;
            int stop;
            for (int i = 0; i < sizeLines; i+=3) {
                start = lines[i];      // line start
                stop  = lines[i+3];    // line stop
                if (p.x >= start && p.x < stop) {
                    p.x -= start;
                    p.x += lines[i + 1]; // x position
                    p.y += y;
                    break;
                }
                y += (lines[i+2] >> 16) + (lines[i+2] & 0xffff);   // line height
            }
            p.x += style.paddingLeft + style.borderLeftWidth;
            p.y += style.paddingTop + style.borderTopWidth;
        }

        p.x += offsetX;
        p.y += offsetY;
        // The walk up the box tree stops below parents when style.position is 126 or 6.
        if (style.position != 126 &&
                style.position != 6 &&
                parentBox != null) {
            parentBox.findAbsolutePosition(p);
        }
    }
    // layout a child whose size is independent of parent
    // but which is flowed at the current position
    final void layoutChild(Box child) {
        int indentLeft  = (style.borderLeftWidth + style.paddingLeft);
        int indentRight = (style.borderRightWidth + style.paddingRight);
        int w =  width - indentLeft - indentRight;

        child.offsetX = 0;
        child.offsetY = 0;// insets are already accounted for
        // A positive top margin on the child pushes it down. A negative value is ignored here.
        if(child.style.marginTop > 0)
            child.offsetY += child.style.marginTop;
        child.computeWidths();
        // initialize layout context for child with full width
        LayoutContext local = LayoutContext.obtain(0, w);
        // do an absolute layout of the child
        child.layout(w , -1, local);
        local.release();

        // flow is set only while layout runs, so floats are registered only during this box's
        // layout.
        if (flow != null) {
            flow.addFloat(child);
        }
    }
    /**
     * Add a line of text to the inline box,
     * fixing up the indents for centered and right justified
     * lines of text.
     *
     * @param start     text position where the line starts
     * @param stop      text position where the line ends
     * @param wrap      whether the line ends with a hard break
     */
    private final void addLine(int start, int stop, boolean wrap) {
        // Four free slots are required: three for the new line plus the slot that holds the next
        // start or the end sentinel.
        if (sizeLines + 4 > lines.length) {
            int newlines[] = new int[lines.length * 2];
            System.arraycopy(lines, 0, newlines, 0, lines.length);
            lines = newlines;
        }

        int width1 = flow.getLeft();
        int width2 = flow.getAvailableWidth();
        int advance;

        lines[sizeLines + 0] = start;
        advance      = stop - start;

        // Alignment applies only when the line is narrower than the available width. With left 10,
        // width 200 and a line of 50, right alignment gives x 160 and centring gives 10 + 75 = 85.
        if (style.textAlign == 3 && advance < width2) {
            // right justify the line
            lines[sizeLines + 1] = width1 + width2 - advance;
        } else if (style.textAlign == 2 && advance < width2) {
            // center  the line
            lines[sizeLines + 1] = width1 + (width2 - advance) / 2;
        } else {
            lines[sizeLines + 1] = width1;
        }

        lines[sizeLines + 2] = getExtent(start, advance);

        // The vertical advance is the sum of the two packed 16-bit parts. For example, an extent
        // of 0x000C0004 advances 12 + 4 = 16.
        advance = (lines[sizeLines + 2] >> 16) + (lines[sizeLines + 2] & 0xffff);
        flow.advance(advance);
        height += advance;
        sizeLines += 3;
    }

    /**
     * Lay out the contained boxes as blocks, or the text
     * in the inline box as a list of lines.
     *
     * @param availwidth    width available to the box
     * @param availheight   height available to the box, negative if unbounded
     * @param context       bounds of the available layout area
     */
    public void layout(int availwidth, int availheight, LayoutContext context) {
        // set flow and take account of inset
        flow = context;

        int indentLeft  = (style.borderLeftWidth + style.paddingLeft);
        int indentRight = (style.borderRightWidth + style.paddingRight);
        int margin1 = 0;
        int margin2 = 0;
        // Throughout, -123456 is the value the code treats as "not given" for style fields.
        if (style.position == 6)
        {
            width = availwidth;
        }
        else if (style.width != Style.NO_VALUE_SENTINEL && style.display != 54)
        {
            if ((style.extraFlags & 0x100000) != 0) {
                // Percentage width: availwidth 400, width 50 and insets 10 + 10 give width 220.
                // With no margins given, each margin is (400 - 220) / 2 = 90.
                width = indentLeft + indentRight + (availwidth * style.width) / 100;

                if (style.marginLeft == Style.NO_VALUE_SENTINEL && style.marginRight == Style.NO_VALUE_SENTINEL) {
                    // calculate margins
                    margin1 = margin2 = (availwidth - width) / 2;
                } else {
                    if (style.marginLeft != Style.NO_VALUE_SENTINEL) {
                        margin1 = (style.marginLeft);
                    }
                    if (style.marginRight != Style.NO_VALUE_SENTINEL) {
                        margin2 = (style.marginRight);
                    }
                    // When the margins given underfill or overfill the space, the right margin
                    // absorbs the difference first. The left margin is zeroed only when the box
                    // alone does not fit.
                    if (width + margin1 + margin2 < availwidth) {
                        // adjust right indent
                        margin2 = availwidth - width - margin1;
                    } else if (width + margin1 + margin2 > availwidth) {
                        if (width >= availwidth) {
                            margin1 = 0;
                            margin2 = 0;
                        } else if (width + margin1 >= availwidth) {
                            margin1 = 0;
                            margin2 = availwidth - width;
                        } else {
                            margin2 = availwidth - width - margin1;
                        }
                    }
                }
                // The width never drops below the computed minimum width, and the extra is taken
                // from the right margin.
                if (width < minWidth) {
                    margin2 -= minWidth - width;
                    width = minWidth;
                }
            } else {
                width = style.width + indentLeft + indentRight;
                if (width < minWidth) {
                    width = minWidth;
                }
                if (style.marginLeft == Style.NO_VALUE_SENTINEL && style.marginRight == Style.NO_VALUE_SENTINEL) {
                    // calculate margins
                    margin1 = margin2 = (availwidth - width) / 2;
                } else {
                    if (style.marginLeft != Style.NO_VALUE_SENTINEL) {
                        margin1 = (style.marginLeft);
                    }
                    if (style.marginRight != Style.NO_VALUE_SENTINEL) {
                        margin2 = (style.marginRight);
                    }
                    if (width + margin1 + margin2 < availwidth) {
                        // adjust right indent
                        margin2 = availwidth - width - margin1;
                    } else if (width + margin1 + margin2 > availwidth) {
                        if (width >= availwidth) {
                            margin1 = 0;
                            margin2 = 0;
                        } else if (width + margin1 >= availwidth) {
                            margin1 = 0;
                            margin2 = availwidth - width;
                        } else {
                            margin2 = availwidth - width - margin1;
                        }
                    }
                }
            }
        }
        else
        {
            // block layout margin taken into account by bounds
            if (style.marginLeft == Style.NO_VALUE_SENTINEL && style.marginRight == Style.NO_VALUE_SENTINEL) {
                width = availwidth;
            } else {
                if (style.marginLeft != Style.NO_VALUE_SENTINEL) {
                    margin1 = (style.marginLeft);
                    if ((style.extraFlags & 0x80) != 0) {
                        margin1 = (margin1 * availwidth) / 100;
                    }
                }
                if (style.marginRight != Style.NO_VALUE_SENTINEL) {
                    margin2 = (style.marginRight);
                    if ((style.extraFlags & 0x100) != 0) {
                        margin2 = (margin2 * availwidth) / 100;
                    }
                }
                width = availwidth - margin1 - margin2;
            }
            // When either low floatClear bit is set, the box shrinks to its maximum content width
            // (maxWidth from computeWidths), giving the remainder to the right margin.
            if ((style.floatClear & 3) != 0 && width > maxWidth) {
                margin2 += width - maxWidth;
                width = maxWidth;
            }
        }
        offsetX += margin1;
        // The flow is narrowed by margins and insets here and widened by exactly the same amounts
        // before layout returns. Both calls must stay symmetric.
        flow.adjustMargins(margin1 + indentLeft, -margin2 - indentRight);

        int mTop    = style.borderTopWidth + style.paddingTop;
        int mBottom = style.borderBottomWidth + style.paddingBottom;
        int mMax = -1;

        // mMax gives the box height, -1 is unbounded
        if (style.height != Style.NO_VALUE_SENTINEL) {
            if ((style.extraFlags & 8) != 0) {
                if (availheight >= 0) {
                    mMax = (style.height * availheight) / 100;
                }
            } else {
                mMax = style.height;
            }
        }

        sizeLines = 0;

        if(marker != null){
           // The marker is laid out at its maximum width and placed fully to the left of the box.
           LayoutContext local = LayoutContext.obtain(0, marker.maxWidth);
           // do an absolute layout of the child
           marker.layout(marker.maxWidth, -1, local);
           local.release();
           marker.offsetX = -marker.width;
           marker.offsetY = 0;
        }
        if (isPureBlock) {
            // dispatch layout to contained boxes

            int w = width - indentLeft - indentRight;
            int spacing = 0;
            int count = 0;

            Box child = first;
            height = mTop;
            flow.advance(mTop);
            while (child != null) {
                count++;
                if (child.getBoxType() == 2) {
                    layoutChild(((FloatBox)child).getChild());
                } else {
                    // in the root box, child elements of the child's element
                    // may set the float flags of the child
                    if(this instanceof RootBox) {
                        DElement le = (DElement)child.getNode();
                        if(le != null && le.tagId == 81) {
                            NodeList cl = le.getChildNodes();
                            if(cl != null) {
                                for(int i=0; i<=cl.getLength(); i++) {
                                    DElement linkNode = null;
                                    try {
                                        linkNode = (DElement)cl.item(i);
                                    } catch(Exception e) {}
                                    if(linkNode != null &&
                                            linkNode.tagId == 14) {
                                        String rel = linkNode.getAttributeValue(23);
                                        if(rel != null) {
                                            // Matches only add float flags to the child's style
                                            // and never clear any.
                                            if(rel.equalsIgnoreCase("left"))
                                                child.style.floatClear |= 4;
                                            else if(rel.equalsIgnoreCase("right"))
                                                child.style.floatClear |= 8;
                                            else if(rel.equalsIgnoreCase("both") || rel.equalsIgnoreCase("all"))
                                                child.style.floatClear |= 4 | 8;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if ((child.style.floatClear & 4) != 0) {
                        // allocate space for the left floats at the current level
                        height += flow.clearLeft();
                    }
                    if ((child.style.floatClear & 8) != 0) {
                        // allocate space for the right floats at the current level
                        height += flow.clearRight();
                    }
                    // The gap before a child is the larger of the previous child's bottom margin and
                    // this child's top margin, so the two overlap instead of adding. A previous
                    // 10 and a current 6 give 10.
                    if (spacing < child.style.marginTop) {
                        spacing = child.style.marginTop;
                    }
                    height += spacing;
                    flow.advance(spacing);
                    child.offsetY = height;
                    child.offsetX = indentLeft;
                    // With mMax at -1 this passes a negative height, which the layout contract
                    // reads as unbounded.
                    child.layout(w, mMax - mTop - mBottom, flow);
                    if ((style.textAlign == 3) && child.width < w)
                        child.offsetX += w - child.width;
                    else if ((style.textAlign == 2 || (child instanceof TableBox && child.style.textAlign == 2) )&& child.width < w)
                        child.offsetX += (w - child.width) / 2;
                    // A negative top margin moves the child up and reduces the height it
                    // contributes by the same amount.
                    if (child.style.marginTop < 0 && child.style.marginTop != Style.NO_VALUE_SENTINEL) {
                        // shift the child by its negative margin
                        child.offsetY += child.style.marginTop;
                        height += child.height + child.style.marginTop;
                        flow.advance(child.style.marginTop);
                    } else {
                        height += child.height;
                    }
                    if (child.style.marginBottom >= 0) {
                        spacing = child.style.marginBottom;
                    } else {
                        spacing = 0;
                    }
                }

                child = child.next;

            }

            // The trailing spacing of the last child is added once after the loop.
            height += spacing;
            flow.advance(spacing);
        } else {
            // measure reads width and height, so both are set to content-box values for its
            // duration and restored afterwards.
            if (mMax < 0)
                height = 10; // the default height for horizontal items
            else
                height = mMax - mTop - mBottom;

            // note need to subtract insets
            width -= indentLeft + indentRight;
            // info fills in breaks, height and max
            measure();
            width += indentLeft + indentRight;
            // now populate line array
            height = mTop;
            flow.advance(mTop);
            // floats that begin the content are placed before the first line is broken
            for (Box c = first; c != null && c.getBoxType() == 2; c = c.next)
                layoutChild(((FloatBox) c).getChild());

            int count = breakCount;
            // The shared break buffer is replaced with a larger one when it cannot hold every
            // break.
            if(count >= flow.positions.length){
                flow.positions = new int[count + 10];
            }
            int positions[] = flow.positions;
            getBreaks(positions, 0);

            int start  = 0;
            int end    = 0;
            int idx    = 0;
            int p      = 0;

            end = 0;
            while (idx < count) {
                // look for breaks and hard breaks
                end = positions[idx];

                // Negative entries mark hard breaks and store the negated position.
                if (end < 0) {
                    end = -end;

                    // special case - hard break applies to empty line
                    if (end - start > flow.getAvailableWidth() + 1 && idx > 0) {
                        p = (positions[idx-1]);
                        if (p < 0)
                            p = -p;
                        if (start != p) {
                            idx--;
                            end = p;
                        }
                    }
                    addLine(start, end, true);
                    start = end;
                    idx++;
                } else if (end - start > flow.getAvailableWidth()) {
                    // case of big word wrap or
                    // big space wrap with valid end position.
                    int breakIdx = idx;
                    // An overflowing line backs up to the previous break when that break is past
                    // start.
                    if (breakIdx > 0) {
                        p = positions[breakIdx-1];
                        if (p < 0)
                            p = -p;
                        if (start != p) {
                            breakIdx--;
                            end = p;
                        }
                    }
                    // When not even one break fits and floats are present, an empty line with only
                    // a vertical advance is recorded. start is kept so the same text is retried
                    // lower down with more width.
                    if (breakIdx == idx && flow.hasFloats()) {
                        int advance = flow.moveBelowFloats(end - start);
                        lines[sizeLines + 0] = start;
                        lines[sizeLines + 1] = 0;
                        lines[sizeLines + 2] = advance;
                        height += advance;
                        sizeLines += 3;
                    } else {
                        // If no break fits and no floats are present, the over-wide word gets a
                        // line of its own.
                        addLine(start, end, false);
                        start = end;
                        idx = breakIdx + 1;
                    }
                } else {
                    idx++;
                }
            }

            // if count 0 handle below
            if (count > 0 )  {
                end = positions[count - 1];

                if (end < 0 && -end-start > 0) {
                    if (end < 0) end = -end;
                    addLine(start, end, true);
                    start = end;
                }
                else if (super.inlineWidth - start > flow.getAvailableWidth() && end - start > 0) {
                    addLine(start, end, false);
                    start = end;
                }
            }

            // Any leftover text becomes the last line. With no breaks at all, exactly one line is
            // added, even for empty text.
            if (super.inlineWidth > start || count == 0)
                addLine(start, super.inlineWidth, false);

            // End sentinel, read as the stop of the last line.
            lines[sizeLines + 0] = (super.inlineWidth);

            // The array is halved when less than half is used, but never below the initial 24. The
            // copy includes the sentinel slot.
            if (sizeLines + 4 < lines.length / 2 && lines.length > 24) {
                int newlines[] = new int[lines.length / 2];
                System.arraycopy(lines, 0, newlines, 0, sizeLines + 1);
                lines = newlines;
            }
        }
        height += mBottom;
        flow.advance(mBottom);
        if (mMax >= 0) {
            // A box shorter than mMax is padded to it. The root box keeps its unpadded height in
            // savedHeight.
            if (mMax > height) {
                flow.advance(mMax - height);
                if(this instanceof RootBox)
                    savedHeight = height;
                height = mMax;
            }
        }

        flow.adjustMargins(-margin1 - indentLeft, margin2 + indentRight);
        // Cleared so that layoutChild outside layout does not add floats to a released context.
        flow = null;
    }

    //====================================================================
    // view support
    //====================================================================

    // compute the minimum and maximum widths of the box
    void computeWidths() {
        // A positive minWidth means the widths are already computed. Setting it to 1 up front
        // also stops repeated work if this box is reached again during the pass.
        if (minWidth > 0) {
            return;
        }

        if(marker != null)
            marker.computeWidths();
        maxWidth = 1;
        minWidth = 1;

        int indentLeft  = (style.borderLeftWidth + style.paddingLeft);
        int indentRight = (style.borderRightWidth + style.paddingRight);


        int min = 0;
        int w2 = 0; // horizontal margins
        // A fixed width raises the minimum. A percentage width is ignored here.
        if (style.width != Style.NO_VALUE_SENTINEL && (style.extraFlags & 0x100000) == 0) {
            min = (style.width);
        }

        if (isPureBlock) {
            // each inline box just calculates its own width
            for (Box child = first; child != null; child = child.next) {
                Box measured = child;

                if (child.getBoxType() == 2) {
                    measured = ((FloatBox)child).getChild();
                }
                measured.computeWidths();

                // Only fixed margins count toward a child's widths, since percentage margins
                // depend on the final width.
                w2 = 0;
                if (measured.style.marginLeft != Style.NO_VALUE_SENTINEL && (measured.style.extraFlags & 0x80) == 0) {
                    w2 += (measured.style.marginLeft);
                }
                if (measured.style.marginRight != Style.NO_VALUE_SENTINEL && (measured.style.extraFlags & 0x100) == 0) {
                    w2 += (measured.style.marginRight);
                }
                if (measured.minWidth + w2 > minWidth)
                    minWidth = measured.minWidth + w2;
                if (measured.maxWidth + w2 > maxWidth)
                    maxWidth = measured.maxWidth + w2;
            }

            if (min > 0) {
                // For the root box, the width raises only the maximum width.
                if (this instanceof RootBox) {
                    // leave maximum larger than minimum
                    maxWidth = (min >= minWidth ? min : minWidth);
                } else if (min >= minWidth) {
                    minWidth = min;
                    if (min > maxWidth) {
                        maxWidth = min;
                    }
                } else {
                    // the content is wider than the minimum width
                    style.width = minWidth;
                }
            }
            if (minWidth > maxWidth)
                maxWidth = minWidth;

            minWidth += indentLeft + indentRight;
            maxWidth += indentLeft + indentRight;
            return;
        }
        // measure (preflow) of the contents to populate breaks  - compute both extents
        // and breaks.
        measure();

        int count = breakCount;
        if(count >= cssLayout.breakBuffer.length){
            cssLayout.breakBuffer = new int[count + 10];
        }
        int positions[] = cssLayout.breakBuffer;
        getBreaks(positions, 0);

        // With no breaks, the whole text is one unbreakable run, so the minimum and maximum both
        // equal its extent.
        if (count <= 0) {
            if (super.inlineWidth > minWidth)
                minWidth = (maxWidth = super.inlineWidth);
        } else {
            int last = 0;

            for (int i = 0; i < count; i++) {
                if (positions[i] < 0) {
                    int dx = (-positions[i]) - last;
                    DElement r =(DElement) getNode();
                    if ( r != null && (r.tagId == 81 || r.tagId == 64) && dx > maxWidth) {
                        maxWidth = dx;
                    }

                    last  =  -positions[i];
                }
            }

            if ((super.inlineWidth) - last > maxWidth)
                maxWidth = (super.inlineWidth) - last;

            // The minimum is the widest run between consecutive breaks, counting the run before
            // the first break and after the last. Breaks 30, 80 (hard) and 120 with text end 150
            // give runs 30, 50, 40 and 30, so the minimum is 50.
            int start = positions[0];
            if (start < 0) start = -start;
            minWidth = start;

            for (int i = 1; i < count; i++) {
                int end = positions[i];
                if (end < 0) end = -end;

                if ((end - start) > minWidth)
                    minWidth = end - start;
                start = end;
            }
            if ((super.inlineWidth) - start > minWidth)
                minWidth = (super.inlineWidth) - start;
            int epsilon = 1;
            // A box whose maximum is not the full text extent has one unit taken off its minimum.
            if ((maxWidth) != (super.inlineWidth))
                minWidth -= epsilon;
        }

        // include the minimum widths of floats in the subtree
        Box saved = null;
        Box child = first;

        // Depth-first walk of the subtree so that no float's content is narrower than the box
        // minimum.
        while (child != null) {
            if (child.getBoxType() == 2) {
                saved = ((FloatBox)child).getChild();
                saved.computeWidths();
                if (saved.minWidth > minWidth)
                    minWidth = saved.minWidth;
            }

            if (child instanceof ContainerBox && ((ContainerBox)child).first != null) {
                child = ((ContainerBox)child).first;
            } else if (child.next != null) {
                child = child.next;
            } else {
                Box parent = child.parentBox;
                if (parent == this)
                    break;

                child = parent.next;
            }
        }

        if (min > 0) {
            if (this instanceof RootBox) {
                // leave maximum larger than minimum
                maxWidth = (min >= minWidth ? min : minWidth);
            } else if (min >= minWidth) {
                minWidth = min;
                if (min > maxWidth) {
                    maxWidth = min;
                }
            } else {
                // the content is wider than the minimum width, drop it
                style.width = Style.NO_VALUE_SENTINEL;
            }
        }
        if (minWidth > maxWidth)
            maxWidth = minWidth;

        minWidth += indentLeft + indentRight;
        maxWidth += indentLeft + indentRight;
    }


    //====================================================================
    // tree manipulation
    //====================================================================

    Box addChild(Box child) {
        // A child of the type this class reports turns this box into a pure block. Inline children
        // already present move into one anonymous wrapper added as the first child.
        if (child.getBoxType() == 1) {
            if (isPureBlock == false) {
                if(first != null) {
                    // create an anonymous block
                    Style wrapperStyle = new Style(style);
                    wrapperStyle.display = 41;
                    ContainerBox wrapper = new InlineBox(element,wrapperStyle,cssLayout, (byte) 0);
                    wrapper.first = first;
                    wrapper.last = last;
                    // move the existing children into the anonymous block
                    Box livePtr = first;
                    while (livePtr != null) {
                        livePtr.setParentBox(wrapper);
                        livePtr = livePtr.next;
                    }
                    first = last = null;
                    super.addChild(wrapper);
                }
                isPureBlock = true;
            }
        } else if ( child.getBoxType() != 2)  {
            // we ignore just space
            if (isPureBlock && anonymousBlock == null || first == null) {
                DNode r = child.getNode();
                if (r != null && r.getNameId() == 92) {
                    DTextNode t = (DTextNode)r;
                    if (t.chars.length == 1 && t.chars[0] == ' ') {
                        return this;
                    }
                }
            }

            if (isPureBlock) {
                // wrap the inline into an anonymous block

                if (anonymousBlock == null) {
                    Style wrapperStyle = new Style(style);
                    wrapperStyle.display = 41;
                    anonymousBlock = new InlineBox(element,wrapperStyle, cssLayout, (byte) 0);
                    super.addChild(anonymousBlock);
                }
                // Consecutive inline children share one anonymous block until a block or float
                // child arrives.
                anonymousBlock.addChild(child);
                // do not set anonymousBlock to null, continue appending children to it
                return this;
            }
        }

        // Any block or float child closes the current anonymous block, so the next inline child
        // starts a new one.
        anonymousBlock = null;
        super.addChild(child);

        return this;
    }

    // return box type
    int getBoxType() {
        return 1;
    }

    void detach() {
        marker = null;
        super.detach();
    }

    InlineBox(DElement element, Style style, CSSLayout layout, byte variant) {
        super(element, style, layout, variant);
        isPureBlock  = false;
        anonymousBlock = null;
        // Room for eight lines of three ints each. Layout never shrinks the array below this size.
        lines = new int[24];
        sizeLines = 0;
    }
}
