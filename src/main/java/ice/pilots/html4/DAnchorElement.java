/*
 * Implements the HTML anchor element on top of DElement's numbered attribute store, resolving href
 * values against the owning document. click builds a DOM UI click event aimed at this anchor and
 * hands it to the document's dispatcher. focus and blur go through the document's default view
 * only when one exists. The visited flag lives only in this object and is not stored as an
 * attribute.
 */
package ice.pilots.html4;

import java.net.URL;

import org.w3c.dom.html.HTMLAnchorElement;

public class DAnchorElement extends DElement implements HTMLAnchorElement {
    private boolean visited = false;

    public String toString() {
        // Returns the empty string rather than null when resolution gives no URL.
        URL url = doc.resolveURL(getHref());
        if (url != null) {
            return url.toString();
        }
        return "";
    }

    public void click() {
        DOMEvent e = new DOMUIEvent(DOMEvent.CLICK);
        // The target is set before dispatch so handlers see this anchor as the event's target.
        e.target = this;
        doc.dispatchDOMEvent(e);
    }

    public void focus() {
        TheView dv = (TheView)doc.getDefaultView();
	if (dv != null) {
	  dv.giveFocus(this);
	}
    }

    public void blur() {
        TheView dv = (TheView)doc.getDefaultView();
	if (dv != null) {
	  dv.giveFocus(null);
	}
    }

    public String getType() {
	return null;
    }
    public void setType(String type) {
    }

    // attribute id 108: target
    public void setTarget(String target) {
	setAttr(108, target);
    }
    public String getTarget() {
	return getAttr(108);
    }

    public int getTabIndex() {
	return 0;
    }
    public void setTabIndex(int index) {
    }

    public void setShape(String shape) {
    }
    public String getShape() {
	return null;
    }

    public String getRev() {
	return null;
    }
    public void setRev(String rev) {
    }

    public String getRel() {
	return null;
    }
    public void setRel(String rel) {
    }

    /**
     * Name shares storage with id, so setting a name replaces the element's id.
     */
    public void setName(String name) {
	setId(name);
    }
    public String getName() {
	return getId();
    }

    public String getHreflang() {
	return null;
    }
    public void setHreflang(String href) {
    }

    // attribute id 46: href
    public void setHref(String href) {
	setAttr(46, href);
    }
    public String getHref() {
        // If resolution gives no URL the raw attribute text is returned unchanged; a missing
        // attribute yields null.
        String href = getAttr(46);
	if (href != null) {
          URL url = doc.resolveURL(href);
          if (url != null) {
            href = url.toString();
	  }
	}
	return href;
    }

    public String getCoords() {
	return null;
    }
    public void setCoords(String coords) {
    }

    public String getCharset() {
	return null;
    }
    public void setCharset(String charset) {
    }

    // attribute id 4: accesskey
    public void setAccessKey(String key) {
	setAttr(4, key);
    }
    public String getAccessKey() {
	return getAttr(4);
    }

    public void setVisited(boolean visited) {
        this.visited = visited;
    }

    public boolean getVisited() {
        return visited;
    }

    protected DAnchorElement(DDocument doc, int elementId) {
	super(doc, elementId);
    }

};
