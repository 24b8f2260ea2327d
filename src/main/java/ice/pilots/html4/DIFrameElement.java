/*
 * Exposes an iframe's HTML attributes as DOM properties, each reading or writing one attribute id
 * in the element's own attribute store. Getters return the stored string, or null when the
 * attribute is absent. Setters go through setAttr, so every write bumps the document version and
 * dispatches attrModified, and a null value removes the attribute.
 */
package ice.pilots.html4;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLIFrameElement;

/**
 * iframe element: accessors over its attributes. EmbeddedObjectManager renders its content again
 * when an attribute changes.
 */
public class DIFrameElement extends DElement implements HTMLIFrameElement {
    protected DIFrameElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }

    public String getAlign() {
        return getAttr(6);
    }

    public void setAlign(String value) {
        setAttr(6, value);
    }

    public String getFrameBorder() {
        return getAttr(43);
    }

    public void setFrameBorder(String value) {
        setAttr(43, value);
    }

    /**
     * Sizes are kept as written, so "100%" or "200" come back unchanged; getAttributeAsInt gives
     * the leading digits when a number is needed.
     */
    public String getHeight() {
        return getAttr(45);
    }

    public void setHeight(String value) {
        setAttr(45, value);
    }

    public String getLongDesc() {
        return getAttr(56);
    }

    public void setLongDesc(String value) {
        setAttr(56, value);
    }

    public String getMarginHeight() {
        return getAttr(57);
    }

    public void setMarginHeight(String value) {
        setAttr(57, value);
    }

    public String getMarginWidth() {
        return getAttr(58);
    }

    public void setMarginWidth(String value) {
        setAttr(58, value);
    }

    public String getName() {
        return getAttr(63);
    }

    public void setName(String value) {
        setAttr(63, value);
    }

    /**
     * The value is not checked, so anything other than yes, no or auto is stored and returned as
     * given.
     */
    public String getScrolling() {
        return getAttr(97);
    }

    public void setScrolling(String value) {
        setAttr(97, value);
    }

    public String getSrc() {
        return getAttr(102);
    }

    public void setSrc(String value) {
        setAttr(102, value);
    }

    public String getWidth() {
        return getAttr(119);
    }

    public void setWidth(String value) {
        setAttr(119, value);
    }

    /** The content is rendered in its own viewport, not as a document of this DOM. */
    public Document getContentDocument() {
        return null;
    }
}
