/*
 * Turns a DDocument into a tree of boxes for one medium and keeps that tree in step with the
 * document's version counter. layout rebuilds the boxes when the version has moved, sizes them to
 * the given width, places the relatively positioned, absolute and fixed boxes, and records the
 * document's size. Painting walks the same boxes. The text selection is gathered by painting into
 * a one-pixel image while collectingSelection is set, and printing pages through the layout by
 * picking cuts at line and row bottoms. Building, layout, painting, selection and event
 * hit-testing all lock on this object because they share the box tree, the node-to-box table and
 * the positioned lists.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

import ice.storm.StormPrinter;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Lays out a document for one medium: builds the box tree from the DOM whenever the document
 * changes (its version), gives each element its cascaded style, lays the boxes out to the view's
 * width, paints them, and hit-tests the view's input events, which it then dispatches to the
 * document. It also keeps the focus box, the text selection, the zoom and a pending #ref, and
 * cuts the page into printed pages between lines.
 */
public class CSSLayout implements EventListener, StormPrinter {

    static boolean gcOnClear = false;

    /** The view showing this layout (docView and view are the same listener). */
    CSSLayoutListener view;
    CSSLayoutListener docView;

    ThePilot pilot;
    OutlinePainter outlinePainter = new OutlinePainter();
    boolean animateImages = true;
    boolean progressive = true;
    int[] breakBuffer = new int[64];
    /**
     * The text of the current selection, rebuilt by each setSelection through appendSelection.
     */
    StringBuffer selectedText = new StringBuffer();

    /** Width of the view the document was last laid out to. */
    int viewWidth;
    int viewHeight;

    DDocument document;
    String media;
    private LayoutFactory factory;
    private EmbeddedObjectManager objectManager;
    private FocusManager focusManager;

    RootBox root;
    /**
     * -1 forces a rebuild; otherwise it holds the document version the boxes were built from.
     */
    private int builtVersion = -1;
    /**
     * Cleared by relayout and discardBoxes and set at the end of layout; isComplete needs it.
     */
    private boolean layoutValid;
    /**
     * Set by layout: at least the root's minimum width, and widened by absolute boxes that reach
     * further.
     */
    private int docWidth;
    private int docHeight;
    /**
     * The zoom in units of 1/256, so 512 is twice the size.
     */
    private int zoom = 256;

    /** Absolutely positioned boxes (document coordinates) and fixed boxes (view coordinates). */
    private PositionedBoxList positioned = new PositionedBoxList();
    private PositionedBoxList fixed = new PositionedBoxList();
    /**
     * Relatively positioned boxes of box type 1; layout moves them by their offsets after the flow
     * is placed.
     */
    private Vector relativeBoxes = new Vector();
    /**
     * Holds a box and its element in pairs, in that order, for the focus manager.
     */
    private Vector focusables = new Vector();
    /**
     * Maps each DOM node to its outermost box: the wrapper of a floated or positioned object, or
     * the last container the element's children ended up in.
     */
    private Hashtable boxes = new Hashtable();
    /**
     * Set when a box's background image has bit 4 of imageFlags, so that containsFixedBoxes is
     * true even with no fixed boxes.
     */
    private boolean fixedBackground;

    private Box focusBox;
    /**
     * A #ref waiting for a complete, fully loaded page before it is scrolled to.
     */
    private String pendingRef;

    /** Selection between two document points, start first. */
    private boolean selecting;
    /**
     * Selection ends in document coordinates, ordered so that (selX0, selY0) is the first end.
     */
    private int selX0, selY0, selX1, selY1;
    /**
     * True only while collectSelectedText paints; paint then leaves out the focus outline and the
     * outline pass.
     */
    boolean collectingSelection;
    /**
     * The line top of the last text appended, so text from a different line starts with a newline.
     */
    private int lastSelectionLine;

    CSSLayout(DDocument doc, String media, LayoutFactory factory) {
        this.document = doc;
        this.media = media;
        this.factory = factory;
    }

    //====================================================================
    // configuration
    //====================================================================

    void setEmbeddedObjectManager(EmbeddedObjectManager eom) {
        objectManager = eom;
        if (eom != null)
            pilot = eom.pilot;
    }

    /**
     * Only one listener is kept, and a second call replaces the first.
     */
    public void addCSSLayoutListener(CSSLayoutListener l) {
        view = l;
        docView = l;
    }

    public FocusManager getFocusManager() {
        return focusManager;
    }

    public void setFocusManager(FocusManager fm) {
        focusManager = fm;
        registerFocusables();
    }

    /**
     * Walks the focusables two entries at a time; the manager is cleared first so that boxes of an
     * older build are dropped.
     */
    private void registerFocusables() {
        if (focusManager == null)
            return;
        focusManager.clear();
        for (int i = 0; i < focusables.size(); i += 2)
            focusManager.registerElement((Box) focusables.elementAt(i),
                                         (DElement) focusables.elementAt(i + 1));
    }

    public int getZoom() {
        return zoom;
    }

    /** Styles depend on the zoom (256 = 100%), so the boxes are built again. */
    public void setZoom(int z) {
        // Values below 16 are raised to 16. Setting the current zoom again does nothing; any other
        // value marks the boxes stale and asks the view for a reflow.
        if (z < 16)
            z = 16;
        if (z == zoom)
            return;
        zoom = z;
        builtVersion = -1;
        relayout();
    }

    public int getWidth() {
        return docWidth;
    }

    public int getHeight() {
        return docHeight;
    }

    /** Scrolls to the #ref once the page is laid out (at once if it is). */
    void setPendingRef(String ref) {
        pendingRef = ref;
        if (isComplete())
            scrollToPendingRef();
    }

    /** True when the boxes are built from the current document and laid out. */
    boolean isComplete() {
        return root != null && builtVersion == document.version && layoutValid;
    }

    /**
     * Only marks the layout stale and asks the view for a reflow; the work itself happens when the
     * view calls layout.
     */
    void relayout() {
        layoutValid = false;
        if (view != null)
            view.reqReflow();
    }

    /** Called by the view while the page loads: lays out again when the document grew. */
    public void checkAutoLayout() {
        if (builtVersion != document.version)
            relayout();
    }

    public boolean containsFixedBoxes() {
        return fixed.first != null || fixedBackground;
    }

    //====================================================================
    // styles
    //====================================================================

    private Style computeStyle(DElement e, Style parent, int pseudo) {
        // The cascade uses the default and user sheets for this medium at the current zoom; pseudo
        // picks the dynamic-state rules, and 0 means none.
        return StyleApplier.computeStyle(e, parent, factory.getDefaultStyleSheet(),
                                         LayoutFactory.getUserStyleSheet(), media, zoom, pseudo);
    }

    /**
     * The style of a box's element in a dynamic state (1 hover, 2 active, 4 focus); null when no
     * rule depends on that state. The values go into the box's own style object, which its text
     * shares.
     */
    Style resolveStyle(Box box, int pseudo) {
        DNode n = box.getNode();
        if (!(n instanceof DElement))
            return null;
        // A box whose flags lack the requested state bit has no rule for that state, so the
        // cascade is skipped.
        if (pseudo != 0 && (box.flags & pseudo) == 0)
            return null;
        Style parent = box.parentBox != null ? box.parentBox.style : null;
        // The cascade runs against the parent box's current style, and every instance field of the
        // result is copied into the existing object.
        copyStyle(computeStyle((DElement) n, parent, pseudo), box.style);
        // A fresh image URL string from the new style is handed to the object manager to load.
        if (box.style.image instanceof String && objectManager != null)
            objectManager.assignImage(box);
        return box.style;
    }

    private static Field[] styleFields;

    /**
     * The fields are found by reflection once and kept in styleFields; static fields are left out,
     * and private ones are made accessible. An IllegalAccessException ends the copy part way.
     */
    private static void copyStyle(Style from, Style to) {
        if (styleFields == null) {
            Vector v = new Vector();
            Field[] all = Style.class.getDeclaredFields();
            for (int i = 0; i < all.length; i++)
                if ((all[i].getModifiers() & Modifier.STATIC) == 0) {
                    all[i].setAccessible(true);
                    v.addElement(all[i]);
                }
            Field[] f = new Field[v.size()];
            v.copyInto(f);
            styleFields = f;
        }
        try {
            for (int i = 0; i < styleFields.length; i++)
                styleFields[i].set(to, styleFields[i].get(from));
        } catch (IllegalAccessException ex) {
        }
    }

    //====================================================================
    // building the boxes
    //====================================================================

    /** The box of a node, from boxes built and laid out for the document as it is now. */
    Box findBox(DNode node) {
        // Stale boxes are rebuilt first, and also laid out when the view has a width, so a lookup
        // never returns boxes of an older document version; with no view width the boxes are built
        // but have no positions yet.
        synchronized (this) {
            if (root == null || builtVersion != document.version) {
                if (viewWidth > 0)
                    layout(viewWidth, viewHeight);
                else
                    build();
            }
            return (Box) boxes.get(node);
        }
    }

    /**
     * Builds the boxes; the first style of an inline style attribute counts as a document change,
     * so a build that changed the version is done once more.
     */
    private void build() {
        // If building changed the version, the boxes are built again, and builtVersion then takes
        // the final version; after a failed build it stays at -1, so the second build is skipped
        // and the next layout tries again.
        int v = document.version;
        buildBoxes();
        if (document.version != v && builtVersion != -1)
            buildBoxes();
        if (builtVersion != -1)
            builtVersion = document.version;
    }

    private void buildBoxes() {
        discardBoxes();
        // Recorded before the walk, so that a failure can reset it to -1.
        builtVersion = document.version;
        DElement html = (DElement) document.getDocumentElement();
        if (html == null)
            return;
        // the print layout makes painters of its own and leaves the view's painters alone
        boolean sharePainters = objectManager != null && !"print".equals(media);
        // swapPainterMaps before the build and dispose2 after it are kept in pairs by the finally,
        // even when the build throws.
        if (sharePainters)
            objectManager.swapPainterMaps();
        try {
            Style s = computeStyle(html, null, 0);
            root = new RootBox(html, s, this);
            // The root gets its dynamic-state flags like any element, so resolveStyle and
            // setFocusBox can restyle it.
            root.flags = (byte) StyleApplier.dynamicFlags(html, factory.getDefaultStyleSheet(),
                                                          LayoutFactory.getUserStyleSheet(), media);
            boxes.put(html, root);
            assignImage(root);
            Box cur = root;
            // Each child is added to the container returned for the previous child, because adding
            // a child may replace the container.
            for (DNode c = html.firstChildNode(); c != null; c = c.next)
                cur = buildNode(c, cur, s);
        } catch (RuntimeException ex) {
            // the document changed under a progressive build; the next layout builds again
            if (!document.loading)
                ex.printStackTrace();
            builtVersion = -1;
        } finally {
            if (sharePainters)
                objectManager.dispose2();
        }
        // Runs after a failed build as well, so the focus manager holds only the focusables built
        // so far.
        registerFocusables();
    }

    private void discardBoxes() {
        // The old tree is detached before the references to it are dropped.
        if (root != null)
            root.detach();
        root = null;
        boxes.clear();
        positioned.clear();
        fixed.clear();
        relativeBoxes.removeAllElements();
        focusables.removeAllElements();
        fixedBackground = false;
        // focusBox pointed into the old tree, so it is cleared as well.
        focusBox = null;
        layoutValid = false;
    }

    private void assignImage(Box b) {
        // A String image is a URL not loaded yet: the object manager replaces it, and with no
        // manager the image is set to null.
        if (b.style.image instanceof String) {
            if (objectManager != null)
                objectManager.assignImage(b);
            else
                b.style.image = null;
        }
        // fixedBackground is never reset here; only discardBoxes clears it.
        if (b.style.image != null && (b.style.imageFlags & 4) != 0)
            fixedBackground = true;
    }

    /**
     * Builds the boxes of one node into the container cur; returns the container that takes the
     * following siblings (adding a child may replace a container by an anonymous one).
     */
    private Box buildNode(DNode n, Box cur, Style parentStyle) {
        if (n instanceof DTextNode) {
            DTextNode t = (DTextNode) n;
            // Empty text, and text placed straight into a table column box, make no box.
            if (t.chars.length == 0 || cur instanceof TableColumnBox)
                return cur;
            TextRunBox pb = new TextRunBox(t, parentStyle, this);
            boxes.put(n, pb);
            return cur.addChild(pb);
        }
        if (!(n instanceof DElement))
            return cur;
        DElement e = (DElement) n;
        switch (e.tagId) {
            case 41: case 70: case 76: case 86: case 57: case 54: case 8: case 65:
                return cur; // head, script, style, title, meta, link, base, param
            default:
        }
        // Each element cascades from the parent style that the recursion passes down.
        Style s = computeStyle(e, parentStyle, 0);
        int display = s.display;
        // A display value of 8 makes no box for the element or for anything inside it.
        if (display == 8)
            return cur;
        byte flags = (byte) StyleApplier.dynamicFlags(e, factory.getDefaultStyleSheet(),
                                                      LayoutFactory.getUserStyleSheet(), media);
        // Position 6 later goes to the fixed list and 126 to the absolute list; neither kind can
        // also float.
        boolean outOfFlow = s.position == 126 || s.position == 6;
        boolean floating = !outOfFlow && (s.floatClear & 3) != 0;

        Box box = null;
        boolean replaced = false;
        // Tag 14 gets a line-break box, which takes no child boxes.
        if (e.tagId == 14) {
            box = new LineBreakBox(e, s, this);
            replaced = true;
        } else if (e.isFormControl() || e.tagId == 46 || e.tagId == 45
                   || e.tagId == 60 || e.tagId == 5) {
            ObjectPainter p = null;
            // For print, a painter is made only for tag 46, or for tag 47 whose attribute 111 is
            // image, from a freshly loaded image; the other form controls, except tag 15, then
            // make no box.
            if (objectManager != null && "print".equals(media)) {
                if (e.tagId == 46 || (e.tagId == 47 && "image".equalsIgnoreCase(e.getAttr(111))))
                    p = new ImagePainter(objectManager.loadImage(e.getAttributeValue(102)));
            } else if (objectManager != null) {
                try {
                    p = objectManager.createPainter(e);
                } catch (RuntimeException ex) {
                    p = null;
                }
            }
            // Tag 46 gets an object box even without a painter.
            if (p != null || e.tagId == 46) {
                box = new ObjectBox(e, s, this, p);
                replaced = true;
            } else if (e.isFormControl() && e.tagId != 15) {
                return cur; // hidden inputs and controls the toolkit does not make
            }
        }
        if (box == null) {
            // With no replaced box, the display value picks the kind: table, row group, row, root,
            // column group or column, an inline box for displays 41, 42, 55 and for floats and
            // positioned boxes, and a container box for all others.
            if (display == 46 || display == 47)
                box = new TableBox(e, s, this);
            else if (display == 48 || display == 49 || display == 50)
                box = new TableRowGroup(e, s, this);
            else if (display == 51)
                box = new TableRow(e, s, this);
            else if (display == 54)
                box = new RootBox(e, s, this);
            else if (display == 52)
                box = new TableColumnBox(e, s, this, true);
            else if (display == 53)
                box = new TableColumnBox(e, s, this, false);
            else if (display == 41 || display == 42 || display == 55 || floating || outOfFlow)
                box = new InlineBox(e, s, this, flags);
            else
                box = new ContainerBox(e, s, this, flags);
        }
        box.flags = flags;
        // floating and positioned objects are wrapped in a block of their own
        Box outer = box;
        // Boxes that are not of type 1 get an InlineBox wrapper carrying the float, position and
        // offsets; the inner box keeps the element's full style.
        if ((floating || outOfFlow) && box.getBoxType() != 1) {
            Style ws = new Style(parentStyle);
            ws.display = 41;
            ws.floatClear = s.floatClear;
            ws.position = s.position;
            ws.left = s.left;
            ws.right = s.right;
            ws.top = s.top;
            ws.bottom = s.bottom;
            outer = new InlineBox(e, ws, this, (byte) 0);
            outer.addChild(box);
        }
        // The element maps to the wrapper when there is one, and the child loop below does not
        // move that entry.
        boxes.put(e, outer);
        assignImage(box);
        // Focusables record the inner box, not the wrapper.
        if (e.isFocusable()) {
            focusables.addElement(box);
            focusables.addElement(e);
        }
        if (display == 42 && box instanceof InlineBox)
            ((InlineBox) box).marker = makeMarker(e, s);

        Box next = cur;
        // Out-of-flow boxes are not added to cur; they only learn their parent and join the fixed
        // or absolute list, so the next sibling still goes into cur.
        if (outOfFlow) {
            outer.setParentBox(cur);
            if (s.position == 6)
                fixed.add(outer);
            else
                positioned.add(outer);
        } else if (floating) {
            // A float joins the flow as a FloatBox placeholder that holds the outer box.
            next = cur.addChild(new FloatBox(e, outer));
        } else {
            next = cur.addChild(outer);
            // Only relative boxes of type 1 are recorded for the shift that layout applies.
            if (s.position == 125 && outer.getBoxType() == 1)
                relativeBoxes.addElement(outer);
        }
        // Replaced elements and object boxes get no child boxes; the children go into the inner
        // box, never into the wrapper.
        if (!replaced && !(box instanceof ObjectBox)) {
            Box inner = box;
            for (DNode c = e.firstChildNode(); c != null; c = c.next) {
                // Column boxes take only element children.
                if (inner instanceof TableColumnBox && !(c instanceof DElement))
                    continue;
                Box r = buildNode(c, inner, s);
                // When a child makes the container hand over to a new one, the later children go
                // there, and the element's table entry follows if it still pointed at the old
                // container.
                if (r != inner) {
                    if (boxes.get(e) == inner)
                        boxes.put(e, r);
                    inner = r;
                }
            }
        }
        return next;
    }

    /** The list marker of a list item: a bullet, or the item's number, in a block of its own. */
    private Box makeMarker(DElement li, Style s) {
        int type = s.listStyleType;
        // Types 0, 97, 98 and 99 draw a bullet; every other type draws a label such as iv. for
        // type 90 at index 4.
        if (type == 8)
            return null;
        Style ms = new Style(s);
        ms.display = 41;
        ms.paddingRight = 0;
        InlineBox marker = new InlineBox(li, ms, this, (byte) 0);
        if (type == 0 || type == 97 || type == 98 || type == 99) {
            marker.addChild(new BulletBox(li, ms, type, this));
        } else {
            String label = listLabel(type, listIndex(li)) + ". ";
            char[] c = label.toCharArray();
            DTextNode t = new DTextNode(document, c, 0, c.length, true);
            marker.addChild(new TextRunBox(t, ms, this));
        }
        return marker;
    }

    /**
     * Counts the siblings with tag 53 before the item, starting from the list's start attribute or
     * from 1: with start 5 the third such item gets 7. A value attribute of 0 or more on the item
     * wins, and a negative start is ignored.
     */
    private static int listIndex(DElement li) {
        int index = 1;
        DNode list = li.parent;
        if (list instanceof DElement) {
            int start = ((DElement) list).getAttributeAsInt("start");
            if (start >= 0)
                index = start;
            for (DNode c = list.firstChildNode(); c != null && c != li; c = c.next)
                if (c instanceof DElement && ((DElement) c).tagId == 53)
                    index++;
        }
        int value = li.getAttributeAsInt("value");
        return value >= 0 ? value : index;
    }

    private static String listLabel(int type, int n) {
        switch (type) {
            case 90: return roman(n).toLowerCase();
            case 91: return roman(n);
            case 92: return alpha(n);
            case 93: return alpha(n).toUpperCase();
            default: return String.valueOf(n);
        }
    }

    /**
     * A counting base 26 with no zero digit: 1 is a, 26 is z, 27 is aa, and 28 gives b after n
     * becomes 27 and then a, so ab. 0 or less gives an empty string.
     */
    private static String alpha(int n) {
        StringBuffer b = new StringBuffer();
        while (n > 0) {
            n--;
            b.insert(0, (char) ('a' + n % 26));
            n /= 26;
        }
        return b.toString();
    }

    /**
     * Takes the largest value each time: 1994 gives M, CM, XC, IV, so MCMXCIV. 0 or less gives an
     * empty string.
     */
    private static String roman(int n) {
        int[] v = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] r = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < v.length; i++)
            while (n >= v[i]) {
                b.append(r[i]);
                n -= v[i];
            }
        return b.toString();
    }

    //====================================================================
    // layout
    //====================================================================

    public void layout(int w, int h) {
        synchronized (this) {
            viewWidth = w;
            viewHeight = h;
            if (root == null || builtVersion != document.version)
                build();
            // With no document element, the page is empty but counts as laid out, so isComplete
            // can be true.
            if (root == null) {
                docWidth = docHeight = 0;
                layoutValid = true;
                return;
            }
            root.offsetX = 0;
            root.offsetY = 0;
            root.computeWidths();
            // The context is released in the finally even when layout throws.
            LayoutContext lc = LayoutContext.obtain(0, w);
            try {
                root.layout(w, h, lc);
            } finally {
                lc.release();
            }
            // content that cannot be narrower than its minimum width widens the document
            docWidth = root.offsetX + root.width;
            if (root.minWidth > docWidth)
                docWidth = root.minWidth;
            docHeight = root.offsetY + root.height;
            // Relative boxes move by left or else right, and by top or else bottom, so left 10
            // moves 10 to the right and right 10 with no left moves 10 to the left. Any pending
            // shift is dropped because the offsets were just recomputed.
            for (int i = 0; i < relativeBoxes.size(); i++) {
                Box b = (Box) relativeBoxes.elementAt(i);
                if (b.style.left != Style.NO_VALUE_SENTINEL)
                    b.offsetX += b.style.left;
                else if (b.style.right != Style.NO_VALUE_SENTINEL)
                    b.offsetX -= b.style.right;
                if (b.style.top != Style.NO_VALUE_SENTINEL)
                    b.offsetY += b.style.top;
                else if (b.style.bottom != Style.NO_VALUE_SENTINEL)
                    b.offsetY -= b.style.bottom;
                b.shiftY = b.shiftX = 0;
            }
            // Absolute boxes are placed against the document's size and may enlarge it; fixed
            // boxes are placed against the view's size w and h.
            if (positioned.first != null) {
                positioned.layoutChildren(docWidth, docHeight);
                if (positioned.maxWidth > docWidth)
                    docWidth = positioned.maxWidth;
                if (positioned.maxHeight > docHeight)
                    docHeight = positioned.maxHeight;
            }
            if (fixed.first != null)
                fixed.layoutChildren(w, h);
            layoutValid = true;
        }
        // Runs outside the lock, after every layout once the document has finished loading.
        if (pilot != null && !document.loading)
            pilot.finishLoad();
    }

    /** Called by the view once it has taken the new size: scrolls to a pending #ref. */
    public void postLayout() {
        scrollToPendingRef();
    }

    private void scrollToPendingRef() {
        String ref = pendingRef;
        // The ref stays pending while the document loads or while its target has no box, so a
        // later postLayout can try again.
        if (ref == null || document.loading)
            return;
        int y = findRefPosition(ref);
        if (y >= 0) {
            pendingRef = null;
            if (docView != null)
                docView.setScrollPosition(0, y);
        }
    }

    /** The y of the element named by a #ref (id or a name), -1 when there is none. */
    int findRefPosition(String ref) {
        // The id is tried first, then an element of tag 1 whose attribute 63 equals the ref. If
        // the target has no box, the first box after it in document order gives the position;
        // findBox may trigger a build or layout.
        if (ref == null)
            return -1;
        DNode target = (DNode) document.getElementById(ref);
        if (target == null)
            target = findNamed((DNode) document.getDocumentElement(), ref);
        if (target == null)
            return -1;
        for (DNode n = target; n != null; n = nextInOrder(n)) {
            Box b = findBox(n);
            if (b != null) {
                Point p = new Point();
                b.findAbsolutePosition(p);
                return p.y;
            }
        }
        return -1;
    }

    /** The node after n in document order: its first child, else the next of it or a parent. */
    static DNode nextInOrder(DNode n) {
        // A step in document order that climbs parents until one has a next sibling and returns
        // null after the last node; so findNamed searches from the node it is given to the end of
        // the document, not only inside it.
        DNode c = n.firstChildNode();
        if (c != null)
            return c;
        while (n != null && n.next == null)
            n = n.parent;
        return n == null ? null : n.next;
    }

    private static DNode findNamed(DNode n, String name) {
        for (; n != null; n = nextInOrder(n)) {
            if (n instanceof DElement && ((DElement) n).tagId == 1
                    && name.equals(((DElement) n).getAttr(63)))
                return n;
        }
        return null;
    }

    //====================================================================
    // painting
    //====================================================================

    public void paint(Graphics g) {
        synchronized (this) {
            if (root == null)
                return;
            // Without a clip, it paints the larger of the document and the view.
            if (g.getClipBounds() == null)
                g.setClip(0, 0, Math.max(docWidth, viewWidth), Math.max(docHeight, viewHeight));
            // The outlines are gathered anew during each paint and drawn at its end.
            outlinePainter.reset();
            outlinePainter.clear();
            // Shifts are applied before painting, so boxes moved by a script appear in their new
            // place.
            applyShifts();
            g.translate(root.offsetX, root.offsetY);
            outlinePainter.translate(root.offsetX, root.offsetY);
            root.paint(g);
            g.translate(-root.offsetX, -root.offsetY);
            outlinePainter.translate(-root.offsetX, -root.offsetY);
            // the page's background goes on below the document
            Rectangle clip = g.getClipBounds();
            int bottom = root.offsetY + root.height;
            // When the clip reaches below the root, that strip gets the root's background: a root
            // ending at 600 with a clip from 0 to 800 paints from 600 with a height of 200.
            if (clip.y + clip.height > bottom)
                root.paintBackground(g, clip, clip.x, bottom, clip.width,
                                     clip.y + clip.height - bottom, 0);
            // Absolute boxes are painted after the flow, so they lie above it; fixed boxes are
            // left to paintFixed.
            paintList(g, positioned);
            // The focus box may belong to another layout, so only a box of this one with a width,
            // and not fixed, is outlined.
            if (!collectingSelection) {
                if (focusBox != null && focusBox.cssLayout == this) {
                    Rectangle r = new Rectangle();
                    focusBox.computeBounds(r);
                    if (r.width > 0 && focusBox.style.position != 6)
                        outlinePainter.addOutline(r, Color.gray, 1);
                }
                outlinePainter.paint(g);
            }
        }
    }

    /** Paints the fixed boxes, in view coordinates. */
    public void paintFixed(Graphics g) {
        synchronized (this) {
            if (root == null || fixed.first == null)
                return;
            if (g.getClipBounds() == null)
                g.setClip(0, 0, viewWidth, viewHeight);
            // Outlines are reset but not cleared, and there is no root translation, because fixed
            // boxes are in view coordinates.
            outlinePainter.reset();
            paintList(g, fixed);
        }
    }

    /**
     * Each box is painted at its own offset, and the translation is undone afterwards, so the next
     * box starts from the list's origin.
     */
    private void paintList(Graphics g, PositionedBoxList list) {
        for (Box b = list.first; b != null; b = b.next) {
            if (!list.allVisible(b))
                continue;
            g.translate(b.offsetX, b.offsetY);
            outlinePainter.translate(b.offsetX, b.offsetY);
            b.paint(g);
            g.translate(-b.offsetX, -b.offsetY);
            outlinePainter.translate(-b.offsetX, -b.offsetY);
        }
    }

    /** Moves boxes by the shifts a script gave their position since the last layout. */
    private void applyShifts() {
        for (int i = 0; i < relativeBoxes.size(); i++)
            shift((Box) relativeBoxes.elementAt(i));
        for (Box b = positioned.first; b != null; b = b.next)
            shift(b);
        for (Box b = fixed.first; b != null; b = b.next)
            shift(b);
    }

    private static void shift(Box b) {
        b.offsetX += b.shiftX;
        b.offsetY += b.shiftY;
        b.shiftX = b.shiftY = 0;
    }

    /** The box of the focused element: outlined, and styled by its :focus rules. */
    void setFocusBox(Box b) {
        // Only boxes with focus bit 4 restyle: the old box goes back to state 0 and the new one
        // takes state 4, while an old box of another layout is left as it is. A repaint is
        // requested even when the box did not change.
        Box old = focusBox;
        focusBox = b;
        if (old != b) {
            if (old instanceof ContainerBox && (old.flags & 4) != 0 && old.cssLayout == this)
                ((ContainerBox) old).applyStyle(0);
            if (b instanceof ContainerBox && (b.flags & 4) != 0)
                ((ContainerBox) b).applyStyle(4);
        }
        if (view != null)
            view.reqRepaint();
    }

    //====================================================================
    // selection
    //====================================================================

    public void clearSelection() {
        boolean had = selecting;
        selecting = false;
        selectedText.setLength(0);
        // A repaint is requested only if a selection existed.
        if (had && view != null)
            view.reqRepaint();
    }

    /** Selects the text between two view points; the scroll offset maps them into the page. */
    public void setSelection(int x0, int y0, int x1, int y1, int scrollX, int scrollY) {
        x0 += scrollX;
        x1 += scrollX;
        y0 += scrollY;
        y1 += scrollY;
        // The ends are ordered top to bottom, then left to right: (50,100) and (10,20) become
        // (10,20) then (50,100).
        if (y1 < y0 || (y1 == y0 && x1 < x0)) {
            int t = x0; x0 = x1; x1 = t;
            t = y0; y0 = y1; y1 = t;
        }
        synchronized (this) {
            selX0 = x0;
            selY0 = y0;
            selX1 = x1;
            selY1 = y1;
            selecting = true;
            // Collected inside the lock, so the box tree cannot change during the painting pass.
            collectSelectedText();
        }
        if (view != null)
            view.reqRepaint();
    }

    private void collectSelectedText() {
        selectedText.setLength(0);
        if (root == null)
            return;
        // The text comes from a full paint into a 1x1 image, clipped to the whole document, with
        // collectingSelection set; the finally clears the flag and disposes the graphics even if
        // painting throws.
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        Graphics g = scratch.getGraphics();
        g.setClip(0, 0, Math.max(docWidth, 1), Math.max(docHeight, 1));
        collectingSelection = true;
        lastSelectionLine = Integer.MIN_VALUE;
        try {
            paint(g);
        } finally {
            collectingSelection = false;
            g.dispose();
        }
    }

    boolean hasSelection() {
        return selecting;
    }

    /** Whether the point x of a line (top, height) lies between the selection's ends. */
    boolean isSelected(int x, int lineTop, int lineHeight) {
        // For a selection from (30,10) to (80,45): the line from 0 to 20 selects x of 30 or more,
        // the line from 20 to 40 selects everything, and the line from 40 to 60 selects x below
        // 80. A line ending exactly at selY0 is outside.
        int lineBottom = lineTop + lineHeight;
        if (lineBottom <= selY0 || lineTop > selY1)
            return false;
        boolean first = selY0 >= lineTop && selY0 < lineBottom;
        boolean last = selY1 >= lineTop && selY1 < lineBottom;
        if (first && last)
            return x >= selX0 && x < selX1;
        if (first)
            return x >= selX0;
        if (last)
            return x < selX1;
        return true;
    }

    void appendSelection(char[] c, int off, int len, int lineTop) {
        // Newlines come only from a change of line top; newline characters inside the text are
        // dropped.
        if (selectedText.length() > 0 && lineTop != lastSelectionLine)
            selectedText.append('\n');
        lastSelectionLine = lineTop;
        for (int i = off; i < off + len; i++)
            if (c[i] != '\n')
                selectedText.append(c[i]);
    }

    //====================================================================
    // events
    //====================================================================

    /**
     * Takes the view's input events: key events go to the focused element, everything else to
     * the box under the pointer (fixed boxes first, then positioned ones, then the flow).
     */
    public void handleEvent(Event evt) {
        if (!(evt instanceof DOMUIEvent))
            return;
        DOMUIEvent e = (DOMUIEvent) evt;
        int type = e.typeId;
        Box hit;
        synchronized (this) {
            if (root == null)
                return;
            // Key events go to the focused element, else to the body, else to the root's node.
            if (type >= DOMEvent.KEYPRESS && type <= DOMEvent.KEYUP) {
                DNode target = focusManager != null ? focusManager.getFocusedElement() : null;
                if (target == null)
                    target = (DNode) document.getBody();
                if (target == null)
                    target = root.getNode();
                e.target = target;
            } else if (type == 21 || type == 22) {
                ObjectPainter p = e.objectPainter;
                if (p == null || p.getBox() == null)
                    return;
                e.target = p.getBox().getNode();
            } else {
                // Fixed boxes are hit-tested in view coordinates, and everything else in document
                // coordinates (the view point plus the scroll).
                int vx = e.getPosX();
                int vy = e.getPosY();
                int x = vx + e.getScrollX();
                int y = vy + e.getScrollY();
                hit = hitList(fixed, e, vx, vy);
                if (hit == null)
                    hit = hitList(positioned, e, x, y);
                // Pointer events are passed down the box tree with box-relative coordinates and
                // return here, skipping the dispatch below.
                if (hit == null)
                    root.propagateEvent(e, x - root.offsetX, y - root.offsetY,
                                        e.getDeltaX(), e.getDeltaY());
                return;
            }
        }
        // Dispatch runs after the lock is released.
        if (e.target != null)
            document.dispatchDOMEvent(e);
    }

    private Box hitList(PositionedBoxList list, DOMUIEvent e, int x, int y) {
        // The last box that contains the point wins, which is the one paintList draws on top; a
        // hidden box is never hit.
        Box found = null;
        for (Box b = list.first; b != null; b = b.next) {
            if (list.allVisible(b) && x >= b.offsetX && x < b.offsetX + b.width
                    && y >= b.offsetY && y < b.offsetY + b.height)
                found = b;
        }
        if (found != null)
            found.propagateEvent(e, x - found.offsetX, y - found.offsetY,
                                 e.getDeltaX(), e.getDeltaY());
        return found;
    }

    //====================================================================
    // printing
    //====================================================================

    private int pageWidth;
    private int pageHeight;
    /**
     * -1 until the first layoutNextPage; pageTop up to pageBottom is the slice that printPage
     * draws.
     */
    private int pageTop = -1;
    private int pageBottom;

    /**
     * Resetting pageTop makes the next layoutNextPage lay the document out again at this width.
     */
    public void setPageSize(int width, int height) {
        pageWidth = width;
        pageHeight = height;
        pageTop = -1;
        pageBottom = 0;
    }

    /** Lays the document out at the page width on the first call; each call takes one page. */
    public boolean layoutNextPage() {
        // Each page ends at the lowest cut within pageHeight of its top: with a top of 0, a height
        // of 1000 and cuts at 480, 990 and 1010, the page runs from 0 to 990 and the next one
        // starts at 990. Returns false once the last page's bottom has reached docHeight.
        if (pageTop < 0) {
            layout(pageWidth, pageHeight);
            pageTop = 0;
        } else {
            if (pageBottom >= docHeight)
                return false;
            pageTop = pageBottom;
        }
        Vector cuts = new Vector();
        synchronized (this) {
            if (root != null)
                collectCuts(root, 0, cuts);
        }
        // The cuts of the whole tree are gathered for every page, and only those inside the page
        // count.
        int limit = pageTop + pageHeight;
        pageBottom = limit;
        int best = -1;
        for (int i = 0; i < cuts.size(); i++) {
            int c = ((Integer) cuts.elementAt(i)).intValue();
            if (c > pageTop && c <= limit && c > best)
                best = c;
        }
        // With no cut in range, or on the last page, the page ends at its full height.
        if (best > 0 && limit < docHeight)
            pageBottom = best;
        return true;
    }

    /** The y of each line and block bottom, where a page may end. */
    private static void collectCuts(Box b, int y, Vector cuts) {
        // Adds every box's bottom. Inline boxes that are pure blocks recurse into their children;
        // others add each line's bottom, since lines holds three ints per line and the two 16-bit
        // halves of the third are summed as the line's height. Tables add the bottom of every row.
        int top = y + b.offsetY;
        cuts.addElement(new Integer(top + b.height));
        if (b instanceof InlineBox) {
            InlineBox ib = (InlineBox) b;
            if (ib.isPureBlock) {
                for (Box c = ib.first; c != null; c = c.next)
                    collectCuts(c, top, cuts);
            } else {
                int ly = top + ib.style.borderTopWidth + ib.style.paddingTop;
                for (int i = 0; i < ib.sizeLines; i += 3) {
                    ly += (ib.lines[i + 2] >> 16) + (ib.lines[i + 2] & 0xffff);
                    cuts.addElement(new Integer(ly));
                }
            }
        } else if (b instanceof TableBox) {
            // Each child of a table box is cast to TableRowGroup.
            for (Box g = b.getChildBox(); g != null; g = g.next)
                for (Box r = ((TableRowGroup) g).head; r != null; r = r.next)
                    cuts.addElement(new Integer(top + g.offsetY + r.offsetY + r.height));
        }
    }

    /** Paints the page laid out last at the top of the graphics. */
    public void printPage(Graphics g) {
        // A copy of the graphics is clipped to the page and shifted up by pageTop, so the
        // document's y of pageTop lands at 0; disposing the copy leaves g as it was.
        Graphics g2 = g.create();
        try {
            g2.clipRect(0, 0, pageWidth, pageBottom - pageTop);
            g2.translate(0, -pageTop);
            paint(g2);
        } finally {
            g2.dispose();
        }
    }

    //====================================================================
    // life cycle
    //====================================================================

    /** Drops the boxes of the old document and tells the view to drop its controls. */
    void clearLayout() {
        synchronized (this) {
            discardBoxes();
            builtVersion = -1;
            docWidth = docHeight = 0;
            pendingRef = null;
            selecting = false;
            selectedText.setLength(0);
            if (focusManager != null)
                focusManager.clear();
        }
        // reqClear goes to the view after the lock is released.
        if (view != null)
            view.reqClear();
    }

    void dispose() {
        synchronized (this) {
            // Afterwards the layout holds no view, so relayout and setFocusBox no longer ask for
            // reflows or repaints.
            discardBoxes();
            view = null;
            docView = null;
            focusManager = null;
            objectManager = null;
            pilot = null;
        }
    }
}
