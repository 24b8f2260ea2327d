/*
 * Carries the data of a DOM mouse or UI event on top of DOMEvent: screen and client coordinates,
 * modifier keys, button, key codes, related node, view and detail, plus wheel deltas, scroll
 * offsets, a position pair and an ObjectPainter. Values arrive either through the single-field
 * setters or through the initMouseEvent chain, where each overload ends in initUIEvent, which
 * calls the inherited initEvent and then stores view and detail. Every constructor resets
 * modifiers, scroll, delta, button, painter, related node and view; the copying constructor then
 * takes pointer and key state from an existing event so a derived event can carry it to a new
 * target.
 */
package ice.pilots.html4;

import org.w3c.dom.Node;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MouseEvent;
import org.w3c.dom.events.UIEvent;
import org.w3c.dom.views.AbstractView;

public class DOMUIEvent extends DOMEvent implements MouseEvent, UIEvent {

    public ObjectPainter getObjectPainter() {
        return objectPainter;
    }

    public void setObjectPainter(ObjectPainter objectPainter) {
        this.objectPainter = objectPainter;
    }

    /**
     * Wheel deltas and scroll offsets are plain stored values that neither init method touches, so
     * they stay 0 from construction unless set through these accessors.
     */
    public int getDeltaY() {
        return deltaY;
    }

    public int getDeltaX() {
        return deltaX;
    }

    public void setDeltaY(int deltaY) {
        this.deltaY = deltaY;
    }

    public void setDeltaX(int deltaX) {
        this.deltaX = deltaX;
    }

    public int getScrollY() {
        return scrollY;
    }

    public int getScrollX() {
        return scrollX;
    }

    public void setScrollY(int scrollY) {
        this.scrollY = scrollY;
    }

    public void setScrollX(int scrollX) {
        this.scrollX = scrollX;
    }

    /**
     * The position pair is kept in clientX and clientY, which are separate from the clientX2 and
     * clientY2 fields behind getClientX and getClientY, so setPosX and setPosY never change what
     * getClientX and getClientY report, and setClientCoords never changes getPosX or getPosY.
     */
    public int getPosY() {
        return clientX;
    }

    public int getPosX() {
        return clientY;
    }

    public void setPosY(int y) {
        clientX = y;
    }

    public void setPosX(int x) {
        clientY = x;
    }

    public void setButton(short button) {
        this.button = button;
    }

    public void setShiftKey(boolean shiftKey) {
        this.shiftKey = shiftKey;
    }

    public void setCtrlKey(boolean ctrlKey) {
        this.ctrlKey = ctrlKey;
    }

    public void setAltKey(boolean altKey) {
        this.altKey = altKey;
    }

    /**
     * Key codes are long and are written only by these setters; no init method or constructor sets
     * them, so they start at 0.
     */
    public void setCharCode(long charCode) {
        this.charCode = charCode;
    }

    public void setKeyCode(long keyCode) {
        this.keyCode = keyCode;
    }

    public void setScreenCoords(int x, int y) {
        screenX = x;
        screenY = y;
    }

    /**
     * These are the same fields initMouseEvent fills, so a later initMouseEvent call overwrites
     * coordinates set here, and the reverse.
     */
    public void setClientCoords(int x, int y) {
        clientX2 = x;
        clientY2 = y;
    }

    /**
     * Runs initUIEvent first, which widens the short detail back to int, then overwrites
     * coordinates, modifiers, button and related node, so earlier setter values for those fields
     * are replaced.
     */
    public void initMouseEvent(String typeArg,
            boolean canBubbleArg,
            boolean cancelableArg,
            AbstractView viewArg,
            short detailArg,
            int screenXArg,
            int screenYArg,
            int clientXArg,
            int clientYArg,
            boolean ctrlKeyArg,
            boolean altKeyArg,
            boolean shiftKeyArg,
            boolean metaKeyArg,
            short buttonArg,
            Node relatedNodeArg) {
        initUIEvent(typeArg, canBubbleArg, cancelableArg, viewArg, detailArg);
        screenX = screenXArg;
        screenY = screenYArg;
        clientX2 = clientXArg;
        clientY2 = clientYArg;

        ctrlKey = ctrlKeyArg;
        altKey = altKeyArg;
        shiftKey = shiftKeyArg;
        metaKey = metaKeyArg;
        button = buttonArg;
        // Stored in relatedTarget, which is the field getRelatedNode returns.
        relatedTarget = relatedNodeArg;
    }

    public void initMouseEvent(String typeArg,
            boolean canBubbleArg,
            boolean cancelableArg,
            AbstractView viewArg,
            int detailArg,
            int screenXArg,
            int screenYArg,
            int clientXArg,
            int clientYArg,
            boolean ctrlKeyArg,
            boolean altKeyArg,
            boolean shiftKeyArg,
            boolean metaKeyArg,
            short buttonArg,
            EventTarget relatedTargetArg) {
        // Narrowing detail to short wraps values outside -32768..32767, e.g. 40000 becomes -25536;
        // a relatedTarget that is not a Node throws ClassCastException, while null passes through.
        initMouseEvent(typeArg, canBubbleArg, cancelableArg, viewArg, (short) detailArg,
                screenXArg, screenYArg, clientXArg, clientYArg, ctrlKeyArg, altKeyArg,
                shiftKeyArg, metaKeyArg, buttonArg, (Node) relatedTargetArg);
    }

    public void initUIEvent(String typeArg,
            boolean canBubbleArg,
            boolean cancelableArg,
            AbstractView viewArg,
            int detailArg) {
        // The inherited initEvent takes type, bubbling and cancelability; view and detail are the
        // only fields this level adds.
        initEvent(typeArg, canBubbleArg, cancelableArg);

        view = viewArg;
        detail = detailArg;
    }

    /**
     * The fields are package-private, and the copying constructor reads them straight from the
     * source event.
     */
    AbstractView view;
    int screenX, screenY;
    int clientX2, clientY2;
    boolean ctrlKey, altKey, shiftKey, metaKey;
    short button;
    long charCode, keyCode;
    Node relatedTarget;
    int detail;
    /**
     * Only stored and returned here; no init method or constructor copies it from another event.
     */
    ObjectPainter objectPainter;
    /**
     * Reset to 0 by every constructor and never copied from a source event.
     */
    int deltaY,  deltaX,  scrollX,  scrollY;

    public long getCharCode() {
        return charCode;
    }

    public long getKeyCode() {
        return keyCode;
    }

    public Node getRelatedNode() {
        return relatedTarget;
    }

    public EventTarget getRelatedTarget() {
        // The stored node is cast to EventTarget; a Node that does not implement it throws
        // ClassCastException, and null returns null.
        return (EventTarget) relatedTarget;
    }

    public short getButton() {
        return button;
    }

    public boolean getMetaKey() {
        return metaKey;
    }

    public boolean getAltKey() {
        return altKey;
    }

    public boolean getShiftKey() {
        return shiftKey;
    }

    public boolean getCtrlKey() {
        return ctrlKey;
    }

    public int getClientY() {
        return clientY2;
    }

    public int getClientX() {
        return clientX2;
    }

    public int getScreenY() {
        return screenY;
    }

    public int getScreenX() {
        return screenX;
    }

    public int getDetail() {
        return detail;
    }

    public AbstractView getView() {
        return view;
    }

    /**
     * When a source event is given, copies its coordinates, modifier keys, button and
     * cancelDefault onto the new type and target. The view, relatedTarget, painter, scroll, delta,
     * key codes and detail are not copied; they keep their reset or default values.
     */
    DOMUIEvent(int type, Node target, DOMUIEvent event) {
        super(type, target);
        // Resets run before the copy, so a null source leaves a neutral event with no modifiers,
        // button 0 and no painter, related node or view.
        shiftKey = ctrlKey = altKey = metaKey = false;
        scrollX = scrollY = deltaX = deltaY = 0;
        button = 0;
        objectPainter = null;
        relatedTarget = null;
        view = null;
        if (event != null) {
            clientX2 = event.clientX2;
            clientY2 = event.clientY2;
            screenX = event.screenX;
            screenY = event.screenY;
            altKey = event.altKey;
            shiftKey = event.shiftKey;
            ctrlKey = event.ctrlKey;
            metaKey = event.metaKey;
            button = event.button;
            cancelDefault = event.cancelDefault;
        }
    }

    DOMUIEvent(String eventName) {
        super(eventName);
        // Same resets as the copying constructor, for an event created from a type name with no
        // source event.
        shiftKey = ctrlKey = altKey = metaKey = false;
        scrollX = scrollY = deltaX = deltaY = 0;
        button = 0;
        objectPainter = null;
        relatedTarget = null;
        view = null;
    }

    DOMUIEvent(int type) {
        super(type);
        // Same resets again, for an event created from a numeric type with no target.
        shiftKey = ctrlKey = altKey = metaKey = false;
        scrollX = scrollY = deltaX = deltaY = 0;
        button = 0;
        objectPainter = null;
        relatedTarget = null;
        view = null;
    }
}
