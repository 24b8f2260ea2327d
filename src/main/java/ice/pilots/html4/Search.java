package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Finds text in the shown page: the text of the laid-out text runs in document order, a run
 * joined to the next one when both flow in the same block, case ignored and no-break spaces
 * taken as spaces. Each find selects the
 * match, scrolls it into view and goes on after it the next time; past the last match it starts
 * again at the top.
 */
public class Search {

    private DDocument document;
    private CSSLayout layout;

    /** Where the next find starts: the run of the last match's end and the offset in it. */
    private DTextNode lastNode;
    private int lastOffset;
    private int version = -1;

    public Search(DDocument doc, CSSLayout layout) {
        this.document = doc;
        this.layout = layout;
    }

    /**
     * Finds the text after the last match and selects it; false (with the selection cleared)
     * when the page does not hold it.
     */
    public boolean find(String text) {
        if (text == null || text.length() == 0)
            return false;
        String key = text.toLowerCase();
        Vector runs = new Vector();
        StringBuffer flow = new StringBuffer();
        collect(runs, flow);
        // A changed document drops the last position, so the search starts again at the top.
        if (document.version != version) {
            version = document.version;
            lastNode = null;
        }
        String all = flow.toString().toLowerCase();
        int from = 0;
        // If the last match's run is gone from the layout, the search starts at 0.
        for (int i = 0; lastNode != null && i < runs.size(); i++) {
            Run r = (Run) runs.elementAt(i);
            if (r.box.getNode() == lastNode) {
                from = r.start + lastOffset;
                break;
            }
        }
        int at = all.indexOf(key, from);
        // No match after the last one, so the search wraps to the top.
        if (at < 0)
            at = all.indexOf(key);
        if (at < 0) {
            lastNode = null;
            layout.clearSelection();
            return false;
        }
        Run first = runAt(runs, at);
        Run last = runAt(runs, at + key.length() - 1);
        lastNode = (DTextNode) last.box.getNode();
        // The offset just past the match in its last run. A three-char match at 5 in a run
        // starting at 0 gives 8.
        lastOffset = at + key.length() - last.start;
        select(first.box, at - first.start, last.box, at + key.length() - 1 - last.start);
        return true;
    }

    /** The text of the runs laid out; a newline stands between runs of different blocks. */
    private void collect(Vector runs, StringBuffer flow) {
        Box block = null;
        DNode n = (DNode) document.getDocumentElement();
        for (; n != null; n = CSSLayout.nextInOrder(n)) {
            if (!(n instanceof DTextNode))
                continue;
            Box b = layout.findBox(n);
            if (!(b instanceof TextRunBox))
                continue;
            Box owner = b.parentBox;
            while (owner != null && !(owner instanceof InlineBox))
                owner = owner.parentBox;
            // The newline keeps a match from spanning two blocks unless the key itself holds one.
            if (flow.length() > 0 && owner != block)
                flow.append('\n');
            block = owner;
            Run r = new Run();
            r.box = (TextRunBox) b;
            r.start = flow.length();
            runs.addElement(r);
            // Each no-break space becomes one space, so offsets still line up with the node's
            // chars.
            flow.append(new String(((DTextNode) n).chars).replace('\u00a0', ' '));
        }
    }

    private static Run runAt(Vector runs, int pos) {
        Run found = null;
        for (int i = 0; i < runs.size(); i++) {
            Run r = (Run) runs.elementAt(i);
            if (r.start > pos)
                break;
            found = r;
        }
        return found;
    }

    /**
     * Selects from the left of the first character to the right of the last one, each point in
     * the middle of its line, and scrolls the match into view when it is not.
     */
    private void select(TextRunBox firstBox, int first, TextRunBox lastBox, int last) {
        Rectangle r = new Rectangle();
        Point p0 = new Point(firstBox.getCharX(first), 0);
        firstBox.findAbsolutePosition(p0);
        firstBox.computeBounds(r);
        int h0 = r.height;
        Point p1 = new Point(lastBox.getCharX(last), 0);
        lastBox.findAbsolutePosition(p1);
        lastBox.computeBounds(r);
        int h1 = r.height;
        // Moves p1 by the width of the last char to reach its right edge.
        p1.x += lastBox.getCharX(last + 1) - lastBox.getCharX(last);
        layout.setSelection(p0.x, p0.y + h0 / 2, p1.x, p1.y + h1 / 2, 0, 0);
        DocumentView view = layout.docView;
        if (view == null)
            return;
        if (view.isVisibleOnScreen(p0.x, p0.y) && view.isVisibleOnScreen(p1.x, p1.y + h1))
            return;
        Dimension d = view.getViewDimension(new Dimension());
        // x stays at 0 if the match end fits in the first view width; otherwise the start is put a
        // quarter of the way in. The start is put a third of the way down.
        int x = p1.x < d.width ? 0 : p0.x - d.width / 4;
        view.setScrollPosition(Math.max(0, x), Math.max(0, p0.y - d.height / 3));
    }

    private static class Run {
        TextRunBox box;
        int start;
    }
}
