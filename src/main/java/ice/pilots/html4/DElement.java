package ice.pilots.html4;

import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.ElementCSSInlineStyle;
import org.w3c.dom.html.HTMLElement;

/**
 * Element of the HTML DOM. Attributes are kept by attribute id (Names) in two parallel arrays
 * without holes; every change through the setters bumps doc.version and dispatches an
 * attrModified event at the element, on which widgets and embedded objects resync.
 */
public class DElement extends DNode implements HTMLElement, ElementCSSInlineStyle {
    /** Tag id; nameId is the same value under the name other callers use. */
    int tagId;
    int nameId;
    /** Position in document.all (DAllList). */
    int allIndex = -1;
    /** Prefixed source name (p:tag) of a namespaced element, else null. */
    String qualifiedName;

    /**
     * attrIds[i] and attrValues[i] form one pair. Only the first attrCount slots are live, and
     * both arrays stay null until the first attribute is stored.
     */
    private int[] attrIds;
    private String[] attrValues;
    private int attrCount;
    private boolean synthetic;
    private DStyleDeclaration inlineStyle;

    public DElement(DDocument doc, int tagId) {
        super(doc);
        this.tagId = tagId;
        this.nameId = tagId;
    }

    public int getNameId() {
        return nameId;
    }

    public String toString() {
        return getTagName();
    }

    ////////////////////////// attributes by id ////////////////////////////

    private int indexOf(int id) {
        // Ids are kept in insertion order, not sorted, so a lookup scans every live slot.
        for (int i = 0; i < attrCount; i++) {
            if (attrIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /** Value of the attribute, or null when it is absent. */
    String getAttr(int id) {
        int i = indexOf(id);
        return i < 0 ? null : attrValues[i];
    }

    String getAttributeValue(int id) {
        return getAttr(id);
    }

    String getAttributeById(int id) {
        return getAttr(id);
    }

    String attributeValue(int id) {
        return getAttr(id);
    }

    /** Stores the value without events; null removes the attribute. */
    private void store(int id, String value) {
        int i = indexOf(id);
        if (value == null) {
            if (i >= 0) {
                attrCount--;
                // Shift the tail left by one to close the gap. For example, with 3 attributes and
                // i = 0, attrCount becomes 2 and two slots move.
                System.arraycopy(attrIds, i + 1, attrIds, i, attrCount - i);
                System.arraycopy(attrValues, i + 1, attrValues, i, attrCount - i);
                // Clear the vacated last slot so the array no longer holds the removed string.
                attrValues[attrCount] = null;
            }
        } else if (i >= 0) {
            attrValues[i] = value;
        } else {
            if (attrIds == null) {
                attrIds = new int[4];
                attrValues = new String[4];
            } else if (attrCount == attrIds.length) {
                // Capacity doubles from 4, to 8, 16 and so on. The slots past attrCount start as 0
                // and null.
                int[] ids = new int[attrCount * 2];
                String[] values = new String[attrCount * 2];
                System.arraycopy(attrIds, 0, ids, 0, attrCount);
                System.arraycopy(attrValues, 0, values, 0, attrCount);
                attrIds = ids;
                attrValues = values;
            }
            attrIds[attrCount] = id;
            attrValues[attrCount] = value;
            attrCount++;
        }
        // Any change to the attribute that getStyle parses drops the cached declaration, so the
        // next getStyle call parses it again.
        if (id == 105) {
            inlineStyle = null;
        }
    }

    /** Sets (null removes) the attribute, bumps the version and dispatches attrModified. */
    void setAttr(int id, String value) {
        // A name with no id maps to a negative id. The call then does nothing: nothing is stored,
        // the version is not bumped and no event is sent.
        if (id < 0) {
            return;
        }
        store(id, value);
        // The version is bumped before the event goes out, so listeners already see the new
        // version.
        doc.version++;
        DOMEvent e = doc.createDOMEvent(DOMEvent.ATTR_MODIFIED);
        e.target = this;
        doc.dispatchDOMEvent(e);
    }

    void setAttributeValue(int id, String value) {
        setAttr(id, value);
    }

    void setAttributeById(int id, String value) {
        setAttr(id, value);
    }

    int attributeCount() {
        return attrCount;
    }

    /**
     * These are the live arrays, not copies. Only the first attributeCount() entries are valid,
     * and both arrays are null on an element that never had an attribute.
     */
    int[] attributeKeys() {
        return attrIds;
    }

    String[] attributeValues() {
        return attrValues;
    }

    /** Attributes from the parser; the arrays are reused by the caller. */
    void setAttributes(int[] ids, String[] values, int count) {
        applyAttributes(ids, values, count);
    }

    /**
     * Copies the parsed attributes (unknown ids are dropped, the first of duplicates wins).
     * Subclasses call this first, then derive their state from the attributes.
     */
    void applyAttributes(int[] ids, String[] values, int count) {
        for (int i = 0; i < count; i++) {
            // indexOf also sees attributes already on the element, so a parsed value never
            // replaces one stored earlier.
            if (ids[i] >= 0 && indexOf(ids[i]) < 0) {
                store(ids[i], values[i]);
            }
        }
        // The whole batch gets one version bump and sends no attrModified event.
        doc.version++;
    }

    /** Attribute parsed as a decimal number; -1 when absent or not a number. */
    public int getAttributeAsInt(String name) {
        String value = getAttribute(name);
        if (value == null) {
            return -1;
        }
        value = value.trim();
        // Only the leading run of digits counts: " 42px" gives 42, while "x1", "-5" and "" give
        // -1.
        int end = 0;
        while (end < value.length() && Character.isDigit(value.charAt(end))) {
            end++;
        }
        // Ten or more digits could exceed Integer.MAX_VALUE (2147483647), so they give -1. With at
        // most nine digits, parseInt cannot fail.
        if (end == 0 || end > 9) {
            return -1;
        }
        return Integer.parseInt(value.substring(0, end));
    }

    private int attrId(String name) {
        return Names.instance.getAttrId(doc.documentNamespace, name);
    }

    ////////////////////////// parser and tree rules ////////////////////////////

    boolean getSynthetic() {
        return synthetic;
    }

    void setSynthetic(boolean synthetic) {
        this.synthetic = synthetic;
    }

    /** Takes over the attributes this element lacks and the children of a duplicate element. */
    void merge(DElement other) {
        for (int i = 0; i < other.attrCount; i++) {
            if (indexOf(other.attrIds[i]) < 0) {
                store(other.attrIds[i], other.attrValues[i]);
            }
        }
        // appendChild moves each child out of other, so other.first advances until other has no
        // children left.
        while (other.first != null) {
            appendChild(other.first);
        }
        // Attributes taken over through store send no attrModified event.
        doc.version++;
    }

    /** Fresh table of the attributes under their lower-case names. */
    Hashtable getParams() {
        Hashtable params = new Hashtable();
        for (int i = 0; i < attrCount; i++) {
            String name = Names.instance.getAttrName(attrIds[i]);
            // Ids without a name are left out. Values are never null, because store removes an
            // attribute on null, and Hashtable rejects null values.
            if (name != null) {
                params.put(name.toLowerCase(), attrValues[i]);
            }
        }
        return params;
    }

    boolean isFormControl() {
        return nameId == 15 || nameId == 47 || nameId == 71 || nameId == 82;
    }

    /** Enabled form controls other than hidden inputs, and links and areas with an href. */
    boolean isFocusable() {
        if (isFormControl()) {
            return getAttr(38) == null && !(nameId == 47 && "hidden".equalsIgnoreCase(getAttr(111)));
        }
        return (nameId == 1 || nameId == 6) && getAttr(46) != null;
    }

    ////////////////////////// inline style ////////////////////////////

    /**
     * The style attribute as a declaration, parsed on first use and kept until the attribute
     * changes. Parsing it is not a document change, so the version stays as it was.
     */
    public CSSStyleDeclaration getStyle() {
        if (inlineStyle == null) {
            // A declaration is created even when there is no style attribute, and it stays cached
            // until that attribute changes.
            inlineStyle = DOM.getInstance().createDStyleDeclaration(null, this);
            String css = getAttr(105);
            if (css != null) {
                int version = doc.version;
                inlineStyle.setCssText(css);
                doc.version = version;
            }
        }
        return inlineStyle;
    }

    ////////////////////////// Node ////////////////////////////

    public short getNodeType() {
        return ELEMENT_NODE;
    }

    public String getNodeName() {
        return getTagName();
    }

    public String getLocalName() {
        return Names.instance.getTagName(nameId);
    }

    public String getNamespaceURI() {
        return Names.instance.getNamespaceURI(doc.documentNamespace);
    }

    public String getPrefix() {
        if (qualifiedName == null) {
            return null;
        }
        // The prefix is the text before the first colon, e.g. "svg" for "svg:rect". qualifiedName
        // must therefore contain a colon.
        return qualifiedName.substring(0, qualifiedName.indexOf(':'));
    }

    public NamedNodeMap getAttributes() {
        // Each call returns a new map over this element.
        return new AttributeMap(this);
    }

    public boolean hasAttributes() {
        return attrCount > 0;
    }

    public Node cloneNode(boolean deep) {
        DElement copy = doc.createElementForTag(nameId);
        copy.qualifiedName = qualifiedName;
        copy.synthetic = synthetic;
        for (int i = 0; i < attrCount; i++) {
            // Copying uses store, not setAttr, so it bumps no version and sends no events.
            // allIndex and the cached inline style are not copied.
            copy.store(attrIds[i], attrValues[i]);
        }
        if (deep) {
            for (DNode n = first; n != null; n = n.next) {
                Node child = n.cloneNode(true);
                // Children whose clone is null are skipped.
                if (child != null) {
                    copy.appendChild(child);
                }
            }
        }
        return copy;
    }

    ////////////////////////// Element ////////////////////////////

    /** Upper-case name in HTML documents, the source name otherwise. */
    public String getTagName() {
        if (qualifiedName != null) {
            return qualifiedName;
        }
        String name = Names.instance.getTagName(nameId);
        // qualifiedName takes precedence even in HTML documents, so a prefixed name keeps its
        // case.
        return doc.documentNamespace == Names.HTML ? name.toUpperCase() : name;
    }

    /** Unlike the DOM, null (not "") when the attribute is absent. */
    public String getAttribute(String name) {
        int id = attrId(name);
        return id < 0 ? null : getAttr(id);
    }

    public void setAttribute(String name, String value) {
        setAttr(attrId(name), value);
    }

    public void removeAttribute(String name) {
        setAttr(attrId(name), null);
    }

    public boolean hasAttribute(String name) {
        return getAttribute(name) != null;
    }

    public Attr getAttributeNode(String name) {
        int id = attrId(name);
        String value = id < 0 ? null : getAttr(id);
        if (value == null) {
            return null;
        }
        DAttr attr = doc.createAttr(id);
        attr.setValue(value);
        return attr;
    }

    public Attr setAttributeNode(Attr newAttr) {
        // The old node is read before the set so it can be returned. It is null when the attribute
        // was absent or the name is unknown.
        Attr old = getAttributeNode(newAttr.getName());
        setAttribute(newAttr.getName(), newAttr.getValue());
        return old;
    }

    public Attr removeAttributeNode(Attr oldAttr) {
        Attr old = getAttributeNode(oldAttr.getName());
        removeAttribute(oldAttr.getName());
        return old;
    }

    public NodeList getElementsByTagName(String name) {
        return new DNodeList(this, name);
    }

    public String getAttributeNS(String namespaceURI, String localName) {
        // The namespace argument is ignored. Attributes are looked up by local name in the
        // document's namespace.
        return getAttribute(localName);
    }

    public void setAttributeNS(String namespaceURI, String qualifiedName, String value) {
        // The prefix is stripped, so "x:title" becomes "title". Without a colon, indexOf gives -1
        // and the whole name is used.
        setAttribute(qualifiedName.substring(qualifiedName.indexOf(':') + 1), value);
    }

    public void removeAttributeNS(String namespaceURI, String localName) {
        removeAttribute(localName);
    }

    public Attr getAttributeNodeNS(String namespaceURI, String localName) {
        return getAttributeNode(localName);
    }

    public Attr setAttributeNodeNS(Attr newAttr) {
        return setAttributeNode(newAttr);
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        return getElementsByTagName(localName);
    }

    public boolean hasAttributeNS(String namespaceURI, String localName) {
        return hasAttribute(localName);
    }

    public TypeInfo getSchemaTypeInfo() {
        return null;
    }

    public void setIdAttribute(String name, boolean isId) {
    }

    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) {
    }

    public void setIdAttributeNode(Attr idAttr, boolean isId) {
    }

    ////////////////////////// HTMLElement ////////////////////////////

    public String getId() {
        return getAttr(50);
    }

    public void setId(String id) {
        setAttr(50, id);
    }

    public String getTitle() {
        return getAttr(110);
    }

    public void setTitle(String title) {
        setAttr(110, title);
    }

    public String getLang() {
        return getAttr(53);
    }

    public void setLang(String lang) {
        setAttr(53, lang);
    }

    public String getDir() {
        return getAttr(37);
    }

    public void setDir(String dir) {
        setAttr(37, dir);
    }

    public String getClassName() {
        return getAttr(21);
    }

    public void setClassName(String className) {
        setAttr(21, className);
    }
}
