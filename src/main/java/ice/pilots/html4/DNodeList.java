package ice.pilots.html4;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;

/**
 * Live list of the elements below a root with a tag name ("*" for all), optionally only those
 * having a given attribute (document.anchors = a with name, document.links = a with href). The
 * root itself counts only when it is the document element. The list is gathered again whenever
 * the document version changed since the last look.
 */
public class DNodeList implements NodeList, HTMLCollection {
    private final DNode root;
    private final String tag;
    private final String requiredAttr;
    private final Vector nodes = new Vector();
    private int generation = -1;

    DNodeList(DNode root, String tag) {
        this(root, tag, null);
    }

    DNodeList(DNode root, String tag, String requiredAttr) {
        this.root = root;
        this.tag = tag;
        this.requiredAttr = requiredAttr;
    }

    private void update() {
        if (root == null || generation == root.doc.version) {
            return;
        }
        generation = root.doc.version;
        nodes.removeAllElements();
        int tagId = tag.equals("*") ? -2 : Names.instance.getTagId(root.doc.documentNamespace, tag);
        if (tagId == -1) {
            return;
        }
        if (root.parent == root.doc) {
            collect(root, tagId);
        } else {
            for (DNode n = root.firstChild(); n != null; n = n.next) {
                collect(n, tagId);
            }
        }
    }

    private void collect(DNode node, int tagId) {
        if (node instanceof DElement) {
            DElement e = (DElement) node;
            if ((tagId == -2 || e.nameId == tagId)
                    && (requiredAttr == null || e.getAttribute(requiredAttr) != null)) {
                nodes.addElement(e);
            }
        }
        for (DNode n = node.firstChild(); n != null; n = n.next) {
            collect(n, tagId);
        }
    }

    public int getLength() {
        update();
        return nodes.size();
    }

    public Node item(int index) {
        update();
        return index >= 0 && index < nodes.size() ? (Node) nodes.elementAt(index) : null;
    }

    /** First element whose id, else whose name, equals the given name. */
    public Node namedItem(String name) {
        update();
        for (int i = 0; i < nodes.size(); i++) {
            if (name.equals(((DElement) nodes.elementAt(i)).getAttr(50))) {
                return (Node) nodes.elementAt(i);
            }
        }
        for (int i = 0; i < nodes.size(); i++) {
            if (name.equals(((DElement) nodes.elementAt(i)).getAttr(63))) {
                return (Node) nodes.elementAt(i);
            }
        }
        return null;
    }
}
