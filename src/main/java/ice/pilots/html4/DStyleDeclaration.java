/*
 * Keeps CSS declarations as a linked list of DeclNode entries keyed by property kind, with
 * propertyCount tracking the list length; names CssPropertyParser cannot parse go to a separate
 * extraValues table. Script access through setDynamicValue and getDynamicValue turns camelCase
 * names into hyphenated CSS names before calling setProperty or getPropertyValue. A change to an
 * inline declaration goes to the view's applyStyleChange or bumps the document version, and a
 * change to a rule's declaration invalidates that rule, as markChanged decides.
 */
package ice.pilots.html4;

import ice.storm.DynamicObject;

import java.util.Hashtable;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;

/**
 * style declaration of a css rule or of an element's inline style
 *
 * it currently doesn't take the css property priority in to account
 */
public class DStyleDeclaration implements DynamicObject, CSSStyleDeclaration {

    public String toString() {
        return "CssStyleDeclaration";
    }

    public boolean setDynamicValue(String name, Object hint, Object arg) {
        int i = 0;
        String tmp = name;
        // Each uppercase letter becomes a hyphen plus its lowercase form and i skips past both,
        // e.g. backgroundColor becomes background-color; when the text before the letter is pixel,
        // that part is dropped, so pixelLeft becomes left.
        while (i < tmp.length()) {
            char ch = tmp.charAt(i);
            if (ch >= 'A' && ch <= 'Z') {
                String prefix = tmp.substring(0, i) + "-";
                //TODO this is bad
                if (prefix.equals("pixel-")) {
                    prefix = "";
                }
                tmp = prefix +
                        Character.toLowerCase(ch) + tmp.substring(i + 1);
                i++;
            }
            i++;
        }
        // A null arg reaches setProperty as null, which removes the property; the call always
        // reports success.
        setProperty(tmp, arg == null ? null : arg.toString(), "");
        return true;
    }

    public Object getDynamicValue(String name, Object hint) {
        // extraValues is checked with the raw name before any conversion; only a hit there
        // bypasses the parsed list.
        if (extraValues != null) {
            Object ret = extraValues.get(name);
            if (ret != null) {
                return ret;
            }
        }
        int i = 0;
        String tmp = name;
        while (i < tmp.length()) {
            char ch = tmp.charAt(i);
            if (ch >= 'A' && ch <= 'Z') {
                String prefix = tmp.substring(0, i) + "-";
                //TODO this is bad
                if (prefix.equals("pixel-")) {
                    prefix = "";
                }
                tmp = prefix +
                        Character.toLowerCase(ch) + tmp.substring(i + 1);
                i++;
            }
            i++;
        }
        return getPropertyValue(tmp);
    }

    public boolean hasDynamicValue(String name, Object hint) {
        return false;
    }

    final void markChanged() {
        // With an owning element the document version is bumped; otherwise the parent rule is
        // invalidated, so one of the two must be non-null.
        if (element != null) {
            element.doc.version++;
        } else {
            parentRule.invalidate();
        }
    }
    DeclNode properties;
    private Hashtable extraValues = null;
    private int propertyCount = 0;
    private DCSSRule parentRule;
    private DElement element;

    private void addProperty(DeclNode sp) {
        if (properties != null) {
            DeclNode cur = properties;
            while (cur != null) {
                // An entry of the same kind already present takes the new type and value in place,
                // the new node is not linked and propertyCount is unchanged; otherwise the node is
                // linked at the tail and the count grows by one per node in the appended chain.
                if (cur.kind == sp.kind) {
                    // Only the latest one is kept
                    cur.type = sp.type;
                    cur.value = sp.value;
                    return;
                }
                if (cur.next == null) {
                    break;
                }
                cur = cur.next;
            }
            cur.next = sp;
        } else {
            properties = sp;
        }
        while (sp != null) {
            propertyCount++;
            sp = sp.next;
        }
    }

    private void appendProperty(DeclNode sp) {
        // Links at the tail without checking for an entry of the same kind, so unlike addProperty
        // it can leave duplicates.
        if (properties == null) {
            properties = sp;
        } else {
            DeclNode cur = properties;
            while (cur.next != null) {
                cur = cur.next;
            }
            cur.next = sp;
        }
        while (sp != null) {
            propertyCount++;
            sp = sp.next;
        }
    }

    void setProperties(DeclNode sp) {
        // Replaces the whole list and recounts it from scratch.
        this.properties = sp;
        propertyCount = 0;
        while (sp != null) {
            propertyCount++;
            sp = sp.next;
        }
    }

    public CSSRule getParentRule() {
        return parentRule;
    }

    public String item(int index) {
        // Indexes follow list order and return the property name, not its value.
        if (index < 0 || index >= propertyCount) {
            return null;
        }
        DeclNode prop = properties;
        while (index > 0) {
            prop = prop.next;
            index--;
        }
        return CssPropertyParser.nameOf(prop.kind);
    }

    public int getLength() {
        return propertyCount;
    }

    /**
     * A null or empty value removes the property. Names that CssPropertyParser does not know are kept
     * as plain strings in extraValues and never reach the view.
     */
    public void setProperty(String propertyName, String value, String priority) {
        if (value == null || value.length() == 0) {
            removeProperty(propertyName);
            return;
        }
        // id holds the name length: the name fills the first id chars of the buffer and the value
        // the rest, e.g. color and red give colorred with the value starting at 5.
        int id = propertyName.length();
        char[] declaration = new char[id + value.length()];
        propertyName.getChars(0, id, declaration, 0);
        value.getChars(0, value.length(), declaration, id);

        DeclNode sp = CssPropertyParser.parseDeclaration(declaration, 0, id, id, declaration.length - id);
        if (sp != null) {
            //add property to inline style
            addProperty(sp);
            if (element != null) {
                Object obj = element.doc.getDefaultView();
                if (obj != null) {
                    // When the view applies the change itself, markChanged is skipped.
                    if (((TheView) obj).applyStyleChange(element, sp)) {
                        return;
                    }
                }
            }
            markChanged();
        } else {
            //NOT A CSS Property, add to extra values
            if (extraValues == null) {
                extraValues = new Hashtable();
            }
            // Unparsed names are stored as given and never go through markChanged; priority is not
            // used anywhere here.
            extraValues.put(propertyName, value);
        }
    }

    public String getPropertyPriority(String name) {
        return "";
    }

    public String removeProperty(String name) {
        if (properties == null) {
            return "";
        }
        char[] propNameChars = name.toCharArray();
        // Unknown names or an empty list return "" with no change; otherwise the first entry of
        // that kind is unlinked, the count drops by one and the name itself is returned, not the
        // old value.
        int id = CssPropertyParser.lookupId(propNameChars, 0, propNameChars.length);
        if (id < 0) {
            return "";
        }
        DeclNode cur = properties;
        if (cur.kind == id) {
            properties = cur.next;
            cur.next = null;
            propertyCount--;
            markChanged();
            return name;
        }
        while (cur.next != null) {
            if (cur.next.kind == id) {
                DeclNode prop = cur.next;
                cur.next = prop.next;
                prop.next = null;
                propertyCount--;
                markChanged();
                return name;
            }
            cur = cur.next;
        }
        return "";
    }

    protected void setPropertyData(String name, Object data, int id) {
        // The property must already exist, since findProperty returns null for a missing or
        // unknown name.
        DeclNode sp = findProperty(name);
        sp.value = data;
        sp.type = id;
    }

    protected Object[] getPropertyData(String name) {
        DeclNode prop = findProperty(name);
        if (prop != null) {
            // Holds the value text, the type boxed as Integer, and the raw value object.
            Object[] ret = new Object[3];
            ret[0] = prop.toString();
            ret[1] = new Integer(prop.type);
            ret[2] = prop.value;
            return ret;
        }
        return null;
    }

    private DeclNode findProperty(String name) {
        char[] propNameChars = name.toCharArray();
        int id = CssPropertyParser.lookupId(propNameChars, 0, propNameChars.length);
        if (id < 0) {
            return null;
        }
        DeclNode cur = properties;
        while (cur != null) {
            if (cur.kind == id) {
                return cur;
            }
            cur = cur.next;
        }
        return null;
    }

    public CSSValue getPropertyCSSValue(String propertyName) {
        return null;
    }

    public String getPropertyValue(String name) {
        DeclNode property = findProperty(name);
        return property == null ? null : property.toString();
    }

    /**
     * The parsed declarations replace the existing ones; text without a declaration leaves them.
     */
    public void setCssText(String cssText) {
        DefaultCssCallback l = new DefaultCssCallback();
        CssParser parser = new CssParser();
        parser.setLexCallback(l);
        parser.parseInlineDeclaration(cssText);
        // Declarations are replaced as a whole and markChanged runs, but the view's
        // applyStyleChange is not called and extraValues stays as it was.
        DeclNode sp = l.takeDeclarations();
        if (sp != null) {
            setProperties(sp);
            markChanged();
        }
    }

    public String getCssText() {
        StringBuffer declarations = new StringBuffer();
        DeclNode cur = properties;
        while (cur != null) {
            // Each entry is written as name, colon, value and a semicolon with a trailing space,
            // e.g. "color: red; ".
            declarations.append(CssPropertyParser.nameOf(cur.kind));
            declarations.append(": ");
            declarations.append(cur.toString());
            declarations.append("; ");
            cur = cur.next;
        }
        return declarations.toString();
    }

    protected DStyleDeclaration(DCSSRule parentRule, DElement element) {
        this.parentRule = parentRule;
        this.element = element;
    }
}
