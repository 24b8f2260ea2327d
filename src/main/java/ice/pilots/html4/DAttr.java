/*
 * Represents one attribute as a DOM node, identified by a numeric name id that Names turns into
 * text, and holding its value as a plain string.
 */
package ice.pilots.html4;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DAttr extends DNode implements Attr {
    private String value;

    private int nameId;

    public Element getOwnerElement() {
	return null;
    }

    public void setValue(String newValue) {
	value = newValue;
    }

    public String getValue() {
	return value;
    }

    public boolean getSpecified() {
	return false;
    }

    public String getName() {
	return Names.instance.getAttrName(nameId);
    }

    /**
     * Node value and attribute value are the same field, so DOM code using either view stays in
     * step.
     */
    public void setNodeValue(String newValue) {
	setValue(newValue);
    }

    public String getNodeValue() {
	return value;
    }

    public String getNodeName() {
	return getName();
    }

    public short getNodeType() {
	return Node.ATTRIBUTE_NODE;
    }

    public int getNameId() {
	return nameId;
    }

    public org.w3c.dom.TypeInfo getSchemaTypeInfo() {
	return null;
    }

    public boolean isId() {
	// Uses the same number DAllList reads as the id attribute.
	return nameId == 50;
    }

    DAttr(DDocument doc, int nameId) {
	super(doc);
	this.nameId = nameId;
    }

}
