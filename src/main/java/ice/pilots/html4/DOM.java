/*
 * Factory for this package's documents, style sheets and style declarations, reached as one shared
 * instance through getInstance. The DOM-interface methods build on the package's own create
 * methods: createHTMLDocument and createDocument start from createDDocument, and
 * createCSSStyleSheet starts from createDStyleSheet. setInstance can replace the factory only
 * before the first getInstance call.
 */
package ice.pilots.html4;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.html.HTMLDocument;

public class DOM implements DOMImplementation {
    static DOM instance;

    public DocumentType createDocumentType(String qualifiedName,
	          String publicId, String systemId) { 
               return null;
	  }

    public DStyleDeclaration createDStyleDeclaration(DCSSRule rule, DElement e) {
	return new DStyleDeclaration(rule, e);
    }

    public DDocument createDDocument(boolean html) {
	return new DDocument(html);
    }

    public DStyleSheet createDStyleSheet(int ns, DNode ownerNode, 
					 DStyleSheet parent, DCSSRule rule) {
	return new DStyleSheet(ns, ownerNode, parent, rule);
    }

    public CSSStyleSheet createCSSStyleSheet(String title, String mediums) {
	// Creates an HTML-namespace sheet with no owner node, parent sheet or rule; the title is set
	// only when one is given.
	DStyleSheet s = createDStyleSheet(Names.HTML, null, null, null);
	if (title != null) {
	    s.setTitle(title);
	}
	// The media argument is not used.
	return s;
    }

    public HTMLDocument createHTMLDocument(String title) {
	DDocument doc = createDDocument(true);
	DNode html = doc.createElementForTag(43);
	DNode titleNode = doc.createElementForTag(86);
	DNode head = doc.createElementForTag(41);
	DElement body = doc.createElementForTag(13);
	// A null title becomes empty so the title element still gets a text child.
	if (title == null) {
	    title = "";
	}
	// Builds a root with two children in order, where the first child holds one child carrying the
	// title text; the finished tree is attached to the document last.
	titleNode.appendChild(doc.createTextNode(title));
	head.appendChild(titleNode);
	html.appendChild(head);
	html.appendChild(body);
	doc.appendChild(html);
	return doc;
    }

    public Document createDocument(String namespaceURI,
				   String qualifiedName,
				   DocumentType doctype) {
	DDocument doc = createDDocument(false);
	// Only the namespace URI affects the result; the qualified name and doctype are not read.
	doc.documentNamespace = Names.instance.getNamespace(namespaceURI);
	return doc;
    }

    public DocumentType createDocumentType(String qualifiedName, String 
					   publicID, String systemID, 
					   String internalSubset) {
	return null;
    }

    public boolean hasFeature(String feature, String version) {
	// Only the pair "xml" and "1.0" returns true; every other pair returns false.
	if (feature.equals("xml")) {
	    if (version.equals("1.0")) {
		return true;
	    }
	}
	return false;
    }

    public Object getFeature(String feature, String version) {
	return null;
    }

    protected DOM() {
    }

    public static DOM getInstance() {
	if (instance == null) {
	    instance = new DOM();
	}
	return instance;
    }

    /**
     * Installs the replacement only while no instance exists, so it must run before the first
     * getInstance call or it has no effect.
     */
    public static void setInstance(DOM factory) {
	if (instance == null) {
	    instance = factory;
	}
    }
}
