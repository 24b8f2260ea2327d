/*
 * Represents an option inside a select: value, label and default-selected state live in attributes
 * addressed by numeric id, while the current selection is the selected field, seeded from the
 * default when attributes are applied and later changed directly by the enclosing DSelectElement.
 * getForm walks up the parent chain to the nearest form.
 */
package ice.pilots.html4;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLOptionElement;

public class DOptionElement extends DElement implements HTMLOptionElement {

    /**
     * DSelectElement reads and writes this field directly rather than through the setters.
     */
    boolean selected = false;

    public void setSelected(boolean isSelected) {
    }

    public void setText(String option) {
        // Writes the label attribute, while getText below reads the first child text node instead.
        setLabel(option);
    }

    public void setValue(String value) {
        setAttributeById(114, value);
    }

    public String getValue() {
        return getAttributeById(114);
    }

    public boolean getSelected() {
        return selected;
    }

    public void setLabel(String label) {
        setAttributeById(52, label);
    }

    public String getLabel() {
        return getAttributeById(52);
    }

    public void setDisabled(boolean disabled) {
    }

    public boolean getDisabled() {
        return false;
    }

    public void setIndex(int index) {
    }

    public int getIndex() {
        return -1;
    }

    public String getText() {
        // Only a text node as the very first child counts; an option with no children or starting
        // with an element gives null.
        Node child = getFirstChild();
        if (child instanceof DTextNode) {
            return ((DTextNode) child).getData();
        }
        return null;
    }

    public void setDefaultSelected(boolean selected) {
        setAttributeById(98, selected ? "selected" : null);
    }

    public boolean getDefaultSelected() {
        // Presence alone counts; the attribute's value is not examined.
        return getAttributeById(98) != null;
    }

    void applyAttributes(int[] ids, String[] values, int count) {
        super.applyAttributes(ids, values, count);
        // Runs after the parsed attributes are stored, so the initial selection follows the
        // default-selected attribute.
        selected = getDefaultSelected();
    }

    public HTMLFormElement getForm() {
        DNode n = parent;
        // Stops at the first ancestor whose name id is 32; if that node is not a DFormElement, or
        // no such ancestor exists, the result is null.
        while (n != null && n.getNameId() != 32 /*FormElement*/) {
            n = n.parent;
        }
        if (n != null && n instanceof DFormElement) {
            return (DFormElement) n;
        }
        return null;
    }

    protected DOptionElement(DDocument document, int tagId) {
        super(document, tagId);
    }
}
