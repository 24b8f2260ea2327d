package ice.pilots.html4;

/** Consumes the HTML parser events.
  */
interface DocumentSink {
    public void startDocument(PageContext pg);
    public void endDocument();
    /**
     * The characters are chars[start, start + strlen); prefixLength is the length of "prefix:" in
     * the name, 0 if it has none; empty marks an element that has no content.
     */
    public void startElement( char[] chars, int start, int strlen, 
                              int prefixLength, boolean empty );
    /**
     * Name and value are given as offset and length in chars.
     */
    public void elementAttribute(char[]chars, 
          int nameStart, int nameLen, int prefixLength, int valueStart, int valueLen);
    public void endElement( char[] chars, int start, int strlen, 
                            int prefixLength );
    public void characters( char[] chars, int start, int strlen );
    public void ignorableWhitespace( char[] chars, int start, int strlen );
    public void progress( int percent );
    /**
     * Lets the parser check whether it should stop early.
     */
    public boolean isStopRequested();
}
