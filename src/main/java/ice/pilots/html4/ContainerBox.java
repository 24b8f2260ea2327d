/*
 * Keeps child boxes in a singly linked list (first through next to last) laid out left to right
 * after a leading inset. It maps horizontal slices of its width onto those children for painting,
 * packed height extents, break positions and mouse events. Those queries rely on the inlineWidth
 * and breakCount values that measure() sets. The inset is margin, border and padding for box type
 * 0 and textIndent otherwise, recomputed the same way in each method. Adding an inline child to a
 * non-inline container replaces the container with an InlineBox and rebuilds the parent's list.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

class ContainerBox extends Box {

    /**
     * Tail of the child list, so addChild appends without walking it; null together with first
     * when the list is empty.
     */
    protected Box last;

    /**
     * Head of the child list; every layout, paint and event walk starts here and follows next.
     */
    protected Box first;

    protected DElement element;

    /**
     * Paints the children covering the slice [start, start+length): it skips whole children left
     * of start, paints the first covered one from its inner offset ds, then paints later ones from
     * 0 until length runs out. Example: inset 5, children 30 and 40 wide, start 20, length 30
     * gives the first child ds 15 and width 15, and the second width 15.
     */
    protected void paintSegment(Graphics g, int start, int length, int descent, int ascent) {
	int dx = 0;
	int right = 0;
	// In an inline box (type 0) the left inset is margin, border and padding, the right inset is
	// added only on the last segment. Otherwise only textIndent offsets the children.
	if (getBoxType() == 0) {
	    dx += style.marginLeft + style.borderLeftWidth + style.paddingLeft;
	    right += style.marginRight + style.borderRightWidth + style.paddingRight;
	    // Nothing to paint when the whole slice lies inside the left inset.
	    if (start + length <= dx) {
		return;
	    }
	} else {
	    dx += style.textIndent;
	    if ( start + length <= dx ) {
		return;
	    }
	}
	// inlineWidth is this box's total width, so start + length equal to it means this segment ends
	// the box and the right inset is trimmed.
	if (start + length == inlineWidth) {
	    length -= right;
	}
	// On the first segment the left inset is not child content, so it comes off the length the
	// children may fill.
	if (start == 0) {
	    length -= dx;
	}
	int x = dx;
	Box b = first;
	while ((b != null) && (x + b.inlineWidth <= start)) {
	    x += b.inlineWidth;
	    b = b.next;
	}
	if (b == null) {
	    return;
	}
	int ds = start - x;
	// A start inside the left inset gives a negative ds, clamped to 0 so the first child paints
	// from its beginning.
	if (ds < 0) {
	    ds = 0;
	}
	int width = b.inlineWidth - ds;
	if (width > length) {
	    width = length;
	}
	// Graphics and the outline painter are shifted together and undone in the same order so children
	// paint in their own coordinates.
	g.translate(x, 0);
        outlinePainter.translate(x, 0);
	b.paintContent(g, ds, width, descent, ascent);
	g.translate(-x, 0);
        outlinePainter.translate(-x, 0);
	// dx is reused from here as the x of the next child.
	dx = x + b.inlineWidth;
        b = b.next;
	length -= width;
	while ((length > 0) && (b != null)) {
	    width = b.inlineWidth;
	    if (width > length) {
		width = length;
	    }
	    g.translate(dx, 0);
            outlinePainter.translate(dx, 0);
	    b.paintContent(g, 0, width, descent, ascent);
	    g.translate(-dx, 0);
            outlinePainter.translate(-dx, 0);
	    b = b.next;
	    dx += width;
	    length -= width;
	}
    }


    /**
     * Paints this box's own background and borders for the slice, then its children through
     * paintSegment; nothing at all is painted when bit 0 of styleBits is clear.
     */
    void paintContent(Graphics g, int start, int length, int descent, int ascent) {
	int rightShadow = 0;
	int bottomShadow = 0;

        int fieldBit = style.styleBits & 1;
        if (fieldBit == 0) {
            return;
        }

	if (style.position == 125) {
	    if (style.left != Style.NO_VALUE_SENTINEL) {
		rightShadow = style.left;
	    }
	    if (style.right != Style.NO_VALUE_SENTINEL) {
		bottomShadow = style.top;
	    }
	    if (rightShadow == 0 && style.right != Style.NO_VALUE_SENTINEL) {
		rightShadow = -style.right;
	    }
	    if (bottomShadow == 0 && style.bottom != Style.NO_VALUE_SENTINEL) {
		bottomShadow = -style.bottom;
	    }
	}	
	Rectangle clip = g.getClipBounds();
        int x = start;
        int length2 = length;
        // The left margin is excluded only on the first segment and the right margin only on the
        // segment reaching inlineWidth, so a box split over lines keeps margins at its two outer
        // ends. Example: marginLeft 4, start 0, length 50 gives x 4 and length2 46.
        if (start == 0) {
            x = style.marginLeft;
            length2 -= x;
        }
        if (start + length == inlineWidth) {
            length2 -= style.marginRight;
        }
        // Borders begin above the content by top padding and border; y2 spans content plus both
        // paddings and borders.
        int y1 = -style.paddingTop - style.borderTopWidth;
        int y2 = -y1 + ascent + descent + style.paddingBottom + style.borderBottomWidth;
        paintBackground(g, clip, x, 0, length2, ascent + descent, 0);
	// Top and bottom borders show on every segment, the left only where start is 0 and the right
	// only on the segment ending at inlineWidth; style 8 suppresses a border as a zero width does.
	paintBorders(g, clip, x, y1, length2, y2, 
	    style.borderTopWidth > 0 && style.borderTopStyle != 8,
            style.borderBottomWidth > 0 && style.borderBottomStyle != 8,
            style.borderLeftWidth > 0 && style.borderLeftStyle != 8 && start == 0,
            style.borderRightWidth > 0 && style.borderRightStyle != 8 && start+length == inlineWidth);
	paintSegment(g, start, length, descent, ascent);
    }


    /**
     * Returns the slice's vertical extent packed as (upper << 16) + lower, built from the packed
     * extents the covered children return; the verticalAlign 16 and 17 rules apply only to box
     * type 0.
     */
    int getExtent(int start, int length) {
	boolean block = false;
	int dx = 0;
	if (getBoxType() == 0) {
	    block = true;
	    dx += style.marginLeft + style.borderLeftWidth + style.paddingLeft;
	    if (start + length <= dx) {
		return 0;
            }
	} else {
	    dx += style.textIndent;
	    if (start + length <= dx) {
		return 0;
            }
	}
	int min = 0;
	int max = 0;
	int avg = 0;
	int half = 0;
	int x = dx;
	Box b = first;
	while ((b != null) && (x + b.inlineWidth <= start)) {
	    // A zero-width child exactly at start is kept rather than skipped, so it still contributes
	    // its extent.
	    if ((x == start) && (b.inlineWidth == 0)) {
		break;
	    }
	    x += b.inlineWidth;
	    b = b.next;
	}
	if (b == null) {
	    return 0;
	}
	int ds = start - x;
	int width = b.inlineWidth - ds;
	if (width > length) {
	    width = length;
	}
	// With verticalAlign 16 the summed extent is the largest mx+mi over the covered children, and avg
	// is set to that same maximum.
	if (block && (style.verticalAlign == 16)) {
	    int ext = b.getExtent(ds, width);
	    int mx = ext >> 16;
	    int mi = ext & 0xFFFF;
	    max = mx + mi;
	    x = dx + b.inlineWidth;
            b = b.next;
	    length -= width;
	    while ((length > 0) && (b != null)) {
		width = b.inlineWidth;
		if (width > length) {
		    width = length;
		}
		ext = b.getExtent(0, width);
		mx = ext >> 16;
		mi = ext & 0xFFFF;
		if (mi + mx > max) {
		    max = mi + mx;
		}
		b = b.next;
		x += width;
		length -= width;
	    }
	    avg = max;
	} else if (block && (style.verticalAlign == 17)) {
	    int ext = b.getExtent(ds, width);
	    half = ext >> 16;
	    avg  = ext & 0xFFFF;
	    max  = half + avg;
	    x = dx + b.inlineWidth;
            b = b.next;
	    length -= width;
	    while ((length > 0) && (b != null)) {
		width = b.inlineWidth;
		if (width > length) {
		    width = length;
		}
		ext  = b.getExtent(0, width);
		int mx   = ext >> 16;
		int mi   = ext & 0xFFFF;
		if (mi + mx > max) {
		    max = mi + mx;
		}
		b = b.next;
		x += width;
		length -= width;
	    }
	    avg = max - half;
	} else {
	    // Otherwise each part is the separate maximum over the covered children: (3, 12) and (5,
	    // 10) give (5, 12).
	    int ext = b.getExtent(ds, width);
	    half = ext >> 16;
	    avg  = ext & 0xFFFF;

	    x = dx + b.inlineWidth;
            b = b.next;
	    length -= width;
	    while ((length > 0) && (b != null)) {
		width = b.inlineWidth;
		if (width > length) {
		    width = length;
		}
		ext = b.getExtent(0, width);
		int mx   = ext >> 16;
		int mi   = ext & 0xFFFF;

		if (mi > avg) {
		    avg = mi;
                }
		if (mx > half) {
		    half = mx;
                }
		b = b.next;
		x += width;
		length -= width;
	    }
	}
	return (half << 16) + avg;
    }



    /**
     * Collects the children's break positions into breaks from pos on, shifting each by the
     * child's left offset. The count returned is breakCount as last set by measure(), not a tally
     * of entries written here, so measure() must have run since the children changed.
     */
    int getBreaks(int[] breaks, int pos) {
	int dx = 0;
	if (getBoxType() == 0) {
	    dx += style.marginLeft + style.borderLeftWidth + style.paddingLeft;
	} else {
	    dx += style.textIndent;
        }
	int x = dx;
	Box b = first;
	while (b != null) {
	    int n = b.getBreaks(breaks, pos);
	    for (int i = 0; i < n; i++) {
		// Child breaks use the sign as a flag, so the offset is added to the magnitude: 5 with x
		// 20 becomes 25, and -5 becomes -25.
		if (breaks[pos+i] >= 0)
		    breaks[pos+i] += x;
		else
		    breaks[pos+i] -= x;
	    }
	    x += b.inlineWidth;
	    pos += n;
	    b = b.next;
	}
        return breakCount;
    }


    /**
     * Lays out children left to right, storing each child's offset and setting inlineWidth to the
     * full width including both insets; returns the summed break counts of the children.
     */
    int measure() {
	int dx = 0;
	int right = 0;
	if (getBoxType() == 0) {
	    dx += style.marginLeft + style.borderLeftWidth + style.paddingLeft;
	    right += style.marginRight + style.borderRightWidth + style.paddingRight;
	} else {
	    dx += style.textIndent;
        }
	inlineWidth = dx;
        breakCount = 0;
        
        for (Box b = first; b != null; b = b.next) {
            breakCount += b.measure();
	    b.offsetX = inlineWidth;
	    inlineWidth += b.inlineWidth;
	}
	inlineWidth += right;
        return breakCount;
    }


    /**
     * Resolves the style for the pseudo state and, when one exists, installs it here and on every
     * nested ContainerBox, ignoring their results. A null resolution leaves this box and its
     * children unchanged and returns false, so callers skip the repaint.
     */
    protected final boolean applyStyle(int pseudo) {
	Style newStyle = cssLayout.resolveStyle(this, pseudo);
	if (newStyle == null) {
	    return false;
        }
	style = newStyle;
	for (Box b = first; b != null; b = b.next) {
	    if (b instanceof ContainerBox) {
		ContainerBox cb = (ContainerBox)b;
		cb.applyStyle(pseudo);
            }
	}
	return true;
    }

    /**
     * With positive flags the style follows the event: pseudo state 1 on mouse-over, 2 on
     * mouse-down, 1 or else 0 on mouse-up, 4 on focus, 0 on mouse-out or blur, repainting only
     * when a style resolved. Every box also sets its cursor on mouse-over and resets it on
     * mouse-out when style.cursor is non-negative.
     */
    void dispatchUiEvent(DOMUIEvent evt, int absX, int absY, boolean forceLink) {
	super.dispatchUiEvent(evt, absX, absY, forceLink);
	if (flags > 0) {
	    if (evt.typeId == DOMEvent.MOUSEOVER) {
		if (applyStyle(1)) {
		  reqRepaint();
                }
	    } else if (evt.typeId == DOMEvent.MOUSEDOWN) {
		if (applyStyle(2)) {
		  reqRepaint();
                }
	    } else if (evt.typeId == DOMEvent.MOUSEUP) {
		if (applyStyle(1)) {
		  reqRepaint();
		} else if (applyStyle(0)) {
		  reqRepaint();
                }
	    } else if (evt.typeId == DOMEvent.FOCUS) {
		if (applyStyle(4)) {
		  reqRepaint(); 
                }
	    } else if (evt.typeId == DOMEvent.MOUSEOUT || evt.typeId == DOMEvent.BLUR) {
		// The cursor reset runs before the style switch, so it tests the cursor of the style still
		// active.
		if (style.cursor >= 0) {
		  cssLayout.pilot.setCursor(0);
                }
		if (applyStyle(0)) {
		  reqRepaint();
                }
	    }

	}
	if (evt.typeId == DOMEvent.MOUSEOVER) {
	  if (style.cursor >= 0) {
	    cssLayout.pilot.setCursor(style.cursor);
          }
	} else if (evt.typeId == DOMEvent.MOUSEOUT) {
	  if (style.cursor >= 0) {
	    cssLayout.pilot.setCursor(0);
          }
	}
    }


    /**
     * Finds the child whose span holds mx and forwards the event in that child's coordinates, then
     * dispatches on this box with absolute coordinates; forceLink is true when no child was hit.
     */
    void propagateEvent(DOMUIEvent evt, int mx, int my, int absX, int absY) {
	int dx = 0;
	if (getBoxType() == 0) {
	    dx += style.marginLeft + style.borderLeftWidth + style.paddingLeft;
	} else {
	    dx += style.textIndent;
        }
	Box current = null;
	int x = dx;
	for (Box b = first; b != null; b = b.next) {
	    if ((mx >= x) && (mx < x + b.inlineWidth)) {
		current = b;
		break;
	    }
	    x += b.inlineWidth;
	}
	// For a mouse move the child under the pointer at mx is compared with the child under mx +
	// absX; when they differ, the first gets mouse-out and the second mouse-over.
	if (evt.typeId == DOMEvent.MOUSEMOVE) { 
	    Box next = null;
	    int nextX = dx;
	    for (Box b = first; b != null; b = b.next) {
		if ((mx + absX >= nextX)
			&& (mx + absX < nextX + b.inlineWidth)) {
		    next = b;
		    break;
		}
		nextX += b.inlineWidth;
	    }
	    if ((current != null) && (current == next)) {
		current.propagateEvent(evt, mx - x, my, absX, absY);
	    } else {
		if (current != null) {
		    current.fireMouseOut(mx - x, my, evt);
                }
		if (next != null) {
		    next.fireMouseOver(mx - nextX + absX, my + absY, evt);
                }
	    }
	} else if (current != null) {
	    current.propagateEvent(evt, mx - x, my, absX, absY);
        }
	dispatchUiEvent(evt, mx + absX, my + absY, current == null);
    }


    /**
     * Walks up the parent chain adding each level's inset (plus offsetX for type 0) until a box of
     * type 1, which is cast to InlineBox and asked to place r for this width. A zero width there
     * empties r and defers to that InlineBox's computeBounds; otherwise r is shifted by its
     * parent's absolute position unless position is 126 or 6. The topmost box is never added.
     */
    void computeBounds(Rectangle r) {
        Box box = null;
        int x = 0;
	for (box = this; box.parentBox != null; box = box.parentBox) {
	    if (box.getBoxType() == 0) {
		x += box.style.marginLeft + box.style.borderLeftWidth + box.style.paddingLeft + box.offsetX;
	    } else {
		x += box.style.textIndent;
	    }
	    if (box.getBoxType() == 1) { //inline box
		InlineBox inlineBox = (InlineBox)box;
		inlineBox.locateRect(r, x, inlineWidth);
		if (r.width == 0) {
		    r.height = 0;
                    r.width = 0;
		    r.y = 0;
		    r.x = 0;
		    inlineBox.computeBounds(r);
		} else {
		    if (box.style.position == 126 || box.style.position == 6) {
			break;
                    }
		    Point point = new Point();
		    Box parentBox = box.parentBox;
		    if (parentBox != null) {
			parentBox.findAbsolutePosition(point);
                    }
		    r.x += point.x;
		    r.y += point.y;
		}
		break;
	    }
	}
    }

    /**
     * Adds this box's own left inset before the base class adds the rest, matching the offset
     * paintSegment gives children.
     */
    void findAbsolutePosition(Point p) {
	if (getBoxType() == 0) {
	    p.x += style.marginLeft + style.borderLeftWidth + style.paddingLeft;
	} else {
	    p.x += style.textIndent;
        }
	super.findAbsolutePosition(p);
    }


    /**
     * Appends box and returns this, except when an InlineBox is added to a non-inline container:
     * then an InlineBox copy holding this container's children plus box takes its place in the
     * parent's list and is returned, so later children go to it. That path requires parentBox to
     * be a ContainerBox.
     */
    Box addChild(Box box) {
	if ((box instanceof InlineBox) && !(this instanceof InlineBox)) {
	    ContainerBox parent = (ContainerBox)parentBox;
	    Box child = parent.first;
	    InlineBox anonymous = convertToInline(this);
	    anonymous.addChild(box);
	    Vector v = new Vector();
	    // Copying the parent's children into v swaps this for anonymous and redirects a link into
	    // this; anonymous carries this.next, so the walk continues past it.
	    while (child != null) {
		if (child == this) {
		    child = anonymous;
                } else if (child.next == this) {
		    child.next = anonymous;
                }
		v.addElement(child);
		child = child.next;
	    }
	    // The parent list is emptied and rebuilt through addChild so first, last and each parent
	    // link are set again in order.
	    parent.first = null;
	    parent.last = null;
	    for (int i = 0; i < v.size(); i++) {
		parent.addChild((Box)v.elementAt(i));
            }
	    return anonymous;
	} else {
	    // box.next takes the old tail's successor, null for an empty list, so the new box ends the
	    // list.
	    if (first == null) {
		box.next = last;
		last = box;
		first = box;
	    } else {
		box.next = last.next;
		last.next = box;
		last = box;
	    }
	    box.setParentBox(this);
	    return this;
	}
    }


    // Replaces the box with an inline box that takes over its children
    protected InlineBox convertToInline(ContainerBox box) {
	box.style.display = 41;
	InlineBox newBox = new InlineBox(box.element, box.style, box.cssLayout, box.flags);
	newBox.parentBox = box.parentBox;
	newBox.first = box.first;
	newBox.last = box.last;
	newBox.next = box.next;
	// Each child is pointed at the new box so no parent link refers to the replaced one.
	Box b = newBox.first;
	while (b != null) {
	    b.setParentBox(newBox);
	    b = b.next;
	}
	return newBox;
    }


    Box getChildBox() {
	return first;
    }

    /**
     * Type 0 selects the margin-border-padding inset throughout; computeBounds casts any box
     * reporting 1 to InlineBox.
     */
    int getBoxType() {
	return 0;
    }

    DNode getNode() {
	return element;
    }

    /**
     * The successor is read before b.detach(), so the walk does not depend on what detach leaves
     * in b.next.
     */
    void detach() {
	for (Box b = first, n; b != null; b = n) {
	    n = b.next;
	    b.detach();
	}
	last = null;
	first = null;
	super.detach();
	element = null;
    }

    /**
     * A positive flags value enables the pseudo-state style switching in dispatchUiEvent.
     */
    ContainerBox(DElement par_element, Style style, CSSLayout cssLayout, byte flags) {
	super(style, cssLayout);
	this.flags = flags;
	element = par_element;
	last = null;
	first = null;
    }

}
// vim: set ts=4:
