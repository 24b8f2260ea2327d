/*
 * Models a select control that serves as its own options collection: item and getLength count only
 * direct DOptionElement children and skip other nodes. Selection lives in each option's selected
 * field, which setSelectedIndex, resetSelection and selectFirstOption write directly, and changes
 * are announced through the document's dispatchDOMEvent. Readers walk options by calling item with
 * rising indexes until it returns null. The form is the one given to setForm, or else the nearest
 * form ancestor.
 */
package ice.pilots.html4;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLSelectElement;

public class DSelectElement extends DElement implements HTMLCollection, HTMLSelectElement {

    void resetSelection() {
        int i = 0;
        // item(i) rescans from the first child on every call, so this loop is quadratic in the
        // number of children.
        DOptionElement o = (DOptionElement) item(i);
        while (o != null) {
            o.selected = o.getDefaultSelected();
            i++;
            o = (DOptionElement) item(i);
        }
        // Restores each option to its default-selected state, then dispatches a change event, as
        // setSelectedIndex does when asked to dispatch a change.
        doc.dispatchDOMEvent(new DOMEvent(DOMEvent.CHANGE, this));
    }

    void contributeFormData(DFormElement form) {
        int i = 0;
        DOptionElement o = (DOptionElement) item(i);
        while (o != null) {
            // Each selected option adds one pair under the select's name, so a multiple select can
            // add several pairs with the same name; without a value attribute the trimmed text is
            // used, and null is passed when there is no text either.
            if (o.getSelected()) {
                String val = o.getValue();
                if (val == null) {
                    val = o.getText();
                    if (val != null) {
                        val = val.trim();
                    }
                }
                form.addFormValue(getName(), val);
            }
            i++;
            o = (DOptionElement) item(i);
        }
    }

    public void focus() {
        // Focus and blur both go through the document's default view; without a view they do
        // nothing.
        TheView v = (TheView) doc.getDefaultView();
        if (v != null) {
            v.giveFocus(this);
        }
    }

    public void blur() {
        TheView v = (TheView) doc.getDefaultView();
        if (v != null) {
            v.giveFocus(null);
        }
    }

    public void remove(int index) {
    }

    public void add(HTMLElement element, HTMLElement before) {
    }

    public void setTabIndex(int tabIndex) {
    }

    public int getTabIndex() {
        return -1;
    }

    public void setSize(int size) {
    }

    public int getSize() {
        return 0;
    }

    public void setName(String name) {
        setAttributeById(63, name);
    }

    public String getName() {
        // Falls back to the id when no name attribute is set.
        String ret = getAttributeById(63);
        if (ret == null) {
            ret = getId();
        }
        return ret;
    }

    public void setMultiple(boolean multiple) {
        setAttributeById(62, multiple ? "multiple" : null);
    }

    public boolean getMultiple() {
        return getAttributeById(62) != null;
    }

    public void setDisabled(boolean disabled) {
        setAttributeById(38, disabled ? "disabled" : null);
    }

    public boolean getDisabled() {
        return getAttributeById(38) != null;
    }

    public HTMLCollection getOptions() {
        return this;
    }

    public HTMLFormElement getForm() {
        // A form given to setForm takes precedence over the ancestor walk, which stops at the
        // first node with name id 32 and returns it only if it is a DFormElement.
        if (form != null) {
            return form;
        }
        DNode n = parent;
        while (n != null && n.getNameId() != 32 /*FormElement*/) {
            n = n.parent;
        }
        if (n != null && n instanceof DFormElement) {
            return (DFormElement) n;
        }
        return null;
    }

    public Node namedItem(String name) {
        // Matches the id of any direct child element, not only options, and never looks at name
        // attributes.
        DNode n = first;
        String id;
        while (n != null) {
            if (n instanceof DElement) {
                id = ((DElement) n).getId();
                if (id != null && id.equals(name)) {
                    return n;
                }
            }
            n = n.next;
        }
        return null;
    }

    public Object getDynamicValue(String name, Object hint) {
        // Child ids take precedence over any value the superclass would supply.
        Object oret = namedItem(name);
        if (oret == null) {
            oret = super.getDynamicValue(name, hint);
        }
        return oret;
    }

    public Node item(int index) {
        // Example: with children [text, A, text, B] and index 1, passing A drops index to 0, the
        // next node breaks the loop, and the skip loop moves on to B. A negative index acts as 0
        // and gives the first option; an index past the last option gives null.
        DNode n = first;
        while (n != null) {
            if (index <= 0) {
                break;
            }
            if (n instanceof DOptionElement) {
                index--;
            }
            n = n.next;
        }
        while (n != null && !(n instanceof DOptionElement)) {
            n = n.next;
        }
        return n;
    }

    public int getLength() {
        int l = 0;
        DNode n = first;
        while (n != null) {
            if (n instanceof DOptionElement) {
                l++;
            }
            n = n.next;
        }
        return l;
    }

    public void setValue(String value) {
    }

    public String getValue() {
        // Uses the first selected option, with the same trimmed-text fallback as
        // contributeFormData.
        int index = getSelectedIndex();
        if (index < 0) {
            return null;
        }
        DOptionElement o = (DOptionElement) item(index);
        String val = o.getValue();
        if (val == null) {
            val = o.getText();
            if (val != null) {
                val = val.trim();
            }
        }
        return val;
    }

    public void setSelectedIndex(int index, boolean dispatchChange) {
        // In single mode every option is cleared in turn, except that reaching an already selected
        // target returns at once, with no events sent.
        boolean multiple = getMultiple();
        if (!multiple) {
            int i = 0;
            DOptionElement o = (DOptionElement) item(i);
            while (o != null) {
                if (i == index) {
                    //is it already selected?
                    if (o.selected) {
                        return;
                    }
                }
                o.selected = false;
                i++;
                o = (DOptionElement) item(i);
            }
        }
        // In multiple mode the target toggles. An index past the last option selects nothing,
        // while a negative index reaches item as the first option, so it gets selected; the events
        // below go out in both cases.
        DOptionElement o = (DOptionElement) item(index);
        if (o != null) {
            if (multiple) {
                o.selected = !o.selected;
            } else {
                o.selected = true;
            }
        }
        // A viewChange event is sent on every call that gets this far, a change event only when
        // dispatchChange is true.
        doc.dispatchDOMEvent(new DOMEvent(DOMEvent.VIEW_CHANGE, this));
        if (dispatchChange) {
            doc.dispatchDOMEvent(new DOMEvent(DOMEvent.CHANGE, this));
        }
    }

    public void setSelectedIndex(int index) {
        // Selecting through the DOM API sends only the viewChange event.
        setSelectedIndex(index, false);
    }

    public int getSelectedIndex() {
        DOptionElement o;
        // Returns the position, among options only, of the first selected one, or -1 when none is
        // selected.
        int i = 0;
        o = (DOptionElement) item(i);
        while (o != null) {
            if (o.selected) {
                return i;
            }
            i++;
            o = (DOptionElement) item(i);
        }
        return -1;
    }

    public String getType() {
        return "select";
    }

    public void selectFirstOption() {
        // Marks the first option without clearing the others or dispatching any event.
        DOptionElement o = (DOptionElement) item(0);
        if (o != null) {
            o.selected = true;
        }
    }

    void setForm(DFormElement formElement) {
        form = formElement;
    }

    void applyAttributes(int[] ids, String[] values, int count) {
        super.applyAttributes(ids, values, count);
        // For multiple selects without attribute 100, that attribute is set to "3" after the
        // parsed attributes are stored.
        if (getMultiple()) {
            if (getAttributeById(100) == null) {
                setAttributeById(100, "3");
            }
        }
    }
    private DFormElement form = null;

    protected DSelectElement(DDocument document, int tagId) {
        super(document, tagId);
    }
}
