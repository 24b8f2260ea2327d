package ice.pilots.html4;

import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLMapElement;

/**
 * map element: holds its area elements (TreeRules moves stray areas into the open map).
 */
public class DMapElement extends DElement implements HTMLMapElement {

    protected DMapElement(DDocument doc, int tagId) {
        super(doc, tagId);
    }

    /** The status line shows the area's link, not the map. */
    public String toString() {
        return "";
    }

    public HTMLCollection getAreas() {
        return new DNodeList(this, "area");
    }

    public String getName() {
        return getAttr(63);
    }

    public void setName(String value) {
        setAttr(63, value);
    }
}
