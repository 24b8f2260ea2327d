package ice.pilots.html4;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Plain growable list of nodes, e.g. the elements sharing one name in document.all.
 */
public class DFlatList implements NodeList {
    private final Vector nodes = new Vector();

    DFlatList() {
    }

    void add(DNode node) {
        nodes.addElement(node);
    }

    int indexOf(DNode node) {
        return nodes.indexOf(node);
    }

    public Node item(int index) {
        // An index out of range gives null rather than an exception.
        return index >= 0 && index < nodes.size() ? (Node) nodes.elementAt(index) : null;
    }

    public int getLength() {
        return nodes.size();
    }
}
