/*
 * Tracks keyboard focus over registered elements, using two parallel vectors of DOM nodes and
 * their boxes. theFocusedElement is a shared index into both vectors, with -1 meaning nothing is
 * focused. handleEvent turns Tab and Shift+Tab into moves that skip disabled elements, Space into
 * a click, Enter into form submission from text-like inputs, Alt plus a character into an
 * access-key jump, and mouse-down into focusing the clicked box. Each focus change goes through
 * setFocusIndex, which updates the layout's focus box and sends blur and focus events. clear
 * empties both vectors before a fresh round of registerElement calls.
 */
package ice.pilots.html4;

import java.awt.Point;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

public class FocusManager implements EventListener
{
    protected CSSLayout layout;

    protected DDocument doc;
    /**
     * Maps the shared index back to its node, and returns null when nothing is focused.
     */
    public DNode getFocusedElement() {
        if (theFocusedElement == -1) {
            return null;
        }
        return (DNode)domnodes.elementAt(theFocusedElement);
    }

    /**
     * Keys are Long values of an access key's first character; each value is the element
     * registered under that key.
     */
    protected Hashtable accesskeys;

    /**
     * The box at index i in cssboxes belongs to the node at index i here, because registerElement
     * always appends the two together.
     */
    protected Vector domnodes;
    protected Vector cssboxes;

    protected int theFocusedElement = -1; // index into box and domnodes

    static final int KEY_ENTER = 10;
    static final int KEY_SPACE = 32;
    static final int KEY_F1    = 112;
    static final int KEY_TAB   = 9;

    protected int findPreviousFocusable() {
        if (domnodes.size() == 0) {
            return -1;
        }

        if (theFocusedElement == -1) {
            // With nothing focused, Shift+Tab starts from the last entry, and that entry is
            // returned without the disabled check.
            return domnodes.indexOf(domnodes.lastElement());
        }

        int index = theFocusedElement - 1;
        boolean searching = true;
        while (searching) {
            if (index < 0) {
                // Running off the front returns -1, which handleEvent turns into clearing focus.
                return -1;
            }
            if (isSkippable(index)) {
                index--;
            }
            else {
                searching = false;
            }
        }
        return index;
    }

    protected int findNextFocusable() {
        if (domnodes.size() == 0) {
            return -1;
        }

        if (theFocusedElement == -1) {
            // With nothing focused, Tab goes to entry 0 without the disabled check.
            return 0;
        }

        if (domnodes.elementAt(theFocusedElement) == domnodes.lastElement()) {
            return -1;
        }

        // With entries 0 to 3, focus on 1 and entry 2 disabled, the loop tries 2, skips it and
        // returns 3. If 3 were also disabled, the loop reaches size 4 and returns -1.
        int index = theFocusedElement + 1;
        boolean searching = true;
        while (searching) {
            if (index == domnodes.size()) {
                return -1;
            }
            if (isSkippable(index)) {
                index++;
            }
            else {
                searching = false;
            }
        }

        return index;
    }

    protected boolean isSkippable(int index) {
        if (index < 0 || index >= domnodes.size()) {
            // Out-of-range indexes count as skippable, so callers can probe past either end.
            return true;
        }

        // skip disabled elements
        DNode node = (DNode)domnodes.elementAt(index);
        if (node instanceof DElement) {
            // Only a null result from getAttribute lets an element through; nodes that are not a
            // DElement are never skipped.
            if (((DElement)node).getAttribute("disabled") != null) {
                return true;
            }
        }

        return false;
    }

    ////////////////////// DOMEventListener interface ///////////////
    public void handleEvent(org.w3c.dom.events.Event event)
    {
        // The cast assumes that every event delivered to this listener is a DOMUIEvent.
        DOMUIEvent uie = (DOMUIEvent) event;
        long keyCode = uie.getKeyCode();

        // key down
        if (uie.typeId == DOMEvent.KEYDOWN
            && (keyCode == KEY_TAB)) {

            int newFocusIndex = -1;
            if (uie.getShiftKey()) {
                // move focus to previous element
                newFocusIndex = findPreviousFocusable();
            }
            else {
                // move focus to next element
                newFocusIndex = findNextFocusable();
            }


            if (newFocusIndex == -1) {
                // Clearing focus means the next Tab restarts from entry 0.
                setFocusIndex(-1);
                return; // no more focusable elements, the event is not consumed
            }

            setFocusIndex(newFocusIndex);

            // Only a successful move marks the Tab as handled.
            uie.preventDefault();

            return;

        }

        // keyboard event
        else if (uie.typeId == DOMEvent.KEYDOWN) {

            // Space dispatches a click to the focused node. Name id 82 and inputs whose type
            // is null, text or password get no event.
            if (keyCode == KEY_SPACE) {
                // activate the focused element
                if (theFocusedElement == -1) return;
                DNode focusNode = getFocusedElement();

                int nameID = focusNode.getNameId();
                if (nameID == 82) {
                    return;
                }

                if (nameID == 47) {
                    String type = ((DInputElement)focusNode).getType();
                    if (type == null
                        || type.equalsIgnoreCase("text")
                        || type.equalsIgnoreCase("password")) {

                        return;
                    }
                }
                // The click targets the focused node and goes through the document's normal
                // dispatch.
                DOMEvent e = doc.createDOMEvent(DOMEvent.CLICK);
                e.target = focusNode;
                doc.dispatchDOMEvent(e);
            }
            else if (keyCode == KEY_ENTER) {

                if (theFocusedElement == -1) return;

                DNode focusedNode = getFocusedElement();

                // submit event may be generated!
                if (focusedNode instanceof DInputElement) {
                    DInputElement focusedInput = (DInputElement)focusedNode;
                    String type = focusedInput.getType();
                    if (type == null
                        || type.equalsIgnoreCase("text")
                        || type.equalsIgnoreCase("password")) {

                        // Enter submits only from an input whose type is null, text or password
                        // and that has a form. The event is never marked as handled here, even
                        // after a submit.
                        DFormElement form = (DFormElement)focusedInput.getForm();
                        if (form != null) {
                            form.submit(true);
                        }
                    }
                }
            }
            else if (uie.getAltKey()) {

                // Looks up a Long of the char code, matching how registerAccessKey stores the
                // first character, so 'a' and 'A' are different keys.
                Object value = lookupAccessKey(new Long(uie.getCharCode()));
                if (value != null) {
                    DNode target = (DNode)value;
                    // If the target is not in domnodes, indexOf gives -1 and focus is cleared.
                    setFocusedNode(target);

                    uie.preventDefault();

                }
            } // alt key
        }
        else if (uie.typeId == DOMEvent.MOUSEDOWN) {
            if (uie.objectPainter == null) {
                // A press that hits no painted object clears focus.
                setFocusIndex(-1);
                return;
            }

            Box targetBox = uie.objectPainter.getBox();

            if (targetBox != null) {
                DNode target = targetBox.getNode();
                // The clicked box's node is found with indexOf, so clicking a node that was not
                // registered clears focus.
                setFocusedNode(target);
            }
        }
    }

    void registerElement(Box box, DElement elem) {
        domnodes.addElement(elem);
        cssboxes.addElement(box);
        // Only a non-empty access key is registered. A later element whose key has the same first
        // character replaces the earlier one in the table.
        if (elem.getAttr(4) != null && elem.getAttr(4).length() > 0) {
            registerAccessKey(elem.getAttr(4), elem);
        }
    }

    protected void setFocusIndex(int index) {
        // Re-focusing the current index does nothing, so no duplicate blur or focus events are
        // sent.
        if (this.theFocusedElement == index) {
            return;
        }

        // tell the layout which box has focus
        if (index == -1) {
            layout.setFocusBox((Box)null);
        }
        else {
            layout.setFocusBox((Box)cssboxes.elementAt(index));
        }

        // 'blur' the old element
        if (this.theFocusedElement != -1) {
            DOMEvent e = doc.createDOMEvent(DOMEvent.BLUR);
            e.target = (DNode)domnodes.elementAt(theFocusedElement);
            doc.dispatchDOMEvent(e);
        }

        // Updated between the two events, so blur listeners still see the old element through
        // getFocusedElement and focus listeners see the new one.
        this.theFocusedElement = index;

        // 'focus' on the new one
        if (this.theFocusedElement != -1) {
            DOMUIEvent e = (DOMUIEvent)doc.createDOMEvent(DOMEvent.FOCUS);

            Point p = new Point();
            ((Box)cssboxes.elementAt(index)).findAbsolutePosition(p);
            // The focus event carries the box's absolute position, which findAbsolutePosition
            // fills in.
            e.setPosX(p.x);
            e.setPosY(p.y);

            e.target = (DNode)domnodes.elementAt(theFocusedElement);

            doc.dispatchDOMEvent(e);
        }
    }

    protected void setFocusedNode(DNode evtNode) {
        if (evtNode == null) {
            setFocusIndex(-1);
        }
        else {
            // find the index of the new element
            int index = domnodes.indexOf(evtNode);
            setFocusIndex(index);
        }
    }

    protected Object lookupAccessKey(Object key) {
        return accesskeys.get(key);
    }

    protected void registerAccessKey(Object key, Object value) {
        // An empty key would throw here; registerElement avoids that by checking the length first.
        long k = key.toString().charAt(0); // keyed by the first character only
        accesskeys.put(new Long(k), value);
    }

    //////////////////////////// control /////////////
    void onChange() {
    }

    void clear() {
        // Resets the index without a blur event or a layout update, and leaves accesskeys
        // unchanged.
        domnodes.removeAllElements();
        cssboxes.removeAllElements();
        theFocusedElement = -1;
    }

    public FocusManager(DDocument doc, CSSLayout layout) {
        domnodes = new Vector();
        cssboxes = new Vector();
        accesskeys = new Hashtable();
        this.doc = doc;
        this.layout = layout;
    }
}
