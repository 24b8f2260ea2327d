/*
 * Keeps a lazily rebuilt index of every element in the subtree under root, in document order, plus
 * three hash tables keyed by id, by name, and by either. Each public lookup first compares the
 * document's version with the generation the index was built at, and rebuilds everything on a
 * mismatch, so callers see the tree as it is now after any change. A table value is a single
 * element, or a DFlatList once two distinct elements share a key. The lookups unwrap or wrap that
 * shape as each return type needs.
 */
package ice.pilots.html4;

import ice.storm.DynamicObject;

import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Index of all elements below a root node, looked up by position, id or name.
// The index is rebuilt whenever the document version changes.
public class DAllList implements DynamicObject {
    private DNode root;
    private boolean indexed = false;
    private Hashtable byName;
    private Hashtable byId;
    /**
     * Holds each element under its id and, when different, its name; a key matching several
     * distinct elements maps to a DFlatList.
     */
    private Hashtable byIdOrName;
    private Vector elements;
    /**
     * Document version the tables reflect; it is set at the start of every rebuild.
     */
    private int generation = 0;

    public boolean setDynamicValue(String key, Object index, Object value) {
	return false;
    }

    public boolean hasDynamicValue(String key, Object index) {
	return false;
    }

    /**
     * Prefers the whole list when a key is shared, else the single element, else null.
     */
    public Object getDynamicValue(String key, Object index) {
	Object object = flatListFor(key);
	if (object == null) {
	    object = namedItem(key);
	}
	return object;
    }

    Element elementById(String id) {
	if (root.doc.version != generation) {
	    rebuildIndex();
	}
	return (Element)byId.get(id);
    }

    NodeList nodesByName(String name) {
	if (root.doc.version != generation) {
	    rebuildIndex();
	}
	Object el = byName.get(name);
	if (el == null) {
	    return null;
	}
	if (el instanceof DFlatList) {
	    return (NodeList)el;
	}
	// A name held by one element is stored bare, so it is wrapped in a fresh one-item list to fit
	// the NodeList return.
	DFlatList fl = new DFlatList();
	fl.add((DNode)el);
	return fl;
    }

    public DNodeList tags(String tag) {
	return new DNodeList(root, tag);
    }

    /**
     * Returns a list only when several elements share the key.
     */
    private NodeList flatListFor(String key) {
	if (root.doc.version != generation) {
	    rebuildIndex();
	}
        Object object = byIdOrName.get(key);
	if ((object == null) || !(object instanceof DFlatList)) {
	    return null;
	}
	return (NodeList)object;
    }

    public Node namedItem(String key) {
	if (root.doc.version != generation) {
	    rebuildIndex();
	}
	Object object = byIdOrName.get(key);
	if (object instanceof DFlatList) {
	    object = ((DFlatList)object).item(0);
	}
	return (Node)object;
    }

    public int getLength() {
	if (root.doc.version != generation) {
	    rebuildIndex();
	}
	return elements.size();
    }

    public Node item(int index) {
	if (root.doc.version != generation) {
	    rebuildIndex();
	}
	return (Node)elements.elementAt(index);
    }

    public Object item(String key) {
	if (root.doc.version != generation) {
	    rebuildIndex();
	}
	Object value = flatListFor(key);
	if (value == null) {
	    value = namedItem(key);
	}
	return value;
    }

    /**
     * For a shared key the list entry at index is returned; for a single match, or when the list
     * gives null for index, it falls back to the first match via namedItem.
     */
    public Object item(String key, int index) {
	Node node = null;
	NodeList fl = flatListFor(key);
	if (fl != null) {
	    node = fl.item(index);
	}
	if (node == null) {
	    node = namedItem(key);
	}
	return node;
    }

    /**
     * Stores a lone element bare and promotes the entry to a DFlatList on the second distinct
     * element; adding the same element again is ignored. Example: two elements named a leave the
     * list [first, second].
     */
    private final void addToTable(Hashtable table, String key, DElement element) {
	Object object = table.get(key);
	if (object == null) {
	    table.put(key, element);
	} else if (object instanceof DNode) {
	    if (object != element) {
		DFlatList fl = new DFlatList();
		fl.add((DNode)object);
		fl.add(element);
		table.put(key, fl);
	    }
	} else if (object instanceof DFlatList) {
	    DFlatList fl = (DFlatList)object;
	    if (fl.indexOf(element) < 0) {
		fl.add(element);
	    }
	}
    }

    private final void indexNode(DNode node) {
	if (node instanceof DElement) {
	    DElement element = (DElement)node;
	    // Pre-order walk, so elements follows document order and allIndex equals the element's
	    // position in it.
	    elements.addElement(element);
	    if (indexed) {
		element.allIndex = elements.size() - 1;
	    }
	    // attribute ids 50 and 63: id and name
	    String id = element.getAttr(50);
	    String name = element.getAttr(63);
	    if (id != null) {
		// byId keeps only the last element seen with a given id, while byIdOrName keeps all of
		// them.
		byId.put(id, element);
	    }
	    if (name != null) {
		addToTable(byName, name, element);
	    }
	    // if id and name are identical, only index by id
	    if (id != null && name != null && id.equals(name)) {
		name = null;
	    }
	    if (id != null) {
		addToTable(byIdOrName, id, element);
	    }
	    if (name != null) {
		addToTable(byIdOrName, name, element);
	    }
	}
	for (DNode child = node.firstChildNode(); child != null; child = child.next) {
	    indexNode(child);
	}
    }

    /**
     * Records the version first, then clears every table and re-walks from root, so nothing from
     * the old tree survives.
     */
    private final void rebuildIndex() {
	generation = root.doc.version;
	byName.clear();
	byId.clear();
	byIdOrName.clear();
	elements.removeAllElements();
	indexNode(root);
    }

    DAllList(DNode root, boolean indexed) {
	this.root = root;
	this.indexed = indexed;
	byName = new Hashtable();
	byId = new Hashtable();
	byIdOrName = new Hashtable();
	elements = new Vector();
	rebuildIndex();
    }

    DAllList(DNode root) {
        this(root, false);
    }

}
