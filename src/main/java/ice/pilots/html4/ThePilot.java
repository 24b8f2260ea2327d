/*
 * Loads, parses and presents one HTML document, and handles its DOM events. init builds the
 * document, embedded-object manager, layout and view that the other methods share. clear resets
 * them for a new page and picks the encoding from the content type. parse then reads a
 * ContentLoader's stream into the document and either lays it out or builds frames from a
 * frameset. As an event listener it runs script handlers named after the event type, or on the
 * default-action phase follows links and updates the status line. dispose releases these objects
 * and sets their fields to null.
 */
package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.PilotContext;
import ice.storm.ScriptDriver;
import ice.storm.Scripter;
import ice.storm.StormPrinter;
import ice.storm.Viewport;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import ice.util.ClassAliases;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

public class ThePilot extends Pilot implements EventListener {
    /**
     * Set from the loader in parse and cleared by clear; returned by getCurrentLocation.
     */
    private String currentLocation;
    /**
     * Comes from a system property in init, the viewport "encoding" property in createComponent,
     * or setEncoding. clear copies it into encodingName unless the content type names a charset.
     */
    private String defaultEncoding;
    /**
     * Encoding of the page being loaded, passed to the parser and used as the document's default
     * charset.
     */
    private String encodingName;
    /**
     * Set when parse starts a meta refresh thread; cleared by clear and dispose.
     */
    boolean refreshPending;
    /**
     * One event object reused for every script handler call. The constructor creates it, and
     * handleEvent overwrites its fields before each call.
     */
    DOMUIEvent scriptEvent;
    private ComponentFactory componentFactory;
    private EmbeddedObjectManager objectManager;
    private CSSLayout layout;
    private TheView view;
    private DDocument document;
    /**
     * parsed is set only after a parse completes; together with bodyLoaded it makes finishLoad
     * fire the body load event at most once per page.
     */
    boolean parsed;
    boolean bodyLoaded;
    /**
     * When true, and the loader has a location, the parser is given this pilot so it can save the
     * source into lastParsedSource.
     */
    boolean saveSource;
    StringBuffer lastParsedSource;
    private StringBuffer generatedContent = null;
    /**
     * The buffer is created on the first append, so it stays null until content arrives.
     */
    public void appendGeneratedContent(String generatedContent) {
        if (this.generatedContent == null) {
            this.generatedContent = new StringBuffer();
        }
        this.generatedContent.append(generatedContent);
    }
    /**
     * Returns the collected text and resets the field, so each appended piece is handed out once;
     * returns null if nothing was appended since the last take or clear.
     */
    StringBuffer takeGeneratedContent() {
        StringBuffer answer = this.generatedContent;
        this.generatedContent = null;
        return answer;
    }
    /**
     * The default-action phase runs the built-in link behaviour. Every other phase runs a script
     * handler named "on" plus the event type.
     */
    public void handleEvent(Event e) {
        // Both casts assume the event comes from this document's own DOM classes.
        DOMEvent evt = (DOMEvent)e;
        DNode current = (DNode)e.getCurrentTarget();
        if (evt.eventPhase == DOMEvent.DEFAULT_ACTION_PHASE) {
            // Only elements have a default action here; other nodes return without one.
            if (!(current instanceof DElement)) {
                return;
            }
            DElement elem = (DElement)current;
            // Input elements perform their own submit or reset, and link handling is skipped for
            // them.
            if (elem instanceof DInputElement) {
                ((DInputElement)elem).submitOrReset();
                return;
            }
            // For a current element with tag id 55, the link is taken from the event's target
            // element instead.
            if (elem.tagId == 55) {
                elem = (DElement)e.getTarget();
            }
            // Only tag ids 1 and 6 are handled as links; with no href, or an href of exactly "#",
            // nothing happens.
            if (elem.tagId == 1 || elem.tagId == 6) {
                String href = elem.getAttr(46);
                if (href != null) {
                    if (!href.equals("#")) {
                        boolean isMap = false;
                        // Server-side image maps get the click coordinates appended as a query.
                        // For example, href "map" with clientX 10 and clientY 20 becomes
                        // "map?10,20".
                        if (elem.tagId == 1 && evt.target instanceof DImageElement && ((DImageElement)evt.target).getIsMap()) {
                            href = href + "?" + evt.clientX + "," + evt.clientY;
                            isMap = true;
                        }
                        // An explicit target attribute wins over the document's default target.
                        String target = elem.getAttr(108);
                        if (target == null) {
                            target = this.document.getDefaultTarget();
                        }
                        // If the href cannot be resolved against the document's base URL, the raw
                        // text is shown and opened as is.
                        URL url = this.document.resolveURL(href);
                        if (url != null) {
                            href = url.toExternalForm();
                        }
                        // A mouse move updates the status line only for image maps (server-side,
                        // or an area of a client-side one), because only their href changes with
                        // the pointer position.
                        if (evt.typeId == DOMEvent.MOUSEMOVE) {
                            if (isMap || elem.tagId == 6) {
                                this.firePropertyChange("statusLine", null, href);
                            }
                        } else if (evt.typeId == DOMEvent.MOUSEOVER) {
                            this.firePropertyChange("statusLine", null, href);
                        } else if (evt.typeId == DOMEvent.MOUSEOUT) {
                            this.firePropertyChange("statusLine", null, "");
                        } else if (evt.typeId == DOMEvent.CLICK) {
                            // A click opens the link through the pilot context in the chosen
                            // target.
                            this.context.renderContent(href, null, target);
                        }
                    }
                }
            }
            return;
        }
        // In all other phases the handler is looked up first as a dynamic value on the node, then
        // as an attribute of the same name, e.g. "onclick" for a click.
        Object handler = null;
        String onName = "on" + evt.getType();
        if (onName != null) {
            handler = current.getDynamicValue(onName, null);
            if (handler == null && current instanceof DElement) {
                DElement element = (DElement)current;
                handler = element.getAttribute(onName);
            }
        }
        if (handler != null) {
            // scriptEvent is one shared object, reused for every dispatch. Its fields are
            // overwritten here, and the cancel flags are reset so a previous handler's result does
            // not leak in.
            this.scriptEvent.typeId = evt.typeId;
            this.scriptEvent.target = evt.target;
            this.scriptEvent.currentNode = evt.currentNode;
            this.scriptEvent.cancelBubble = false;
            this.scriptEvent.cancelDefault = false;
            if (evt instanceof DOMUIEvent) {
                DOMUIEvent uiEvent = (DOMUIEvent)evt;
                this.scriptEvent.screenX = uiEvent.screenX;
                this.scriptEvent.screenY = uiEvent.screenY;
                this.scriptEvent.clientX2 = uiEvent.clientX2;
                this.scriptEvent.clientY2 = uiEvent.clientY2;
                this.scriptEvent.keyCode = uiEvent.keyCode;
                this.scriptEvent.charCode = uiEvent.charCode;
                this.scriptEvent.button = uiEvent.button;
            }
            // The handler runs as a function named after the event, with the shared script event
            // as its only argument and the current node as self.
            Object rc = this.runScript("ECMAScript", onName, handler, new Object[] {
                                           this.scriptEvent
                                       }, current);
            // Copying the flags back lets a handler stop bubbling or the default action of the
            // real dispatch.
            evt.cancelBubble = this.scriptEvent.cancelBubble;
            evt.cancelDefault = this.scriptEvent.cancelDefault;
            // A handler that returns Boolean false also prevents the default action.
            if (rc != null && rc instanceof Boolean &&
                !((Boolean)rc).booleanValue()) {
                e.preventDefault();
            }
        }
    }
    /**
     * Builds a Viewport tree from the first frameset element, hands it to the context, and loads
     * each frame's URL into its viewport.
     */
    protected void renderFrameset() {
        NodeList nl = this.document.getElementsByTagName("frameset");
        if (nl.getLength() == 0) {
            return;
        }
        Viewport vp = new Viewport();
        Vector urls = new Vector();
        Vector ids = new Vector();
        DNode frameset = (DNode)nl.item(0);
        DNode target = frameset;
        // Depth-first walk without recursion. Framesets open a level in the viewport and frames
        // become child viewports. The walk ends when it climbs back to the outermost frameset.
        do {
            DElement child = (DElement)target;
            if (child.tagId == 34) {
                String cols = child.getAttr(28);
                String rows = child.getAttr(92);
                int[] widths;
                int[] wtypes;
                // With no cols (or rows) attribute a single track is used, with value 100 and type
                // 1.
                if (cols != null) {
                    MultiLengthList colList = new MultiLengthList(cols);
                    widths = colList.getValues();
                    wtypes = colList.getTypes();
                } else {
                    widths = new int[1];
                    wtypes = new int[1];
                    widths[0] = 100;
                    wtypes[0] = 1;
                }
                int[] heights;
                int[] htypes;
                if (rows != null) {
                    MultiLengthList rowList = new MultiLengthList(rows);
                    heights = rowList.getValues();
                    htypes = rowList.getTypes();
                } else {
                    heights = new int[1];
                    htypes = new int[1];
                    heights[0] = 100;
                    htypes[0] = 1;
                }
                vp.beginFrameset(widths, wtypes, heights, htypes);
            } else if (child.tagId == 33) {
                String src = child.getAttr(102);
                String name = child.getAttr(63);
                if (src == null) {
                    src = "";
                }
                if (src.length() > 0) {
                    URL url = this.document.resolveURL(src);
                    if (url != null) {
                        src = url.toExternalForm();
                    }
                }
                // An empty name is treated as no name.
                if (name != null && name.length() == 0) {
                    name = null;
                }
                Viewport frame = new Viewport(name);
                vp.addChild(frame);
                ids.addElement(frame.getId());
                urls.addElement(src);
                String scroll = child.getAttr(97);
                if (scroll != null) {
                    frame.setProperty("scrolling", scroll);
                }
                String marginWidth = child.getAttr(58);
                if (marginWidth != null) {
                    frame.setProperty("marginwidth", marginWidth);
                }
                String marginHeight = child.getAttr(57);
                if (marginHeight != null) {
                    frame.setProperty("marginheight", marginHeight);
                }
            }
            // Only a frameset with children is descended into; any other node moves on to its next
            // sibling, or climbs up first.
            if (child.tagId == 34 && target.firstChildNode() != null) {
                target = target.firstChildNode();
            } else {
                // climb back up, closing each frameset that is left
                while (target != frameset && target.next == null) {
                    target = target.parent;
                    if (target.getNameId() == 34) {
                        vp.endFrameset();
                    }
                }
                if (target != frameset) {
                    target = target.next;
                }
            }
        } while (target != frameset);
        PilotContext ctx = this.context;
        // Frames load only if the context accepts the viewport tree; frames with an empty src get
        // a viewport but load nothing.
        if (ctx.configureViewport(vp)) {
            for (int i = 0; i < ids.size(); i++) {
                String url = (String)urls.elementAt(i);
                String id = (String)ids.elementAt(i);
                if (url.length() != 0) {
                    ctx.renderContent(url, null, id);
                }
            }
        }
        // The load event fires at the frameset whether or not the viewport was accepted.
        this.document.dispatchDOMEvent(new DOMEvent(DOMEvent.LOAD, frameset));
    }
    /**
     * Dispatches the body load event and releases images held back until then; parse calls it when
     * the layout is already complete.
     */
    void finishLoad() {
        if (this.parsed && !this.bodyLoaded) {
            this.bodyLoaded = true;
            this.document.dispatchDOMEvent(new DOMEvent(DOMEvent.LOAD, this.document.getBody()));
            this.objectManager.fireOutstandingImages();
        }
    }
    /**
     * Flow: copy HTTP headers into the document, open the stream, parse it with layout batching,
     * then render a frameset or lay out the body, and finally scan the head for a meta refresh.
     */
    public void parse(ContentLoader loader) throws IOException {
        String value;
        this.currentLocation = loader.getLocation();
        URL url = loader.getURL();
        this.document.setBaseURL(url);
        URLConnection connection = loader.getURLConnection();
        if (connection != null) {
            // Header index 0 is skipped. The loop stops at the first missing key or value. Each
            // header is stored under "_http_" plus its lowercase name, e.g. "Content-Type" becomes
            // "_http_content-type", which is what getPageInfo reads.
            for (int index = 1; ; index++) {
                String fieldName = connection.getHeaderFieldKey(index);
                String fieldValue = connection.getHeaderField(index);
                if (fieldName == null || fieldValue == null) {
                    break;
                }
                this.document.setDynamicValue("_http_" + fieldName.toLowerCase(), null, fieldValue);
            }
            // The request's Cookie header is stored under "_http_set-cookie"; any failure while
            // reading it is ignored.
            try {
                value = connection.getRequestProperty("Cookie");
                if (value != null) {
                    this.document.setDynamicValue("_http_set-cookie", null, value);
                }
            } catch (Throwable t) {
            }
        }
        InputStream stream = loader.getInputStream();
        if (stream == null) {
            throw new IOException("Could not connect to: " + loader.getLocation());
        }
        URL docUrl = loader.getURL();
        if (docUrl != null) {
            this.firePropertyChange("location", null, docUrl.toExternalForm());
        }
        // encodingName was chosen by clear from the content type or the default encoding.
        this.document.setDefaultCharset(this.encodingName);
        HtmlParser parser = new HtmlParser();
        parser.setLexCallback(new DOMBuilder(this.document, this));
        parser.setInputStream(stream, this.encodingName);
        if (this.saveSource && loader.getLocation() != null) {
            parser.saveLastParsedSource(this);
        }
        if (this.layout.docView != null) {
            this.layout.docView.beginAutoLayout();
        }
        // The finally block closes the stream and ends auto layout even when parsing throws;
        // parsed then stays false.
        try {
            parser.parse();
        } finally {
            stream.close();
            if (this.layout.docView != null) {
                this.layout.docView.endAutoLayout();
            }
        }
        this.parsed = true;
        // If the document's loading flag is still set after parsing, the page is rendered as a
        // frameset instead of a normal body.
        if (this.document.loading) {
            this.renderFrameset();
        } else {
            // A URL fragment is kept as the layout's pending ref.
            if (docUrl != null) {
                value = docUrl.getRef();
                if (value != null) {
                    this.layout.setPendingRef(value);
                }
            }
            // These are the same property names renderFrameset sets on child frames. They are
            // copied onto the body's attributes 58 and 57, and the version bump makes
            // version-keyed caches such as TheView's box cache start over.
            String mw = (String)this.context.getViewportProperty("marginwidth");
            String mh = (String)this.context.getViewportProperty("marginheight");
            if (mw != null || mh != null) {
                DElement elem = (DElement)this.document.getBody();
                if (elem != null) {
                    if (mw != null) {
                        elem.setAttr(58, mw);
                    }
                    if (mh != null) {
                        elem.setAttr(57, mh);
                    }
                    ++this.document.version;
                }
            }
            // If the layout is already complete the load event fires now; otherwise a relayout is
            // requested.
            if (this.layout.isComplete()) {
                this.finishLoad();
            } else {
                this.layout.relayout();
            }
        }
        DNode head = this.document.getHead();
        if (head != null) {
            // Only direct children of the head are scanned. Each element with tag id 57 whose
            // attribute 49 equals "refresh", ignoring case, and that has content starts a refresh
            // thread.
            for (DNode node= head.firstChildNode(); node!=null; node = node.next) {
                if (node.getNameId() == 57) {
                    DElement meta = (DElement)node;
                    value = meta.getAttr(49);
                    if (value != null) {
                        if (value.equalsIgnoreCase("refresh")) {
                            String content = meta.getAttr(31);
                            if (content != null) {
                                this.refreshPending = true;
                                new MetaRefreshThread(this, content);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Checks the target's ancestors, not the target itself. For a click on text inside an anchor,
     * the text node's parent is the anchor, so the result is true.
     */
    public boolean wasLinkClicked(Event event) {
        for (DNode parent = (DNode)((DNode)event.getTarget())
                .getParentNode();
                parent != null; parent = (DNode)parent.getParentNode()) {
            if (parent instanceof DAnchorElement) {
                return true;
            }
        }
        return false;
    }
    /**
     * Each vector holds flat pairs, a type followed by its listener, created on first use.
     */
    private Vector persistentCaptureListeners;
    private Vector persistentBubbleListeners;
    public void saveLastParsedSource(boolean saveParsedSource) {
        this.saveSource = saveParsedSource;
    }
    public String getLastParsedSource() {
        String s;
        if (this.lastParsedSource != null) {
            s = this.lastParsedSource.toString();
        } else {
            s = "";
        }
        return s;
    }
    /**
     * The entry is found by listener alone, not by type. For example, with [click, L1, keydown,
     * L2], removing L2 finds index 3 and removes indexes 3 and then 2.
     */
    public void removePersistentDOMEventListener(String type, EventListener listener, boolean useCapture) {
        Vector v = null;
        if (useCapture) {
            this.document.removeEventListener(type, listener, true);
            v = this.persistentCaptureListeners;
        } else {
            this.document.removeEventListener(type, listener, false);
            v = this.persistentBubbleListeners;
        }
        if (v != null) {
            int i = v.indexOf(listener);
            if (i >= 0) {
                v.removeElementAt(i);
                v.removeElementAt(i - 1);
            }
        }
    }
    /**
     * The listener is registered on the document now and also recorded so restoreEventListeners
     * can add it again.
     */
    public void addPersistentDOMEventListener(String type, EventListener listener, boolean useCapture) {
        Vector v = null;
        if (useCapture) {
            if (this.persistentCaptureListeners == null) {
                this.persistentCaptureListeners = new Vector();
            }
            v = this.persistentCaptureListeners;
            this.document.addEventListener(type, listener, true);
        } else {
            if (this.persistentBubbleListeners == null) {
                this.persistentBubbleListeners = new Vector();
            }
            v = this.persistentBubbleListeners;
            this.document.addEventListener(type, listener, false);
        }
        v.addElement(type);
        v.addElement(listener);
    }
    public void stopImageAnimation() {
        this.layout.animateImages = false;
    }
    /**
     * Re-adds each saved pair in insertion order, bubble listeners before capture listeners,
     * without checking whether the document already has them.
     */
    void restoreEventListeners() {
        int i;
        if (this.persistentBubbleListeners != null) {
            for (i = 0; i <this.persistentBubbleListeners.size(); ) {
                String type = (String)this.persistentBubbleListeners
                              .elementAt(i++);
                EventListener listener = (EventListener)this.persistentBubbleListeners
                                         .elementAt(i++);
                this.document
                .addEventListener(type, listener, false);
            }
        }
        if (this.persistentCaptureListeners != null) {
            for (i = 0; i <this.persistentCaptureListeners.size(); ) {
                String type = (String)this.persistentCaptureListeners
                              .elementAt(i++);
                EventListener listener = (EventListener)this.persistentCaptureListeners
                                         .elementAt(i++);
                this.document
                .addEventListener(type, listener, true);
            }
        }
    }
    /**
     * Unload is dispatched before the document is reset, so handlers still see the old body.
     * Caches, layout and embedded objects are released next.
     */
    public void clear(String contentType) {
        String encoding;
        String prop;
        this.parsed = false;
        this.bodyLoaded = false;
        this.currentLocation = null;
        this.refreshPending = false;
        this.document.dispatchDOMEvent(new DOMEvent(DOMEvent.UNLOAD, this.document.getBody()));
        this.generatedContent = null;
        this.view.clearCache();
        this.layout.clearLayout();
        this.objectManager.releaseResources();
        this.document.reset();
        if (CSSLayout.gcOnClear) {
            System.gc();
        }

        // Document mode is on when "html" occurs after the first character or "unknown" occurs
        // anywhere: "text/html" gives true, "text/plain" gives false.
        if (contentType.indexOf("html") > 0 ||
            contentType.indexOf("unknown") >= 0) {
            this.document.setDocumentMode(true);
        } else {
            this.document.setDocumentMode(false);
        }
        encoding = null;
        // A charset parameter overrides the default: everything after the '=' that follows
        // "charset", trimmed, so "text/html; charset=UTF-8" gives "UTF-8".
        this.encodingName = this.defaultEncoding;
        int index = contentType.indexOf("charset");
        if (index > 0) {
            index = contentType.indexOf('=', index);
            if (index > 0) {
                encoding = contentType.substring(index + 1).trim();
                this.encodingName = encoding;
            }
        }

        // Animation stays on unless the property is exactly "false". Font sizes below 4 are
        // ignored. A non-numeric size throws, and the catch then skips the remaining properties.
        try {
            prop = System.getProperty("ice.pilots.html4.imageAnimation");
            if (prop != null && prop.equals("false")) {
                this.layout.animateImages = false;
            } else {
                this.layout.animateImages = true;
            }

            prop = System.getProperty("ice.pilots.html4.minFontSize");
            if (prop != null) {
                index = Integer.parseInt(prop);
                if (index >= 4) {
                    FontUtil.minSize = index;
                }
            }

            prop = System.getProperty("ice.pilots.html4.baseFontSize");
            if (prop != null) {
                index = Integer.parseInt(prop);
                if (index >= 4) {
                    FontUtil.baseSize = index;
                }
            }
        } catch (Exception e) {
        }
        // The title is reset to empty for the new page.
        this.firePropertyChange("title", null, "");
    }
    public int getZoom() {
        return this.layout.getZoom();
    }
    public void setZoom(int zoom) {
        this.layout.setZoom(zoom);
    }
    /** Shows a java.awt.Cursor type in the document view. */
    void setCursor(int type) {
        // When layout or its document view is null, the call does nothing.
        if (this.layout != null && this.layout.docView != null) {
            this.layout.docView.setCursor(type);
        }
    }
    /**
     * Bumping the version drops TheView's cached boxes before relayout; modifiedByScript relayouts
     * without the bump.
     */
    public void refresh() {
        ++this.document.version;
        this.layout.relayout();
    }
    public void modifiedByScript() {
        this.layout.relayout();
    }
    /**
     * Returns null when the context has no scripter for the language. With func null the script is
     * source text, and empty text returns null; otherwise the script is called as the named
     * function. Exceptions are swallowed and give null.
     */
    Object runScript(String language, String func, Object script, Object[] args, Object self) {
        Scripter engine = this.context.getScripter(language);
        if (engine == null) {
            return null;
        }
        Object result = null;
        try {
            if (script != null) {
                if (func == null) {
                    String code = (String)script;
                    if (code.length() == 0) {
                        return null;
                    }
                    result = engine.eval(self, code, "aa", 0, this);
                } else {
                    result = engine.evalAsFunction(self, func, script,
                                                   args, "aa", 0, this);
                }
            }
        } catch (Exception e) {
        }
        return result;
    }
    public Search getSearch() {
        return new Search(this.document, this.layout);
    }
    public String getSelectedText() {
        // Returns the layout's current selection as a string.
        return this.layout.selectedText.toString();
    }
    public TheView getView() {
        return this.view;
    }
    public Document getDocument() {
        return this.document;
    }
    /**
     * A negative position means the ref was not found, and the view is not scrolled; otherwise it
     * scrolls to x 0.
     */
    public void gotoRef(String ref) {
        int ypos = this.layout.findRefPosition(ref);
        if (ypos >= 0) {
            this.setScrollPosition(0, ypos);
        }
    }
    public URL getBaseLocation() {
        return this.document.baseURL;
    }
    public String getCurrentLocation() {
        return this.currentLocation;
    }
    /**
     * A separate layout for "print" media shares this pilot's embedded-object manager; the cast
     * requires the print layout to implement StormPrinter.
     */
    public StormPrinter createPrinter() {
        CSSLayout layout = this.layoutFactory.createLayout("print");
        layout.setEmbeddedObjectManager(this.objectManager);
        return (StormPrinter)layout;
    }
    /**
     * The class name comes from the driver name: "Ecma" gives "ice.pilots.html4.EcmaDriver". Any
     * failure to load, create or init it returns null.
     */
    public ScriptDriver createScriptDriver(String driverName, Scripter scripter, String name) {
        String className = "ice.pilots.html4." + driverName + "Driver";
        try {
            ScriptDriver driver = (ScriptDriver)ClassAliases.forName(className)
                                  .newInstance();
            driver.init(this);
            return driver;
        } catch (Exception e) {
        }
        return null;
    }
    /**
     * Scrolling "yes" maps to 1, "no" to 2, and anything else to 0, ignoring case. A viewport
     * encoding replaces the default encoding and takes effect at the next clear.
     */
    public Component createComponent() {
        int doScroll = 0;
        PilotContext ctx = this.context;
        if (ctx != null) {
            String scroll = (String)ctx.getViewportProperty("scrolling");
            if (scroll != null) {
                if (scroll.equalsIgnoreCase("yes")) {
                    doScroll = 1;
                } else if (scroll.equalsIgnoreCase("no")) {
                    doScroll = 2;
                }
            }
            String enc = (String)ctx.getViewportProperty("encoding");
            if (enc != null) {
                this.defaultEncoding = enc;
            }
        }
        return this.componentFactory.createDocView(this, this.layout, doScroll);
    }
    /**
     * Keys were stored lowercase by parse, so headerName must be lowercase to match.
     */
    public String getPageInfo(String headerName) {
        return (String)this.document.getDynamicValue("_http_" + headerName, null);
    }
    /**
     * Returns the default encoding, not the one chosen for the current page.
     */
    public String getEncoding() {
        return this.defaultEncoding;
    }
    public void setEncoding(String enc) {
        this.defaultEncoding = enc;
    }
    /**
     * Without a document view the given dimension is returned unchanged.
     */
    public Dimension getViewDimension(Dimension dim) {
        if (this.layout.docView != null) {
            return this.layout.docView.getViewDimension(dim);
        } else {
            return dim;
        }
    }
    /**
     * Fills and returns the caller's object with the layout's size.
     */
    public Dimension getDocumentDimension(Dimension dim) {
        dim.width = this.layout.getWidth();
        dim.height = this.layout.getHeight();
        return dim;
    }
    public void setScrollPosition(int x, int y) {
        if (this.layout.docView != null) {
            this.layout.docView.setScrollPosition(x, y);
        }
    }
    public Point getScrollPosition(Point pos) {
        if (this.layout.docView != null) {
            return this.layout.docView.getScrollPosition(pos);
        } else {
            return pos;
        }
    }
    /**
     * Clears static caches used by the font, layout-context and layout-factory code.
     */
    public static void unload() {
        FontUtil.clearMetricsCache();
        LayoutContext.clearStatics();
        LayoutFactory.unload();
    }
    public static DStyleSheet getUserStyleSheet() {
        return LayoutFactory.getUserStyleSheet();
    }
    public static Hashtable getEncodingHashtable() {
        return HtmlParser.encodingAliases;
    }
    public static Hashtable getColorHashtable() {
        return CssUtil.colorTable;
    }
    /**
     * The view, layout, object manager and document are released in that order before their fields
     * are set to null, and super.dispose runs last.
     */
    public void dispose() {
        this.refreshPending = false;
        this.persistentBubbleListeners = null;
        this.persistentCaptureListeners = null;
        this.view.dispose();
        this.layout.clearLayout();
        this.objectManager.releaseResources();
        this.layout.dispose();
        this.document.dispose();
        this.layoutFactory = null;
        this.layout = null;
        this.view = null;
        this.objectManager = null;
        this.document = null;
        this.generatedContent = null;
        super.dispose();
    }
    private LayoutFactory layoutFactory;

    /**
     * The component factory class is chosen by media, e.g. media "x" gives
     * "ice.pilots.html4.x.TheFactory". A failure there also skips reading the default-encoding
     * property. The document, object manager, layout and view are then created in that order, each
     * built on the ones before it.
     */
    public void init(PilotContext ctx, String media) {
        super.init(ctx, media);
        String factory = "ice.pilots.html4." + media + ".TheFactory";
        try {
            this.componentFactory = (ComponentFactory)ClassAliases.forName(factory)
                                    .newInstance();
            this.defaultEncoding = System
                                   .getProperty("ice.pilots.html4.defaultEncoding");
        } catch (Exception e) {
        }
        this.document = DOM.getInstance().createDDocument(true);
        this.document.attachPilot(this);
        this.objectManager = new EmbeddedObjectManager(this.document,
                this.componentFactory,
                this);
        this.layoutFactory = new LayoutFactory();
        this.layoutFactory.setDocument(this.document);
        this.layout = this.layoutFactory.createLayout(this.componentFactory.getMedia());
        this.layout.setEmbeddedObjectManager(this.objectManager);
        this.view = new TheView(this.document, this.layout);
    }
    public ThePilot() {
        this.defaultEncoding = null;
        this.encodingName = null;
        this.refreshPending = false;
        // The initial "click" type does not matter, since handleEvent sets typeId before each use.
        this.scriptEvent = new DOMUIEvent("click");
        this.parsed = false;
        this.bodyLoaded = false;
        this.lastParsedSource = new StringBuffer();
        this.saveSource = false;
    }
}
