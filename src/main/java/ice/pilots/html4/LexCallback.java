package ice.pilots.html4;

/**
 * Events of the CSS lexer (CssParser). Offsets index the parser's character buffer.
 */
interface LexCallback {

  /**
   * Brackets one whole parse; every other event of the parse comes between this and endStylesheet.
   */
  void startStylesheet();

  void endStylesheet();

  /** Text after the '@' up to the ';' or '{'. */
  void atRule(char[] buf, int off, int len);

  /** '{' of an at-rule block. */
  void startBlock();

  /** '}' of an at-rule block. */
  void endBlock();

  void startSelector();

  void endSelector();

  /** ' ' (descendant), '>' (child) or '+' (adjacent sibling). */
  void selectorCombinator(char type);

  /** nsSep: length of "prefix|" within the name, 0 if none. */
  void typeSelector(char[] buf, int off, int len, int nsSep);

  /** Text inside [...]. */
  void attributeSelector(char[] buf, int off, int len);

  void classSelector(char[] buf, int off, int len);

  void pseudoSelector(char[] buf, int off, int len);

  void idSelector(char[] buf, int off, int len);

  void startDeclBlock();

  void endDeclBlock();

  /**
   * Property and value are two separate ranges of the same buffer.
   */
  void declaration(char[] buf, int propOff, int propLen, int valOff, int valLen);
}
