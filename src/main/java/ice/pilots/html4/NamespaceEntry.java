package ice.pilots.html4;

/**
 * One xmlns scope of DOMBuilder: the namespace a declaration binds (to a prefix, or as the
 * default when prefix is null), owned by the element that declared it.
 */
class NamespaceEntry {
    /**
     * The element whose declaration made this binding.
     */
    DElement element;
    int namespaceId;
    String prefix;

    NamespaceEntry(DElement element, int namespaceId, String prefix) {
        this.element = element;
        this.namespaceId = namespaceId;
        this.prefix = prefix;
    }
}
