/*
 * Exposes an img element's HTML attributes as DOM properties, one attribute id per property, read
 * from and written to the element's own attribute store. Getters return the stored string or null.
 * Setters go through setAttr, which bumps the document version, dispatches attrModified and
 * removes the attribute when given null.
 */
package ice.pilots.html4;

import org.w3c.dom.html.HTMLImageElement;

/**
 * img element: accessors over its attributes.
 */
public class DImageElement extends DElement implements HTMLImageElement {
    protected DImageElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }

    /** lowsrc is not an HTML 4 attribute. */
    public String getLowSrc() {
        return null;
    }

    /**
     * The value is dropped without touching the attribute store or firing an event, so getLowSrc
     * keeps returning null.
     */
    public void setLowSrc(String value) {
    }

    public String getName() {
        return getAttr(63);
    }

    public void setName(String value) {
        setAttr(63, value);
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

    public String getBorder() {
        return getAttr(13);
    }

    public void setBorder(String value) {
        setAttr(13, value);
    }

    public String getHeight() {
        return getAttr(45);
    }

    public void setHeight(String value) {
        setAttr(45, value);
    }

    public String getHspace() {
        return getAttr(48);
    }

    public void setHspace(String value) {
        setAttr(48, value);
    }

    public String getLongDesc() {
        return getAttr(56);
    }

    public void setLongDesc(String value) {
        setAttr(56, value);
    }

    public String getSrc() {
        return getAttr(102);
    }

    public void setSrc(String value) {
        setAttr(102, value);
    }

    public String getUseMap() {
        return getAttr(112);
    }

    public void setUseMap(String value) {
        setAttr(112, value);
    }

    public String getVspace() {
        return getAttr(118);
    }

    public void setVspace(String value) {
        setAttr(118, value);
    }

    /**
     * Width, height, border and the spaces stay strings, so "50%" is returned as is.
     */
    public String getWidth() {
        return getAttr(119);
    }

    public void setWidth(String value) {
        setAttr(119, value);
    }

    /** Server-side image map: the ismap attribute is present. */
    public boolean getIsMap() {
        // Only the attribute's presence counts, so ismap="" or ismap="false" still reads as true.
        return getAttr(51) != null;
    }

    /**
     * True stores the value "ismap"; false passes null, which removes the attribute and also fires
     * attrModified.
     */
    public void setIsMap(boolean value) {
        setAttr(51, value ? "ismap" : null);
    }
}
