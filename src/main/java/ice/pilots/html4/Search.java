package ice.pilots.html4;

/**
 * Finds text in the shown page.
 */
public class Search {

    private DDocument document;
    private CSSLayout layout;

    public Search(DDocument doc, CSSLayout layout) {
        this.document = doc;
        this.layout = layout;
    }
}
