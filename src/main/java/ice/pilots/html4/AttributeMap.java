/*
 * Presents the attributes of one DElement as a DOM NamedNodeMap, forwarding name lookups and
 * updates to the element and building Attr nodes on demand for positional access; the
 * namespace-aware methods always return null.
 */
package ice.pilots.html4;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

class AttributeMap implements NamedNodeMap {
	
	final DElement element;
	
	public Node getNamedItem(String name) {
		return element.getAttributeNode(name);
	}

	public Node setNamedItem(Node arg) {
		if(!(arg instanceof Attr))
			return null;
		else
			return element.setAttributeNode((Attr) arg);
	}

	/**
	 * Returns a newly created Attr that carries the removed value, not the node the element held;
	 * a null value from getAttribute counts as absent.
	 */
	public Node removeNamedItem(String name) {
		String value = element.getAttribute(name);
		if(value == null)
			return null;
		else{
			element.removeAttribute(name);
			Attr attr = element.doc.createAttribute(name);
			attr.setValue(value);
			return attr;
		}
	}

	/**
	 * Each call builds a new Attr from the element's key and value arrays, so two calls for one
	 * index give different nodes.
	 */
	public Node item(int index) {
		if(index < 0 || index >= element.attributeCount())
			return null;
		else if(element.attributeValues()[index] == null)
			return null;
		Attr attr = element.doc.createAttr(element.attributeKeys()[index]);
		attr.setValue(element.attributeValues()[index]);
		return attr;			
	}

	public int getLength() {
		return element.attributeCount();
	}

	public Node getNamedItemNS(String namespaceURI, String localName) {
		return null;
	}

	public Node setNamedItemNS(Node arg) {
		return null;
	}

	public Node removeNamedItemNS(String namespaceURI, String localName) {
		return null;
	}

	AttributeMap(DElement element){		
		this.element = element;	
	}

}
