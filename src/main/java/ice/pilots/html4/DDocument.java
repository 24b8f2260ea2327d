/*
 * Implements the DOM Document, HTMLDocument, event, view and style interfaces for an HTML or XML
 * tree that is driven by an attached pilot. The document holds a single root element, set through
 * attachRootElement. Head, body, title and the cached all, maps, forms and images collections are
 * all found by walking down from that root. Changes to presentation, such as link colours, body
 * colours, style sheets and root attachment, increment the version counter. Writing, navigation
 * and property-change notices are forwarded to the pilot. reset clears state derived from the tree
 * so the document can be reused, while dispose also drops the pilot, the event dispatcher and the
 * style registry.
 */
package ice.pilots.html4;

import ice.storm.PilotContext;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.stylesheets.DocumentStyle;
import org.w3c.dom.stylesheets.StyleSheetList;
import org.w3c.dom.views.AbstractView;

public class DDocument extends DNode implements
                org.w3c.dom.views.DocumentView,
                DocumentEvent,
                DocumentStyle, HTMLDocument, Document {

    private String defaultCharset;

    /**
     * Built lazily by getAll over the root element and set back to null by reset.
     */
    private DAllList allElements;
    private DElement rootElement;
    private ThePilot pilot;
    /**
     * Created in the constructor and given the pilot as default listener in attachPilot. dispose
     * nulls it, after which dispatchDOMEvent drops events.
     */
    EventDispatcher eventHandler;
    /**
     * Namespace that createElement and createAttribute use to map names to ids. setDocumentMode
     * switches it between HTML and XML.
     */
    int documentNamespace = Names.HTML;
    boolean loading = false;
    private String defaultTarget = "_self";
    private DRange selection;

    /**
     * These three collections are cached on first use and cleared by reset. Anchors, links and
     * applets are instead rebuilt on every call.
     */
    private DNodeList maps;
    private DNodeList forms;
    private DNodeList images;
    private StyleSheetRegistry styleSheets;
    private String vLinkColor;

    private String linkColor;

    /**
     * Kept in step with defaultCharset by setDefaultCharset, and read through isMultiByte.
     */
    private boolean multiByteCharset = false;

    /**
     * Written by storeLocation and returned by getLocation. setLocation leaves it alone and only
     * asks the pilot to render.
     */
    private Object location;

    EventListener eventListener;

    /**
     * Change counter bumped by the colour setters, by style sheet additions and removals, and by
     * root attachment. reset returns it to zero.
     */
    int version = 0;

    /* base URL against which relative URLs are resolved */
    URL baseURL = null;

    boolean isMultiByte() {
        return multiByteCharset;
    }

    /**
     * Normalizes the name first, so an alias such as Shift_JIS matches the SJIS entry. A name the
     * platform rejects is compared exactly as given.
     */
    private void checkMultiByteCharset(String charset) {
        charset = resolveCharset(charset);

        multiByteCharset = charset.equals("JISAutoDetect") ||
                charset.equals("EUC_JP") ||
                charset.equals("ISO2022JP") ||
                charset.equals("MS932") ||
                charset.equals("SJIS") ||
                charset.equals("EUC_KR") ||
                charset.equals("ISO2022KR") ||
                charset.equals("Johab") ||
                charset.equals("MS949") ||
                charset.equals("EUC_CN") ||
                charset.equals("GBK") ||
                charset.equals("ISO2022CN") ||
                charset.equals("MS936") ||
                charset.equals("Big5") ||
                charset.equals("EUC_TW") ||
                charset.equals("MS950")
                ;
    }

    /**
     * Returns the reader's own name for the charset, or the argument unchanged when the platform
     * cannot build a reader for it.
     */
    private String resolveCharset(String charset) {
        try {
            InputStreamReader reader;
            // A null or empty charset falls back to the platform default converter.
            if (charset != null && charset.length() != 0) {
                // Nothing is read from the empty stream. The reader is built only so its encoding
                // name can be asked for.
                reader = new InputStreamReader(InputStream.nullInputStream(), charset);
            } else {
                reader = new InputStreamReader(InputStream.nullInputStream());
            }
            // Swaps the caller's alias for the reader's historical encoding name (Shift_JIS gives
            // SJIS), so the multi-byte check below only has to list those names.
            charset = reader.getEncoding();
        } catch (UnsupportedEncodingException | IllegalArgumentException uee) {
        }
        // Still holds the caller's name when building the reader failed.
        return charset;
    }

    /**
     * Namespace-aware lookup and creation, node import, comments, fragments and similar factories
     * answer null for any arguments.
     */
    public NodeList getElementsByTagNameNS(String namespaceURI, String tagName) {
        return null;
    }

    public Attr createAttributeNS(String namespaceURI, String qualifiedName) {
        return null;
    }

    public Element createElementNS(String namespaceURI, String tagName) {
        return null;
    }

    public Node importNode(Node src, boolean deep) {
        return null;
    }

    void storeLocation(Object content) {
        location = content;
    }

    /**
     * Renders the string form of content in the pilot's own viewport. Without a pilot the call is
     * ignored.
     */
    public void setLocation(Object content) {
        if (pilot == null)
            return;
        String target = pilot.getViewportId();
        pilot.getPilotContext().renderContent(content.toString(), null, target);
    }

    /**
     * Gets the location attribute of the Document object
     *
     * @return The location value
     * @see #setLocation
     */
    public Object getLocation() {
        return location;
    }

    /**
     * Sets the vLinkColor attribute of the DDocument object
     *
     * @param vLinkColor Replacement color value
     */
    public void setVLinkColor(String vLinkColor) {
        this.vLinkColor = vLinkColor;
        version++;
    }

    /**
     * Gets the vLinkColor attribute of the DDocument object
     *
     * @return The current vLinkColor value;
     */
    public String getVLinkColor() {
        return vLinkColor;
    }

    /**
     * The active link colour is not stored, and the getter always gives an empty string.
     */
    public void setALinkColor(String aLink) {
    }

    public String getALinkColor() {
        return "";
    }

    /**
     * Sets the default link color for the document
     *
     * @param linkColor Replacement color value
     */
    public void setLinkColor(String linkColor) {
        this.linkColor = linkColor;
        version++;
    }

    public String getLinkColor() {
        return linkColor;
    }


    /**
     * Sets the background color for the DDocument instance. This is a passthrough to set the
     * background color attribute on the body element
     *
     * @param color Color value
     */
    public void setBgColor(String color) {
        DElement body = (DElement) getBody();
        if (body != null) {
            // 12: background color attribute id
            body.setAttributeValue(12, color);
        }
        // Bumped even when no body was found and nothing was set.
        version++;
    }

    /**
     * Returns null before a root exists or when the root has no body child.
     */
    public String getBgColor() {
        DElement body = (DElement) getBody();
        if (body != null) {
            return body.getAttributeValue(12);
        }
        return null;
    }

    /**
     * Sets the Foreground Color of the DDocument
     *
     * @param color The replacement color value
     */
    public void setFgColor(String color) {
        DElement body = (DElement) getBody();
        if (body != null) {
            // 109: text color attribute id
            body.setAttributeValue(109, color);
        }
        version++;
    }

    public String getFgColor() {
        DElement body = (DElement) getBody();
        if (body != null) {
            return body.getAttributeValue(109);
        }
        return null;
    }

    /**
     * Parses the HTML contained in the string
     *
     * @param container  Element to which the source html will be appended
     * @param sourcecode HTML to parse
     */
    void parseHtml(DNode container, String sourcecode) {

        // Lexes the string with HtmlParser, using a DOMBuilder as the callback so parsed nodes are
        // appended under container. An exception ends parsing silently and keeps the nodes already
        // built.
        try {
            Reader r = new StringReader(sourcecode);
            DOMBuilder domb = new DOMBuilder(this, container, pilot);
            HtmlParser htmlParser = new HtmlParser();
            htmlParser.setLexCallback(domb);
            htmlParser.setReader(r);
            htmlParser.parse();
        } catch (Exception ex) {
        }
    }

    /**
     * Together with fireRenderBegin, reports the contentRendering property with a null old value.
     * Nothing is sent without a pilot.
     */
    void fireRenderEnd() {
        if (pilot != null)
            pilot.firePropertyChange("contentRendering", null, "end");
    }

    void refreshPilot() {
        if (pilot != null) {
            pilot.refresh();
        }
    }

    void fireRenderBegin() {
        if (pilot != null)
            pilot.firePropertyChange("contentRendering", null, "begin");
    }

    void firePropertyChange(String pname, Object old, Object _new) {
        if (pilot != null)
            pilot.firePropertyChange(pname, old, _new);
    }


    /**
     * Gets the head element among the direct children of the root element
     *
     * @return The head element, or null if there is none
     */
    public DElement getHead() {
        // Scans only the root's direct children, in order, and stops at the first match, so a
        // nested element with that id is not found.
        if (rootElement == null)
            return null;
        DNode node = rootElement.firstChild();
        while (node != null && node.getNameId() != 41) {
            node = node.next;
        }
        // The loop ends either on the match or on null, and casting null is allowed.
        return (DElement) node;
    }

    String getDefaultTarget() {
        return defaultTarget;
    }

    void setDefaultTarget(String targetname) {
        this.defaultTarget = targetname;
    }

    /**
     * Drops everything from the first '?' so relative resolution starts from the path; for example
     * /p/a.html?x=1 is stored as /p/a.html. If the shortened form fails to parse, the original URL
     * is kept. Null is stored as is.
     */
    void setBaseURL(URL purl) {
        if (purl != null) {
            if (purl.getFile().indexOf('?') >= 0) {
                String external = purl.toExternalForm();
                String url = external.substring(0, external.indexOf('?'));
                try {
                    purl = new URL(url);
                } catch (Exception ignore) {
                }
            }
        }
        baseURL = purl;
    }

    /**
     * With a base URL, file is resolved against it, so b.html lands in the base's directory.
     * Without a base, file must be absolute. Malformed input gives null rather than an exception.
     */
    public URL resolveURL(String file) {
        URL purl;
        try {
            if (baseURL != null) {
                purl = new URL(baseURL, file);
            } else {
                purl = new URL(file);
            }
        } catch (Exception ex) {
            return null;
        }
        return purl;
    }

    /**
     * Style sheet changes need the registry, which dispose nulls, so they belong before dispose.
     */
    public void removeStyleSheet(DStyleSheet ss) {
        styleSheets.remove(ss);
        version++;
    }

    public void addStyleSheet(DStyleSheet ss) {
        styleSheets.add(ss);
        version++;
    }


    /**
     * Looks up a dynamic value, falling back to the named elements of the document
     *
     * @param key     The name to look up
     * @param context The lookup context
     * @return The dynamicValue value
     */
    public Object getDynamicValue(String key, Object context) {
        // An inherited dynamic value wins. Only when none is found and a root exists is the key
        // tried as a name in the all collection.
        Object result = super.getDynamicValue(key, context);
        if (result == null && rootElement != null) {
            result = getAll().namedItem(key);
        }
        return result;
    }

    public DRange getSelection() {
        // Created once and then reused. reset empties it in place, and only dispose drops it.
        if (selection == null) {
            selection = createSelection();
        }
        return selection;
    }

    /**
     * Gets the complete list of all elements contained within the document.
     *
     * @return The all value
     */
    public DAllList getAll() {
        // Built once against the root present at that moment and kept until reset clears it.
        if (allElements == null) {
            allElements = new DAllList(rootElement, true);
        }
        return allElements;
    }

    /**
     * A fixed size, not taken from any view.
     */
    public int getHeight() {
        return 600;
    }

    public int getWidth() {
        return 600;
    }

    /**
     * Unlike createElement, the namespace comes from the ns string rather than documentNamespace.
     * A negative tag id, meaning an unknown name, gives null.
     */
    public Element createElementWithNameSpace(String name, String ns) {
        int namespace = Names.instance.getNamespace(ns);
        int tid = Names.instance.getTagId(namespace, name);
        if (tid < 0)
            return null;
        return createElementForTag(tid);
    }

    public AbstractView getDefaultView() {
        if (pilot != null) {
            return pilot.getView();
        }
        return null;
    }

    public StyleSheetList getStyleSheets() {
        return styleSheets;
    }

    /**
     * Null before a root exists; otherwise answered by the all list.
     */
    public NodeList getElementsByName(String tagname) {
        if (rootElement == null)
            return null;
        return getAll().nodesByName(tagname);
    }

    public Element getElementById(String elementId) {
        if (rootElement == null)
            return null;
        return getAll().elementById(elementId);
    }

    /**
     * Appends each object's string form to content in order, then a newline, and hands the result
     * to the pilot, which must be attached.
     */
    public void writeln(String content, Object[] objects) {
        for (int i = 0; i < objects.length; i++) {
            content += objects[i].toString();
        }
        pilot.appendGeneratedContent(content + '\n');
    }

    /**
     * Same joining as writeln but with no trailing newline.
     */
    public void write(String content, Object[] objects) {
        for (int i = 0; i < objects.length; i++) {
            content += objects[i].toString();
        }
        pilot.appendGeneratedContent(content);
    }

    public void writeln(String content) {
        pilot.appendGeneratedContent(content + '\n');
    }

    public void write(String content) {
        pilot.appendGeneratedContent(content);
    }

    /**
     * open and close do nothing, because write output goes straight to the pilot.
     */
    public void close() {
    }

    public void open(Object[] objects) {
    }

    public void open() {
    }

    /**
     * The name and the multi-byte flag change together here.
     */
    void setDefaultCharset(String charset) {
        this.defaultCharset = charset;
        checkMultiByteCharset(charset);
    }

    public String getDefaultCharset() {
        return defaultCharset;
    }

    /**
     * Read from the stored HTTP header value. When it is missing, the string "0" is returned.
     */
    public String getLastModified() {
        String lastMod = (String) getDynamicValue("_http_last-modified", null);
        return lastMod == null ? "0" : lastMod;
    }

    /**
     * Adds cookie to the stored string, joined by '; ', unless it is already present: as the whole
     * string, followed by ';', or after '; ' at a position above zero. For example, stored a=1
     * plus b=2 gives a=1; b=2, and a second b=2 then hits the '; b=2' test and returns.
     */
    public void setCookie(String cookie) {
        String cookies = getCookie();
        String newCookies;
        if (cookies != null && cookies.length() != 0) {
            if (cookies.equals(cookie))
                return;
            if (cookies.indexOf(cookie + ";") >= 0)
                return;
            String v = "; " + cookie;
            if (cookies.indexOf(v) > 0)
                return;
            newCookies = cookies + v;
        } else {
            newCookies = cookie;
        }
        setDynamicValue("_http_set-cookie", null, newCookies);
        // After the local string is updated, the cookie and the base URL are passed to a static
        // method of a connection class loaded by name. Any exception, including a missing class,
        // skips that step.
        try {
            Class[] paramTypes = {URL.class, String.class};
            Class klass = Class.forName("ice.net.HttpURLConnection");
            Method m = klass.getMethod("hidden_addCookie", paramTypes);
            m.invoke(null, new Object[]{baseURL, cookie});
        } catch (Exception ignore) {
        }
    }

    /**
     * Returns an empty string rather than null when no cookie is stored.
     */
    public String getCookie() {
        String result = (String) getDynamicValue("_http_set-cookie", null);
        return result == null ? "" : result;
    }

    public HTMLCollection getMaps() {
        if (maps == null) {
            maps = new DNodeList(rootElement, "map");
        }
        return maps;
    }

    /**
     * Builds a new list on each call, unlike maps, forms and images.
     */
    public HTMLCollection getAnchors() {
        return new DNodeList(rootElement, "a", "name");
    }

    public HTMLCollection getForms() {
        if (forms == null) {
            forms = new DNodeList(rootElement, "form");
        }
        return forms;
    }

    public HTMLCollection getLinks() {
        return new DNodeList(rootElement, "a", "href");
    }

    public HTMLCollection getApplets() {
        return new DNodeList(rootElement, "applet");
    }

    public HTMLCollection getImages() {
        if (images == null) {
            images = new DNodeList(rootElement, "img");
        }
        return images;
    }

    /**
     * Ignored; getBody always finds the body by scanning the root's children.
     */
    public void setBody(HTMLElement element) {
    }

    /**
     * Same direct-child scan as getHead but with a different name id. A match is cast to DElement.
     */
    public HTMLElement getBody() {
        if (rootElement == null)
            return null;
        DNode node = rootElement.firstChild();
        while (node != null && node.getNameId() != 13) {
            node = node.next;
        }
        return (DElement) node;
    }

    public String getURL() {
        if (baseURL != null) {
            return baseURL.toExternalForm();
        }
        return null;
    }

    /**
     * Host part of baseURL, or null when there is no base.
     */
    public String getDomain() {
        if (baseURL != null) {
            return baseURL.getHost();
        }
        return null;
    }

    public String getReferrer() {
        return (String) getDynamicValue("_http_referrer", null);
    }

    /**
     * Ignored; getTitle reads the title element instead.
     */
    public void setTitle(String title) {
    }

    /**
     * Joins the node values of every direct child of the first title under head, so text split
     * across nodes comes back whole. With no head or no title, the result is an empty string.
     */
    public String getTitle() {
        DNode head = getHead();
        if (head == null)
            return "";
        DNode node = head.firstChild();
        while (node != null) {
            // 86: title element
            if (node.getNameId() == 86) {
                node = node.firstChild();
                String val = "";
                while (node != null) {
                    val += node.getNodeValue();
                    node = node.next;
                }
                return val;
            }
            node = node.next;
        }
        return "";
    }

    public NodeList getElementsByTagName(String tagName) {
        if (rootElement == null)
            return null;
        return new DNodeList(rootElement, tagName);
    }

    public EntityReference createEntityReference(String refname) {
        return null;
    }

    /**
     * Looked up in documentNamespace, so a name known in HTML mode may be unknown in XML mode.
     * Unknown names give null.
     */
    public Attr createAttribute(String attrName) {
        int aid = Names.instance.getAttrId(documentNamespace, attrName);
        if (aid < 0)
            return null;
        return new DAttr(this, aid);
    }

    public ProcessingInstruction createProcessingInstruction(String target, String data) {
        return null;
    }

    public CDATASection createCDATASection(String refname) {
        return null;
    }

    public Comment createComment(String data) {
        return null;
    }

    /**
     * Copies the whole string into a new char array, and the node is marked as not preformatted.
     */
    public Text createTextNode(String content) {
        char[] array = content.toCharArray();
        return new DTextNode(this, array, 0, array.length, false);
    }

    public DocumentFragment createDocumentFragment() {
        return null;
    }

    /**
     * Maps the tag through documentNamespace, then builds the matching subclass through
     * createElementForTag. An unknown tag gives null rather than a generic element.
     */
    public Element createElement(String tagname) {
        int eid = Names.instance.getTagId(documentNamespace, tagname);
        if (eid < 0)
            return null;
        return createElementForTag(eid);
    }

    public Element getDocumentElement() {
        return rootElement;
    }

    public DOMImplementation getImplementation() {
        return DOM.getInstance();
    }

    public DocumentType getDoctype() {
        return null;
    }

    public short getNodeType() {
        return Node.DOCUMENT_NODE;
    }

    public String getNodeName() {
        return "#document";
    }

    /**
     * Accepts only the first DElement. A second call, or a node that is not an element, returns
     * null and changes nothing. On success the node's parent becomes the document and version
     * moves.
     */
    DNode attachRootElement(DNode node) {
        if (rootElement != null)
            return null;
        if (!(node instanceof DElement))
            return null;
        rootElement = ((DElement) node);
        node.setParentNode(this);
        version++;
        return rootElement;
    }

    protected DAttr createAttr(int nameid) {
        return new DAttr(this, nameid);
    }

    protected DTextNode createText(char[] chars, int start, int length,
                                         boolean preformatted) {
        return new DTextNode(this, chars, start, length, preformatted);
    }

    /**
     * Picks the concrete element class from the tag id. Ids not listed get a plain DElement, and
     * two ids share DInputElement.
     */
    protected DElement createElementForTag(int nameId) {
        switch (nameId) {
            case 32: {
                // The form element gets the pilot's context, or null when no pilot is attached
                // yet.
                PilotContext context = null;
                if (pilot != null)
                    context = pilot.getPilotContext();
                return new DFormElement(this, nameId, context);
            }
            case 63:
                return new DOptionElement(this, nameId);
            case 45:
                return new DIFrameElement(this, nameId);
            case 15:
            case 47:
                return new DInputElement(this, nameId);
            case 46:
                return new DImageElement(this, nameId);
            case 1:
                return new DAnchorElement(this, nameId);
            case 71:
                return new DSelectElement(this, nameId);
            case 55:
                return new DMapElement(this, nameId);
            case 6:
                return new DAreaElement(this, nameId);
            case 82:
                return new DTextAreaElement(this, nameId);
            case 5:
                return new DAppletElement(this, nameId);
            default:
                return new DElement(this, nameId);
        }
    }

    void dispatchDOMEvent(DOMEvent ev) {
        // after dispose: a control losing focus as its page goes away still reports its change
        if (eventHandler != null) {
            eventHandler.dispatchEvent(ev);
        }
    }

    /**
     * Builds a UI event aimed at target and dispatches it immediately.
     */
    public void createDOMEventAndProcess(int type, DNode target) {
        DOMEvent ev = new DOMUIEvent(type, target, null);
        dispatchDOMEvent(ev);
    }

    /**
     * These factories only build the event; the caller dispatches it.
     */
    public DOMEvent createDOMEvent(int type) {
        return new DOMUIEvent(type);
    }

    public Event createEvent(String eventType) {
        return new DOMUIEvent(eventType);
    }

    DRange createSelection() {
        return new DRange(this);
    }

    public int getNameId() {
        return 0;
    }

    /**
     * Clears everything derived from the current tree, which lets a new root be attached, since
     * attachRootElement refuses while one is set. The selection is emptied but kept, and the pilot
     * restores its listeners. The visited-link colour, charset, base URL, default target and
     * location survive. It needs the dispatcher and registry, so it cannot follow dispose.
     */
    protected void reset() {
        loading = false;
        styleSheets.clear();
        eventHandler.reset();
        if (selection != null) {
            selection.empty();
        }
        rootElement = null;
        loading = false;
        linkColor = null;
        version = 0;
        allElements = null;
        images = null;
        forms = null;
        maps = null;
        dynamicValues = null;
        if (pilot != null) {
            pilot.restoreEventListeners();
        }
    }

    /**
     * true selects the HTML namespace and false plain XML. This affects later createElement and
     * createAttribute lookups.
     */
    void setDocumentMode(boolean html4) {
        if (html4)
            documentNamespace = Names.HTML;
        else
            documentNamespace = Names.XML;
    }

    /**
     * The pilot becomes both the dispatcher's default listener and eventListener. The dispatcher
     * already exists from the constructor.
     */
    protected void attachPilot(ThePilot pilot) {
        this.pilot = pilot;
        eventHandler.setDefaultListener(pilot);
        eventListener = pilot;
    }

    /**
     * reset must run first, while eventHandler and styleSheets still exist, because it uses both.
     */
    public void dispose() {
        reset();
        selection = null;
        eventHandler = null;
        styleSheets = null;
        pilot = null;
        eventListener = null;
        location = null;
    }

    // DOM level 3 Document: fixed answers for an HTML document without XML declaration.
    public String getInputEncoding() {
        return defaultCharset;
    }

    public String getXmlEncoding() {
        return null;
    }

    public boolean getXmlStandalone() {
        return false;
    }

    public void setXmlStandalone(boolean xmlStandalone) {
    }

    public String getXmlVersion() {
        return null;
    }

    public void setXmlVersion(String xmlVersion) {
    }

    public boolean getStrictErrorChecking() {
        return false;
    }

    public void setStrictErrorChecking(boolean strictErrorChecking) {
    }

    public String getDocumentURI() {
        return getURL();
    }

    /**
     * Resolved against the current base first. An unparseable value resolves to null and clears
     * the base.
     */
    public void setDocumentURI(String documentURI) {
        setBaseURL(resolveURL(documentURI));
    }

    public Node adoptNode(Node source) {
        return null;
    }

    public org.w3c.dom.DOMConfiguration getDomConfig() {
        return null;
    }

    public void normalizeDocument() {
        normalize();
    }

    public Node renameNode(Node n, String namespaceURI, String qualifiedName) {
        return null;
    }

    /**
     * Constructor for the DDocument object
     *
     * @param html4 Whether the document uses the HTML 4 namespace
     */
    protected DDocument(boolean html4) {
        // There is no parent node, and doc points to the document itself. The dispatcher and style
        // registry are created here because attachPilot, reset and the style sheet methods use
        // them.
        super(null);
        doc = this;
        setDocumentMode(html4);

        eventHandler = new EventDispatcher(this);
        styleSheets = new StyleSheetRegistry();
    }
}
