package ice.pilots.html4;

import java.util.Vector;

/**
 * The state of one flow while it is laid out: the current y, the left and right edges of the
 * content (narrowed and widened again by each box through adjustMargins) and the floats placed
 * so far. Line positions are given relative to the current left edge, so getLeft() is only the
 * part a left float takes away. Contexts are pooled; obtain and release them in pairs.
 */
class LayoutContext {

    /**
     * Shared by every thread that lays out; all access synchronizes on the vector itself.
     */
    private static Vector pool = new Vector();

    /** Break scratch buffer of the flow; InlineBox replaces it when it is too small. */
    int[] positions = new int[64];

    private int y;
    private int left;
    private int right;

    /** Placed floats: the content box and its occupied rectangle in flow coordinates. */
    private Vector floats = new Vector();

    /** The flow root that keeps and paints the floats, with its origin in flow coordinates. */
    RootBox owner;
    int ownerX;
    int ownerY;

    static LayoutContext obtain(int left, int width) {
        LayoutContext lc = null;
        synchronized (pool) {
            if (!pool.isEmpty()) {
                lc = (LayoutContext) pool.lastElement();
                pool.removeElementAt(pool.size() - 1);
            }
        }
        if (lc == null)
            lc = new LayoutContext();
        // A pooled context comes back with no floats and no owner because release cleared them,
        // and with its positions buffer as it was left.
        lc.left = left;
        lc.right = left + width;
        lc.y = 0;
        return lc;
    }

    void release() {
        // Floats and owner must be dropped before pooling, or the next flow would start with these
        // floats.
        floats.removeAllElements();
        owner = null;
        ownerX = ownerY = 0;
        synchronized (pool) {
            pool.addElement(this);
        }
    }

    static void clearStatics() {
        synchronized (pool) {
            pool.removeAllElements();
        }
    }

    int getY() {
        return y;
    }

    /** The left edge the floats leave at the current y, relative to the content's left edge. */
    int getLeft() {
        int l = leftFloatEdge(y);
        // Example: content left 10 and left float edge 40 give 30; with no left float the edge is
        // Integer.MIN_VALUE, which gives 0.
        return l > left ? l - left : 0;
    }

    int getAvailableWidth() {
        int l = leftFloatEdge(y);
        int r = rightFloatEdge(y);
        // Clamps the float edges to the content edges. The result can be negative if floats leave
        // less than nothing.
        if (l < left) l = left;
        if (r > right) r = right;
        return r - l;
    }

    void advance(int dy) {
        y += dy;
    }

    void adjustMargins(int dLeft, int dRight) {
        left += dLeft;
        right += dRight;
    }

    /** True when a float still reaches below the current y. */
    boolean hasFloats() {
        for (int i = 0; i < floats.size(); i++) {
            int[] r = rect(i);
            // A rect is {x, y, width, height, side}, with side 1 for left and 2 for right.
            if (r[1] + r[3] > y)
                return true;
        }
        return false;
    }

    int clearLeft() {
        return clear(1);
    }

    int clearRight() {
        return clear(2);
    }

    private int clear(int side) {
        // Moves y to the lowest bottom of the floats on that side and returns the advance, which
        // is 0 when none reaches below y.
        int bottom = y;
        for (int i = 0; i < floats.size(); i++) {
            int[] r = rect(i);
            if (r[4] == side && r[1] + r[3] > bottom)
                bottom = r[1] + r[3];
        }
        int dy = bottom - y;
        y = bottom;
        return dy;
    }

    /**
     * Moves y down past float bottoms until a line of the given width fits or no float is left;
     * returns the advance.
     */
    int moveBelowFloats(int neededWidth) {
        int start = y;
        // Ends because each step raises y to a strictly lower float bottom. When no float ends
        // below y, y stays there even if the line is still too narrow.
        while (getAvailableWidth() < neededWidth) {
            int next = nextFloatBottom(y);
            if (next == Integer.MAX_VALUE)
                break;
            y = next;
        }
        return y - start;
    }

    /** The nearest bottom of a float below fy, Integer.MAX_VALUE when none ends below it. */
    private int nextFloatBottom(int fy) {
        int next = Integer.MAX_VALUE;
        for (int i = 0; i < floats.size(); i++) {
            int[] r = rect(i);
            int b = r[1] + r[3];
            if (b > fy && b < next)
                next = b;
        }
        return next;
    }

    /**
     * Places a laid-out float content box at the current y on the side its style names
     * (floatClear 1 left, 2 right) and narrows the lines beside it. The box offsets become
     * relative to the flow root that owns the context.
     */
    void addFloat(Box box) {
        // A box added twice keeps its first place. Its offsets get the same shift again.
        for (int i = 0; i < floats.size(); i++) {
            if (((Object[]) floats.elementAt(i))[0] == box) {
                // placed already in this flow: keep the place
                int[] r = rect(i);
                box.offsetX += r[0] - ownerX;
                box.offsetY += r[1] - ownerY;
                return;
            }
        }
        Style s = box.style;
        // The box's current offsets are the space before it, so they count in the width and height
        // it occupies.
        int mLeft = box.offsetX;
        int mRight = 0;
        // The right margin counts only when it is set, positive and flag 0x100 is clear.
        if (s.marginRight != Style.NO_VALUE_SENTINEL && (s.extraFlags & 0x100) == 0 && s.marginRight > 0)
            mRight = s.marginRight;
        int w = mLeft + box.width + mRight;
        int h = box.offsetY + box.height;
        if (s.marginBottom > 0)
            h += s.marginBottom;
        // Only bit 2 without bit 1 floats right; both bits or neither float left.
        int side = (s.floatClear & 2) != 0 && (s.floatClear & 1) == 0 ? 2 : 1;
        int fy = y;
        int x;
        for (;;) {
            int l = leftFloatEdge(fy);
            int r = rightFloatEdge(fy);
            if (l < left) l = left;
            if (r > right) r = right;
            // Example for a right float: free right edge 500 and w 120 give x 380.
            x = side == 1 ? l : r - w;
            if (r - l >= w)
                break;
            // Too narrow here, so try again at the next float bottom. With none left, the float is
            // placed at fy even though it overflows.
            int next = nextFloatBottom(fy);
            if (next == Integer.MAX_VALUE)
                break;
            fy = next;
        }
        floats.addElement(new Object[] {box, new int[] {x, fy, w, h, side}});
        // Converts from flow coordinates to the owner's: x 50 with ownerX 20 shifts the box by 30.
        box.offsetX += x - ownerX;
        box.offsetY += fy - ownerY;
        // Without an owner the float still narrows lines, but no root keeps it.
        if (owner != null)
            owner.addFloat(box);
    }

    private int[] rect(int i) {
        return (int[]) ((Object[]) floats.elementAt(i))[1];
    }

    private int leftFloatEdge(int atY) {
        // A float covers y from its top up to, but not including, top plus height.
        int edge = Integer.MIN_VALUE;
        for (int i = 0; i < floats.size(); i++) {
            int[] r = rect(i);
            if (r[4] == 1 && r[1] <= atY && r[1] + r[3] > atY && r[0] + r[2] > edge)
                edge = r[0] + r[2];
        }
        return edge;
    }

    private int rightFloatEdge(int atY) {
        int edge = Integer.MAX_VALUE;
        for (int i = 0; i < floats.size(); i++) {
            int[] r = rect(i);
            if (r[4] == 2 && r[1] <= atY && r[1] + r[3] > atY && r[0] < edge)
                edge = r[0];
        }
        return edge;
    }
}
