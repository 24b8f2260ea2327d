package ice.pilots.html4;

/**
 * Makes the layouts of a document, one per medium ("screen", "print"), all reading the default
 * style sheet for HTML and the user style sheet, which are shared by every document.
 */
class LayoutFactory {

    /**
     * One sheet for all documents, guarded by the class lock.
     */
    private static DStyleSheet userStyleSheet;

    private DDocument document;

    void setDocument(DDocument doc) {
        document = doc;
    }

    CSSLayout createLayout(String media) {
        // A null medium lays out as screen.
        if (media == null)
            media = "screen";
        return new CSSLayout(document, media, this);
    }

    DStyleSheet getDefaultStyleSheet() {
        return StyleApplier.loadDefaultSheet();
    }

    /** The user's style sheet, empty until rules are inserted into it. */
    static synchronized DStyleSheet getUserStyleSheet() {
        if (userStyleSheet == null)
            userStyleSheet = DOM.getInstance().createDStyleSheet(Names.HTML, null, null, null);
        return userStyleSheet;
    }

    static synchronized void unload() {
        // The next getUserStyleSheet creates a new empty sheet, so rules inserted earlier are
        // gone.
        userStyleSheet = null;
    }
}
