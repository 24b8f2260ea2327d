package ice.pilots.html4;

/** Consumes the HTML parser events.
  */
interface DocumentSink {
    public void startDocument(PageContext pg);
    public void endDocument();
    /**
     * The characters are chars[start, start + strlen); empty marks an element that has no content.
     */
    public void startElement( char[] chars, int start, int strlen, 
                              int elemId, boolean empty );
    /**
     * Name and value are given as offset and length in chars.
     */
    public void elementAttribute(char[]chars, 
          int nameStart, int nameLen, int valueOffset, int valueLen, int attrId);
    public void endElement( char[] chars, int start, int strlen, 
                            int elemId );
    public void characters( char[] chars, int start, int strlen );
    public void ignorableWhitespace( char[] chars, int start, int strlen );
    public void progress( int percent );
    /**
     * Lets the parser check whether it should stop early.
     */
    public boolean isStopRequested();
}
