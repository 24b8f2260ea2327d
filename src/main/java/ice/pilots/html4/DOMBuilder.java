package ice.pilots.html4;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Stack;
import java.util.Vector;

/**
 * Builds a DOM tree from parser events.  Also loads the
 * document's style sheets and scripts.
 */
final public class DOMBuilder implements DocumentSink {
    /**
     * Text still buffered at end of input is flushed first, so the last run of characters is not
     * lost.
     */
    public void endDocument()  {
	if (charCount > 0) {
	    flushText();
	}

	currentNode = null;	// clean-up
	formElement = null;
	treeRules = null;
	prefixScopes.removeAllElements();
	namespaceScopes.removeAllElements();

	// Hand the deferred scripts to their target nodes now that
	// the whole document exists.
	for (int i = 0; i < pendingScripts.size(); i += 3) {
	    String forId = (String) pendingScripts.elementAt(i);
	    String event = (String) pendingScripts.elementAt(i+1);
	    String code = (String) pendingScripts.elementAt(i+2);
	    DNode node;
	    // "document" and "window" both bind to the document node. Other names are looked up by
	    // element id, and an unknown id drops the script.
	    if (forId.equals("document") || forId.equals("window")) {
		node = document;
	    } else {
		node = (DNode) document.getElementById(forId);
	    }
	    if (node != null) {
		node.setDynamicValue(event, null, code);
	    }
	}
	pendingScripts.removeAllElements();

	// A body with either of these attributes gets the pilot registered as its load or unload
	// listener.
	DElement body = (DElement) document.getBody();
	if (body != null) {
	    String s = body.getAttributeValue(77);
	    if (s != null) {
		body.addEventListener("load", pilot, false);
	    }
	    s = body.getAttributeValue(86);
	    if (s != null) {
		body.addEventListener("unload", pilot, false);
	    }
	}
    }

    /**
     * Also runs again when a meta charset switches encoding, which resets the tree rules and the
     * insertion point to the root.
     */
    public void startDocument(PageContext pageContext) {
	treeRules = new TreeRules(document);
	this.pageContext = pageContext;
	attributeCount = 0;
	currentNode = rootNode;
	currentNamespace = document.documentNamespace;
    }

    /**
     * Helper to read an URL as a string.
     */
    final String readUrl(URL target) throws IOException {
        URLConnection connection = target.openConnection();
        InputStream s = connection.getInputStream();
	Reader inputReader = null;

        String charset = pageContext.getEncoding();
        if (charset != null) {
            try {
                inputReader = PageContext.createReader(s, charset);
            } catch (UnsupportedEncodingException ignore) { }
        }
        if (inputReader == null) {
            inputReader = new InputStreamReader(s);
        }

	// Read the entire file
	int arrayIn = 0, arrayLength = 0, inCount;
	char[] cbuf = new char[2048];
	// Each read fills the unused tail of cbuf. The buffer doubles only when full, for example 2048
	// chars become 4096, so reads never pass a zero length.
	for (inCount = inputReader.read(cbuf, arrayIn, cbuf.length-arrayIn);
	     inCount > 0;
	     inCount = inputReader.read(cbuf, arrayIn,cbuf.length-arrayIn)) {
	    arrayLength += inCount;
	    arrayIn += inCount;
	    // if fill the array, double the buffer
	    if (arrayIn == cbuf.length) {
		char[] cbuf2 = new char[cbuf.length*2];
		System.arraycopy(cbuf, 0, cbuf2, 0, cbuf.length);
		cbuf = cbuf2;
	    }
	}
	inputReader.close();
	return new String(cbuf, 0, arrayLength);
    }

    /**
     * Helper to load a style sheet.  Returns the loaded sheet,
     * or null if it is not CSS or could not be loaded.
     */
    final DStyleSheet loadStyleSheet(String urlstr, String type,
				      String media, String title, DNode owner) {
	if (type == null || type.equals("text/css")) {
	    try {
		URL url = document.resolveURL(urlstr);
		String cssText = readUrl(url);
		DOM factory = DOM.getInstance();
		DStyleSheet sheet = 
		    factory.createDStyleSheet(document.documentNamespace,
					      owner, null, null);
		sheet.setHref(url.toExternalForm());
		// The title is set only when there is an owner node.
		if (owner != null) {
		    sheet.setTitle(title);
		}
		if (media != null) {
		    sheet.getMedia().setMediaText(media);
		}
		CSSBuilder cssbuilder = new CSSBuilder();
		cssbuilder.build(sheet, new StringReader(cssText), url);
		document.addStyleSheet(sheet);
		return sheet;
	    } catch (Exception ignore) {
		return null;
	    }
	}
	return null;
    }

    /**
     * Pending text is flushed first so that it lands inside the element being closed.
     */
    public void endElement(char[] buf, int offset, int length, int prefixLength) {
        if (charCount > 0) {
            flushText();
        }
	ignoreNextNewline = false;
	int namespace = currentNamespace;
	// prefixLength counts the prefix plus its colon, so prefixLength-1 chars give the prefix. An
	// undeclared prefix ignores the end tag.
	if (prefixLength > 0) {
	    String pref = new String(buf, offset, prefixLength-1); // chop ':'
	    int newNS = lookupPrefix(pref);
	    if (newNS < 0) {
		return;
	    }
	    namespace = newNS;
	}
	int tid = Names.instance.getTagId(namespace, buf, offset+prefixLength, 
					   length-prefixLength);
	if (tid < 0) {
	    return;
	}
	switch (tid) {
	case 5: // applet
	    if (currentNode != null && (currentNode instanceof DAppletElement)){
		((DAppletElement)currentNode).markInitialized();
		document.version++;
	    }
	    break;
	case 43: // html
	    // In an HTML document an html end tag is ignored and leaves the stack unchanged.
	    if (document.documentNamespace == Names.HTML) {
		return;
	    }
	    break;
	case 86: // title
	    if (pilot != null) {
		pilot.getPilotContext().firePropertyChange("title",null, document.getTitle());
	    }
	    break;
	case 32: // form
	    formElement = null;
	    break;
	case 66:
	    preformatted = false;
	    break;
        // Deferred scripts with both a for and an event attribute wait for endDocument, and all
        // others run at once.
        case 70: // script
	    if (pilot != null && scriptText != null) {
	        String scode = scriptText.toString();
	        scriptText = null;
		if (scriptFor != null && scriptEvent != null) {
		    pendingScripts.addElement(scriptFor);
		    pendingScripts.addElement(scriptEvent);
		    pendingScripts.addElement(scode);
		} else {
		    // Run script now
		    pilot.runScript(scriptLanguage, null, scode, null, null);
		}
	    }
	    // Pass text buffered by the pilot on to the page context
            StringBuffer b = pilot == null ? null : pilot.takeGeneratedContent();
            if (b != null) {
		pageContext.insertText(b);
            }
            break;
        }

	// Look through the stack to see if the target tag is on it
	DElement element;
	DNode popToMe = currentNode;
	if (currentNode == null) {
	    return;
	}
	// Walks up from the insertion point. Synthetic elements are skipped, and a match pops back to
	// its parent while unwinding namespace scopes. A non-boundary ancestor stops the search, so
	// the end tag is dropped.
	for (DNode p = currentNode; p != null; p = p.getParent()) {
	    if (p instanceof DElement) {
		element = (DElement) p;
		if (element.getSynthetic()) {
		    continue;
		} else if (element.nameId == tid) {
		    // Pop the stack
		    currentNode = element.getParent();
		    closeElementsUntil(popToMe, currentNode);
		    return;
		} else if (!treeRules.isScopeBoundary(p, tid)) {
		    // The tree rules do not let this end tag close past p
		    return;
		}
	    }
	}
    }

    /**
     * A prefixed attribute, or one whose name starts with "xml" and is longer than 3 chars, marks
     * this tag for namespace processing in startElement.
     */
    public void elementAttribute(char[] buf, int offset, int length, int prefixLength, 
				 int valueStart, int valueLength) {
	if (prefixLength > 0) {
	    namespaceDeclared = true;
	} else if (length > 3 && buf[offset] == 'x' && buf[offset+1] == 'm'
		   && buf[offset+2] == 'l') {
	    namespaceDeclared = true;
	}
        String nm = new String(buf, offset, length);
        String vl = new String(buf, valueStart, valueLength);

	// Skip a "value" attribute whose value starts at its own name
	if (offset == valueStart && nm.equals("value")) {
	    return;
	}
	if (attributeCount >= attributeNames.length) {
	    growAttributeArrays();
	}
	attributeNames[attributeCount] = nm;
	attributeValues[attributeCount] = vl;
	attributeCount++;
    }

    /**
     * Doubles all three parallel arrays together so that the same index stays valid in each.
     */
    private void growAttributeArrays() {
	int newSize = attributeNames.length * 2;
	int[] ids = new int[newSize];
	String[] names = new String[newSize];
	String[] values = new String[newSize];
	System.arraycopy(attributeIds, 0, ids, 0, attributeIds.length);
	System.arraycopy(attributeNames, 0, names, 0, attributeNames.length);
	System.arraycopy(attributeValues, 0, values, 0, attributeValues.length);
	attributeIds = ids;
	attributeNames = names;
	attributeValues = values;
    }

    public void startElement(char[] buf, int offset, int length, 
			     int prefixLength, boolean close) {
	if (charCount > 0) {
	    flushText();
	}
	ignoreNextNewline = false;
	// Declarations and processing instructions still reset attributeCount, or their attributes
	// would leak into the next element.
	if (buf[offset] == '!') {
	    // ignore comments and declarations
	    attributeCount = 0;
	    return;
	} else if (buf[offset] == '?') {
	    String procName = new String(buf, offset+1, length-1);
	    if (procName.equalsIgnoreCase("xml-stylesheet")) {
		String href = null;
		String type = null;
		String media = null;
		for (int i = 0; i < attributeCount; i++) {
		    if (attributeNames[i].equals("href")) {
			href = attributeValues[i];
		    } else if (attributeNames[i].equals("type")) {
			type = attributeValues[i];
		    } else if (attributeNames[i].equals("media")) {
			media = attributeValues[i];
		    }
		}
		if (href != null) {
		    loadStyleSheet(href, type, media, null, document);
		}
	    }
	    attributeCount = 0;
	    return;
	}
	// xmlns and xmlns:p declarations are pushed before the tag name is resolved, so the element's
	// own prefix can use them. Unknown namespace URIs are skipped.
	if (namespaceDeclared) {
	    for (int i = 0; i < attributeCount; i++) {
		String attrName = attributeNames[i];
		if (attrName.startsWith("xmlns")) {
		    int colonAt = attrName.indexOf(':');
		    if (colonAt < 0) {
			int ns = 
			    Names.instance.getNamespace(attributeValues[i]);
			if (ns >= 0) {
			    currentNamespace = ns;
			    NamespaceEntry end = new NamespaceEntry(null, ns,
								    null);
			    namespaceScopes.push(end);
			}
		    } else {
			int ns = 
			    Names.instance.getNamespace(attributeValues[i]);
			if (ns >= 0) {
			    String prefix = attrName.substring(colonAt+1);
			    NamespaceEntry end = new NamespaceEntry(null, ns,
								    prefix);
			    prefixScopes.push(end);
			}
		    }
		}
	    }
	}
	int namespace = currentNamespace;
	// An undeclared prefix or an unknown tag drops the element and clears its namespace scopes and
	// the pending attribute state.
	if (prefixLength > 0) {
	    String pref = new String(buf, offset, prefixLength-1); // remove colon
	    int newNS = lookupPrefix(pref);
	    if (newNS < 0) {
		dropDeclaredScopes();
		attributeCount = 0;
		return;
	    }
	    namespace = newNS;
	}
	int tagId = Names.instance.getTagId(namespace, buf, offset+prefixLength, 
					     length-prefixLength);
	if (tagId < 0) {
	    dropDeclaredScopes();
	    attributeCount = 0;
	    return;
	}
	if (tagId == 14) {
	    lastWasWhitespace = true;
	}
	// A form nested inside an open form is ignored.
	if (tagId == 32 && formElement != null) {
	    dropDeclaredScopes();
	    attributeCount = 0;
	    return;
	}
	DElement element = document.createElementForTag(tagId);
	if (prefixLength > 0) {
	    element.qualifiedName = new String(buf, offset, length);
	}
	// Pending scope entries carry a null element until now. They are tagged with this element so
	// that closing it pops exactly those entries.
	if (namespaceDeclared) {
	    namespaceDeclared = false;
	    for (int i = namespaceScopes.size()-1; i >= 0; i--) {
		NamespaceEntry entry = 
		    (NamespaceEntry) namespaceScopes.elementAt(i);
		if (entry.element != null) {
		    break;
		}
		entry.element = element;
	    }
	    for (int i = prefixScopes.size()-1; i >= 0; i--) {
		NamespaceEntry entry = 
		    (NamespaceEntry) prefixScopes.elementAt(i);
		if (entry.element != null) {
		    break;
		}
		entry.element = element;
	    }
	    // Compacts the attributes by dropping xmlns declarations. Ids and values are moved to
	    // index j, and the names stay behind.
	    int j = 0;
	    for (int i = 0; i < attributeCount; i++) {
		String attrName = attributeNames[i];
		if (attrName.startsWith("xmlns")) {
		    continue;
		}
		int colonAt = attrName.indexOf(':');
		if (colonAt < 0) {
		    attributeIds[j] = 
			Names.instance.getAttrId(namespace, attrName);
		} else {
		    int ns = namespace;
		    String prefix = attrName.substring(0, colonAt);
		    String name = attrName.substring(colonAt+1);
		    int newNS = lookupPrefix(prefix);
		    if (newNS >= 0) {
			ns = newNS;
		    }
		    attributeIds[j] = Names.instance.getAttrId(ns, name);
		}
		if (j != i) {
		    attributeValues[j] = attributeValues[i];
		}
		j++;
	    }
	    attributeCount = j;
	} else {
	    for (int i = 0; i < attributeCount; i++) {
		attributeIds[i] = 
		    Names.instance.getAttrId(namespace, attributeNames[i]);
	    }
	}

	element.setAttributes(attributeIds, attributeValues, attributeCount);
	attributeCount = 0;

	// Tree rules may place the element elsewhere or close open ones. A self-closing tag pops
	// straight back to the parent.
	currentNode = treeRules.insertNode(currentNode, element);
	// An empty element is closed right away.
	if (close && currentNode != null && 
	    currentNode.getNameId() == tagId) {
	    currentNode = currentNode.getParent();
	}
	if (currentNode != element) {
	    closeElementsUntil(element, currentNode);
	    // an empty element other than br and a hidden input is content: the space after it is kept
	    if (tagId != 14 && !(element instanceof DInputElement
				 && "hidden".equals(((DInputElement) element).getType()))) {
		lastWasWhitespace = false;
	    }
	}

	String val;
	switch (tagId) {
	case 32: // form
	    formElement = (DFormElement) element;
	    break;
	case 34:
	    document.loading = true;
	    break;
	case 15:
	case 47:
	case 71:
	case 82:
	    // Controls join the open form. If the form itself was never placed in the tree, it is
	    // inserted just before the control.
	    if (formElement != null) {
		formElement.addControl(element);
		if (formElement.getParentNode() == null && 
		    element.getParentNode() != null) {
		    element.getParentNode().insertBefore(formElement, element);
		}
	    }
	    break;
	case 54: // link
            String rel = element.getAttributeValue(90);
	    String href = element.getAttributeValue(46);
	    String type = element.getAttributeValue(111);
	    if (rel != null && href != null) {
		if (rel.equalsIgnoreCase("stylesheet")) {
		    String media = element.getAttributeValue(60);
		    String title = element.getAttributeValue(110);
		    loadStyleSheet(href, type, media, title, element);
		}
	    }
	    break;
	case 8: // base
	     href = element.getAttributeValue(46);
	     val = element.getAttributeValue(108);
	     if (href != null) {
		 document.setBaseURL(document.resolveURL(href));
	     }
	     if (val != null) {
		 document.setDefaultTarget(val);
	     }
	     break;
	case 13: // body
	    element.doc.setLinkColor(element.getAttributeValue(55));
	    element.doc.setVLinkColor(element.getAttributeValue(117));
	    break;
	case 76: // style
	    pageContext.styleStarted();
	    break;
        // The language defaults to ECMAScript. External source is read eagerly, and fetch errors
        // leave an empty body.
        case 70: // script
	    scriptLanguage = element.getAttributeValue(54);
	    if (scriptLanguage == null) {
		scriptLanguage = "ECMAScript";
	    }
	    scriptEvent = element.getAttributeValue(121);
	    scriptFor = element.getAttributeValue(41);
	    scriptText = new StringBuffer();
	    String u = element.getAttributeValue(102);
	    if (u != null) {
		try {
		    String source = readUrl(document.resolveURL(u));
		    if (source != null) {
			scriptText.append(source);
		    }
		} catch (Exception e) {
		}
	    }
	    // If the element is already closed, compile/execute script right away.
	    if (close) {
	        String scode = scriptText.toString();
	        scriptText = null;
		if (scriptFor != null && scriptEvent != null) {
		    pendingScripts.addElement(scriptFor);
		    pendingScripts.addElement(scriptEvent);
		    pendingScripts.addElement(scode);
		} else if (pilot != null) {
		    pilot.runScript(scriptLanguage, null, scode, 
					   null, null);
		}
                break;
            }
	    pageContext.scriptStarted();
	    break;
        // Only the first charset in a content-type meta is acted on. The indexOf check is > 0, so
        // "charset" at position 0 is skipped. A successful encoding switch rebuilds the document
        // from scratch.
        case 57: // meta
	    val = element.getAttributeValue(49);
	    if (val != null && val.equalsIgnoreCase("content-type")) {
		val = element.getAttributeValue(31);
		if (val != null) {
		    int charsetAt = val.indexOf("charset");
		    if (charsetAt > 0 && !charsetSeen) {
			charsetSeen = true;
			int equalAt = val.indexOf('=', charsetAt);
			if (equalAt > 0) {
			    String charset = val.substring(equalAt+1).trim();
			    if (pageContext.switchEncoding(charset)) {
				document.reset();
				document.setDefaultCharset(charset);
				startDocument(pageContext);
				break;
			    }
			}
		    }
		}
	    }
	    break;
        case 66:
	    preformatted = true;
	    ignoreNextNewline = true;
	    break;
	}
    }


    /**
     * Builds into the given root node, which need not be the
     * document itself.
     */
    public DOMBuilder(DDocument doc, DNode rootNode, ThePilot pilot) {
	charsetSeen = false;
	contentLength = null;
	lastWasWhitespace = false;
	preformatted = false;
	ignoreNextNewline = false;
	scriptText = null;
	scriptLanguage = null;
	scriptFor = null;
	scriptEvent = null;
	attributeIds = new int[100];
	attributeNames = new String[100];
	attributeValues = new String[100];
	attributeCount = 0;
	namespaceDeclared = false;
	prefixScopes = new Stack();
	namespaceScopes = new Stack();
	currentNamespace = 0;
	pendingScripts = new Vector();
	buffer = new char[2048];
	charCount = 0;
	this.document = doc;
	this.rootNode = rootNode;
	this.pilot = pilot;
    }

    public DOMBuilder(DDocument doc, ThePilot pilot) {
	this(doc, (DNode) doc, pilot);
    }

    /**
     * Pops the scope entries owned by every node from startAt up to, but not including, ifPopNode.
     * The current namespace then falls back to the innermost remaining entry, or the document's
     * namespace.
     */
    private void closeElementsUntil(DNode startAt, DNode ifPopNode) {
	for (DNode popNode = startAt; popNode != null && popNode != ifPopNode;
	     popNode = popNode.getParent()) {
	    while (!prefixScopes.empty()) {
		NamespaceEntry top = 
		    (NamespaceEntry) prefixScopes.peek();
		if (top.element == popNode) {
		    prefixScopes.pop();
		} else {
		    break;
		}
	    }
	    while (!namespaceScopes.empty()) {
                NamespaceEntry top = 
		    (NamespaceEntry) namespaceScopes.peek();
		if (top.element == popNode) {
		    namespaceScopes.pop();
		} else {
		    break;
		}
	    }
	}
	if (namespaceScopes.empty()) {
	    currentNamespace = document.documentNamespace;
	} else {
	    currentNamespace = ((NamespaceEntry) namespaceScopes.peek()).namespaceId;
        }
    }

    /**
     * For a tag that is dropped: pops the scope entries its declarations pushed, which no element
     * owns, and falls back to the namespace of the innermost remaining entry.
     */
    private void dropDeclaredScopes() {
	if (namespaceDeclared) {
	    namespaceDeclared = false;
	    while (!namespaceScopes.empty()
		   && ((NamespaceEntry) namespaceScopes.peek()).element == null) {
		namespaceScopes.pop();
	    }
	    while (!prefixScopes.empty()
		   && ((NamespaceEntry) prefixScopes.peek()).element == null) {
		prefixScopes.pop();
	    }
	    closeElementsUntil(null, null); // pops nothing more, sets currentNamespace
	}
    }

    /**
     * Searches innermost first, so the nearest declaration of a prefix shadows outer ones. Returns
     * -1 when the prefix is undeclared.
     */
    private final int lookupPrefix(String name) {
	for (int i = prefixScopes.size()-1; i >= 0; i--) {
	    NamespaceEntry entry = 
		(NamespaceEntry) prefixScopes.elementAt(i);
	    if (entry.prefix.equals(name)) {
		return entry.namespaceId;
	    }
	}
	return -1;
    }

    /**
     * State variables for the conversion of parser events to DElements.
     */
    private int charCount;
    private char[] buffer;
    private PageContext pageContext;
    private Vector pendingScripts;
    private DFormElement formElement;
    private int currentNamespace;
    private Stack namespaceScopes, prefixScopes;
    private boolean namespaceDeclared;
    private int attributeCount;
    private String[] attributeValues;
    private String[] attributeNames;
    private int[] attributeIds;
    private String scriptEvent;
    private String scriptFor;
    private String scriptLanguage;
    private StringBuffer scriptText;
    private boolean ignoreNextNewline;
    private boolean preformatted;
    private boolean lastWasWhitespace;
    private String contentLength;
    private boolean charsetSeen;
    private TreeRules treeRules;

    /**
     * The node in the DOM under which new nodes are inserted.
     */
    private DNode currentNode = null;

    /**
     * The root node, which might be the document.
     */
    private DNode rootNode;

    /**
     * The pilot that runs scripts and receives events.
     */
    private ThePilot pilot;

    /**
     * The document being built.
     */
    private DDocument document;

    /**
     * Helper to flush characters to the DOM as a text stanza.
     */
    private final void flushText() {
	DTextNode textNode = document.createText(buffer, 0, charCount, preformatted);
	currentNode = treeRules.insertNode(currentNode, textNode);
	charCount = 0;
	// Text inside a style element is also parsed as a style sheet;
	// text inside a script element is collected as script source.
	if (currentNode instanceof DElement) {
	    DElement e = (DElement) currentNode;
	    if (e.nameId == 76) {
		try {
		    DStyleSheet sheet = DOM.getInstance().
			createDStyleSheet(document.documentNamespace, e,null,null);
		    new CSSBuilder().build(sheet, new CharArrayReader(textNode.chars),document.resolveURL(""));
		    document.addStyleSheet(sheet);
		} catch (Exception ignore) { }
	    } else if (e.nameId == 70) {
		scriptText.append(textNode.getNodeValue());
	    }
	}
    }

    /**
     * Helper to copy whitespace from the parser, normalizing line
     * ends, form feeds and tabs.
     */
    private final void appendNormalized(char[] cbuf, int offset, int len) {
	// Keeps doubling until the run fits, as in appendChars.
	if (charCount + len >= buffer.length) {
	    int newSize = buffer.length * 2;
	    while (charCount + len > newSize) {
		newSize *= 2;
	    }
	    char buf[] = new char[newSize];
	    System.arraycopy(buffer, 0, buf, 0, charCount);
	    buffer = buf;
	}
	for (int i = offset, endAt = offset+len, at=charCount; i < endAt; i++) {
	    char ch = cbuf[i];
	    if (ch == '\f') {
		ch = '\n';
	    } else if (ch == '\n') {
		if (i < endAt-1 && cbuf[i+1] == '\r') {
		    i++;
		}
	    } else if (ch == '\r') {
		if (i < endAt - 1 && cbuf[i+1] == '\n') {
		    i++;
		}
		ch = '\n';
	    } else if (ch == '\t') {
		ch = ' ';
	    }
	    if (ignoreNextNewline && at == 0 && ch == '\n') {
		;
	    } else {
		buffer[at++] = ch;
	    }
	    ignoreNextNewline = false;
	    charCount = at;
	}
    }

    private final void appendSpace() {
	if (charCount + 1 >= buffer.length) {
	    char buf[] = new char[buffer.length * 2];
	    System.arraycopy(buffer, 0, buf, 0, charCount);
	    buffer = buf;
	}
	buffer[charCount] = ' ';
	charCount++;
    }

    private final void appendChars(char[] cbuf, int offset, int len) {
	if (charCount + len >= buffer.length) {
	    // Keeps doubling until the text fits. For example, 2048 chars holding 2000, plus 5000
	    // more, grow to 8192.
	    int newSize = buffer.length * 2;
	    while (charCount + len > newSize) {
		newSize *= 2;
	    }
	    char buf[] = new char[newSize];
	    System.arraycopy(buffer, 0, buf, 0, charCount);
	    buffer = buf;
	}
	System.arraycopy(cbuf, offset, buffer, charCount, len);
	charCount += len;
    }


    public void characters(char[] cbuf, int offset, int len) {
	appendChars(cbuf, offset, len);
	lastWasWhitespace = false;
    }

    /**
     * Outside pre, a whitespace run collapses to one space. At the start of a text run, a space is
     * added only when the tree rules call for it.
     */
    public void ignorableWhitespace(char[] cbuf, int offset, int len) {
	// preformatted is for things like <pre>
	if (preformatted) {
	    appendNormalized(cbuf, offset, len);
	    return;
	}
	// The default case is that all whitespace is collapsed to one space.
	if (!lastWasWhitespace) {
	    if (charCount > 0) {
		appendSpace();
		lastWasWhitespace = true;
	    } else {
		if (treeRules.isFormattingEmpty(currentNode)) {
		    appendSpace();
		}
		lastWasWhitespace = true;
	    }
	}
    }

    public void progress(int currentlyRead) {
	// Only report progress to a pilot, when building the document itself
	if (rootNode != document || pilot == null) {
	    return;
	}
	URL url = pilot.getBaseLocation();
	if (url == null) {
	    return;
	}
	// The content length is fetched once and cached, using "-1" when it is unknown. The event
	// value is "file read total".
	if (contentLength == null) {
	    contentLength = pilot.getPageInfo("content-length");
	    if (contentLength == null) {
		contentLength = "-1";
	    }
	}
	String cmd=(url.getFile()+" "+currentlyRead+" "+contentLength);
	pilot.getPilotContext().firePropertyChange("contentLoadingProgress",null,cmd);
    }

    public boolean isStopRequested() {
	return pilot != null && pilot.getPilotContext().isStopRequested();
    }

}
