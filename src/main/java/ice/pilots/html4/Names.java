package ice.pilots.html4;

import java.util.HashMap;

/**
 * Tag, attribute and namespace names and the numeric ids the DOM, the parser sink and the CSS
 * selectors compare with. Tag ids run from 0 (#document) to 92 (#text), attribute ids from 1 to
 * 121, in one id space for every namespace. Namespace 2 is HTML 4 and looks names up ignoring
 * case; the other namespaces (0 plain XML, 1 XHTML) use the same tables case-sensitively.
 */
public class Names {
    /**
     * Namespace ids index the namespaces table below, so the order of that table must match these
     * constants.
     */
    public static final int XML = 0;
    public static final int XHTML = 1;
    public static final int HTML = 2;

    private static final String[] namespaces = {
        "", "http://www.w3.org/1999/xhtml", "http://www.w3.org/TR/REC-html40"
    };

    /**
     * The position of each name is its tag id. Inserting a name shifts every later id that the DOM
     * and the selectors compare numerically.
     */
    private static final String[] tags = {
        "#document", "a", "abbr", "acronym", "address", "applet", "area", "b", "base", "basefont",
        "bdo", "big", "blockquote", "body", "br", "button", "caption", "center", "cite", "code",
        "col", "colgroup", "dd", "del", "dfn", "dir", "div", "dl", "dt", "em",
        "fieldset", "font", "form", "frame", "frameset", "h1", "h2", "h3", "h4", "h5",
        "h6", "head", "hr", "html", "i", "iframe", "img", "input", "ins", "isindex",
        "kbd", "label", "legend", "li", "link", "map", "menu", "meta", "noframes", "noscript",
        "object", "ol", "optgroup", "option", "p", "param", "pre", "q", "s", "samp",
        "script", "select", "small", "span", "strike", "strong", "style", "sub", "sup", "table",
        "tbody", "td", "textarea", "tfoot", "th", "thead", "title", "tr", "tt", "u",
        "ul", "var", "#text"
    };

    /**
     * Index 0 is null so attribute ids start at 1. The null before "event" leaves id 120 without a
     * name, so it never resolves.
     */
    private static final String[] attrs = {
        null, "abbr", "accept-charset", "accept", "accesskey", "action", "align", "alink", "alt",
        "archive", "axis",
        "background", "bgcolor", "border", "cellpadding", "cellspacing", "char", "charoff",
        "charset", "checked", "cite",
        "class", "classid", "clear", "code", "codebase", "codetype", "color", "cols", "colspan",
        "compact",
        "content", "coords", "data", "datetime", "declare", "defer", "dir", "disabled", "enctype",
        "face",
        "for", "frame", "frameborder", "headers", "height", "href", "hreflang", "hspace",
        "http-equiv", "id",
        "ismap", "label", "lang", "language", "link", "longdesc", "marginheight", "marginwidth",
        "maxlength", "media",
        "method", "multiple", "name", "nohref", "noresize", "noshade", "nowrap", "object",
        "onblur", "onchange",
        "onclick", "ondblclick", "onfocus", "onkeydown", "onkeypress", "onkeyup", "onload",
        "onmousedown", "onmousemove", "onmouseout",
        "onmouseover", "onmouseup", "onreset", "onselect", "onsubmit", "onunload", "profile",
        "prompt", "readonly", "rel",
        "rev", "rows", "rowspan", "rules", "scheme", "scope", "scrolling", "selected", "shape",
        "size",
        "span", "src", "standby", "start", "style", "summary", "tabindex", "target", "text",
        "title",
        "type", "usemap", "valign", "value", "valuetype", "version", "vlink", "vspace", "width",
        null,
        "event"
    };

    // Created after the tables above, which the constructor reads.
    public static final Names instance = new Names();

    private final HashMap tagIds = new HashMap();
    private final HashMap attrIds = new HashMap();

    private Names() {
        // "#document" and "#text" are node names, not tags the parser may produce.
        for (int i = 1; i < tags.length - 1; i++) {
            tagIds.put(tags[i], Integer.valueOf(i));
        }
        for (int i = 0; i < attrs.length; i++) {
            if (attrs[i] != null) {
                attrIds.put(attrs[i], Integer.valueOf(i));
            }
        }
    }

    private static int lookup(HashMap table, int ns, String name) {
        // A namespace id outside 0 to 2 gives -1, like an unknown name.
        if (name == null || ns < 0 || ns >= namespaces.length) {
            return -1;
        }
        if (ns == HTML) {
            // Only HTML folds case, so "DIV" resolves in HTML but gives -1 in XML and XHTML.
            name = name.toLowerCase();
        }
        Integer id = (Integer) table.get(name);
        return id == null ? -1 : id.intValue();
    }

    /** Namespace id of a URI; null or "" is 0 (XML without a namespace), unknown URIs give -1. */
    public int getNamespace(String uri) {
        if (uri == null) {
            return XML;
        }
        for (int i = 0; i < namespaces.length; i++) {
            if (namespaces[i].equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getNamespaceURI(int ns) {
        // Namespace 0 has no URI, so it gives null rather than "".
        return ns > XML && ns < namespaces.length ? namespaces[ns] : null;
    }

    public int getTagId(int ns, String name) {
        return lookup(tagIds, ns, name);
    }

    public int getTagId(int ns, char[] buf, int off, int len) {
        // Builds a String on every call.
        return lookup(tagIds, ns, new String(buf, off, len));
    }

    public int getAttrId(int ns, String name) {
        return lookup(attrIds, ns, name);
    }

    public int getAttrId(int ns, char[] buf, int off, int len) {
        return lookup(attrIds, ns, new String(buf, off, len));
    }

    /** Lower-case tag name, or null for an id outside the table. */
    public String getTagName(int tagId) {
        // Gives "#document" for 0 and "#text" for 92, although the lookups never return those ids.
        return tagId >= 0 && tagId < tags.length ? tags[tagId] : null;
    }

    public String getAttrName(int attrId) {
        return attrId >= 0 && attrId < attrs.length ? attrs[attrId] : null;
    }
}
