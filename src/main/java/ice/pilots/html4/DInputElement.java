package ice.pilots.html4;

import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLInputElement;

/**
 * input and button elements. The value lives in the value attribute (the parsed one is kept as
 * the default); the checked state lives in a field that starts from the checked attribute.
 */
public class DInputElement extends DElement implements HTMLInputElement {
    private boolean checked;
    private String defaultValue;
    private DFormElement form;

    protected DInputElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }

    void applyAttributes(int[] ids, String[] values, int count) {
        super.applyAttributes(ids, values, count);
        checked = getDefaultChecked();
        defaultValue = getAttr(114);
    }

    /** Type in lower case; "submit" for a button element, null when an input has none. */
    public String getType() {
        String type = getAttr(111);
        if (type == null) {
            return nameId == 15 ? "submit" : null;
        }
        return type.toLowerCase();
    }

    private String typeOrText() {
        String type = getType();
        return type == null ? "text" : type;
    }

    public void dispatchChange() {
        DOMEvent e = doc.createDOMEvent(DOMEvent.CHANGE);
        e.target = this;
        doc.dispatchDOMEvent(e);
    }

    ////////////////////////// form ////////////////////////////

    void setForm(DFormElement form) {
        this.form = form;
    }

    public HTMLFormElement getForm() {
        if (form != null) {
            return form;
        }
        DNode n = parent;
        while (n != null && n.getNameId() != 32) {
            n = n.parent;
        }
        return n instanceof DFormElement ? (DFormElement) n : null;
    }

    /**
     * Adds this control's pair to the form data: text-like inputs always, checkboxes and radios
     * when checked, a button only when it is the one that submits.
     */
    void appendToForm(DFormElement form, DElement submitter) {
        String name = getName();
        if (name == null || getDisabled()) {
            return;
        }
        String type = typeOrText();
        String value = getValue();
        if (type.equals("checkbox") || type.equals("radio")) {
            if (checked) {
                form.addField(name, value == null ? "on" : value);
            }
        } else if (type.equals("submit") || type.equals("image") || type.equals("button")
                || type.equals("reset")) {
            if (this == submitter && type.equals("submit")) {
                form.addField(name, value == null ? "" : value);
            }
        } else if (!type.equals("file")) {
            form.addField(name, value == null ? "" : value);
        }
    }

    void resetToDefault() {
        checked = getDefaultChecked();
        setAttr(114, defaultValue);
    }

    ////////////////////////// HTMLInputElement ////////////////////////////

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    public boolean getDefaultChecked() {
        return getAttr(19) != null;
    }

    public void setDefaultChecked(boolean value) {
        setAttr(19, value ? "checked" : null);
    }

    public boolean getChecked() {
        return checked;
    }

    /** Checking a radio unchecks the other radios of its group; widgets resync on attrModified. */
    public void setChecked(boolean value) {
        checked = value;
        String name = getName();
        if (value && name != null && "radio".equals(getType())) {
            DNode scope = (DNode) getForm();
            if (scope == null) {
                scope = (DNode) doc.getDocumentElement();
            }
            DNodeList inputs = new DNodeList(scope, "input");
            for (int i = 0; i < inputs.getLength(); i++) {
                DInputElement other = (DInputElement) inputs.item(i);
                if (other != this && other.checked && name.equals(other.getName())
                        && "radio".equals(other.getType())) {
                    other.checked = false;
                    other.fireModified();
                }
            }
        }
        fireModified();
    }

    private void fireModified() {
        doc.version++;
        DOMEvent e = doc.createDOMEvent(DOMEvent.ATTR_MODIFIED);
        e.target = this;
        doc.dispatchDOMEvent(e);
    }

    public String getValue() {
        return getAttr(114);
    }

    public void setValue(String value) {
        setAttr(114, value);
    }

    public String getName() {
        String name = getAttr(63);
        return name == null ? getId() : name;
    }

    public void setName(String name) {
        setAttr(63, name);
    }

    public boolean getDisabled() {
        return getAttr(38) != null;
    }

    public void setDisabled(boolean value) {
        setAttr(38, value ? "disabled" : null);
    }

    public boolean getReadOnly() {
        return getAttr(89) != null;
    }

    public void setReadOnly(boolean value) {
        setAttr(89, value ? "readonly" : null);
    }

    public String getAccept() {
        return getAttr(3);
    }

    public void setAccept(String value) {
        setAttr(3, value);
    }

    public String getAccessKey() {
        return getAttr(4);
    }

    public void setAccessKey(String value) {
        setAttr(4, value);
    }

    public String getAlign() {
        return getAttr(6);
    }

    public void setAlign(String value) {
        setAttr(6, value);
    }

    public String getAlt() {
        return getAttr(8);
    }

    public void setAlt(String value) {
        setAttr(8, value);
    }

    public int getMaxLength() {
        return getAttributeAsInt("maxlength");
    }

    public void setMaxLength(int value) {
        setAttr(59, Integer.toString(value));
    }

    public String getSize() {
        return getAttr(100);
    }

    public void setSize(String value) {
        setAttr(100, value);
    }

    public String getSrc() {
        return getAttr(102);
    }

    public void setSrc(String value) {
        setAttr(102, value);
    }

    public int getTabIndex() {
        return getAttributeAsInt("tabindex");
    }

    public void setTabIndex(int value) {
        setAttr(107, Integer.toString(value));
    }

    public String getUseMap() {
        return getAttr(112);
    }

    public void setUseMap(String value) {
        setAttr(112, value);
    }

    public void blur() {
        TheView view = (TheView) doc.getDefaultView();
        if (view != null) {
            view.giveFocus(null);
        }
    }

    public void focus() {
        TheView view = (TheView) doc.getDefaultView();
        if (view != null) {
            view.giveFocus(this);
        }
    }

    public void select() {
    }

    /**
     * Dispatches a click, then toggles or checks; the click's default action in the event
     * dispatcher submits or resets (submitOrReset).
     */
    public void click() {
        DOMEvent e = doc.createDOMEvent(DOMEvent.CLICK);
        e.target = this;
        doc.dispatchDOMEvent(e);
        if (e.cancelDefault || getDisabled()) {
            return;
        }
        String type = typeOrText();
        if (type.equals("checkbox")) {
            setChecked(!checked);
            dispatchChange();
        } else if (type.equals("radio")) {
            if (!checked) {
                setChecked(true);
                dispatchChange();
            }
        }
    }

    /** The default action of a click: a submit or image button submits its form, reset resets it. */
    void submitOrReset() {
        DFormElement f = (DFormElement) getForm();
        if (f == null || getDisabled()) {
            return;
        }
        String type = typeOrText();
        if (type.equals("submit") || type.equals("image")) {
            f.submit(true, this);
        } else if (type.equals("reset")) {
            f.reset();
        }
    }
}
