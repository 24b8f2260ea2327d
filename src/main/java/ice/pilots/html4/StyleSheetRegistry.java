package ice.pilots.html4;

import java.util.Vector;

import org.w3c.dom.stylesheets.StyleSheet;
import org.w3c.dom.stylesheets.StyleSheetList;

/**
 * The document's style sheets in the order they were added (the cascade order of author
 * sheets).
 */
public class StyleSheetRegistry implements StyleSheetList {
    private final Vector sheets = new Vector();

    StyleSheetRegistry() {
    }

    void add(DStyleSheet sheet) {
        sheets.addElement(sheet);
    }

    void remove(DStyleSheet sheet) {
        // Removes only the first occurrence; a sheet added twice stays listed once.
        sheets.removeElement(sheet);
    }

    void clear() {
        sheets.removeAllElements();
    }

    public int getLength() {
        return sheets.size();
    }

    public StyleSheet item(int index) {
        // An index outside 0 to length - 1 gives null instead of throwing.
        return index >= 0 && index < sheets.size() ? (StyleSheet) sheets.elementAt(index) : null;
    }
}
