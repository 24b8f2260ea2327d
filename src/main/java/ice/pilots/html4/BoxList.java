package ice.pilots.html4;

/**
 * A list of boxes linked through Box.next, for boxes taken out of the flow (absolutely
 * positioned and fixed boxes), which are in no child list of their parent.
 */
class BoxList {
    Box first;
    Box last;

    void add(Box b) {
        // The old link is cut first, so the tail never points back into a list the box was in
        // before.
        b.next = null;
        if (first == null)
            first = b;
        else
            last.next = b;
        last = b;
    }

    void clear() {
        first = null;
        last = null;
    }
}
