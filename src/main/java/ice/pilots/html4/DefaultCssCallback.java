/*
 * Collects the declarations a CSS lexer reports and ignores every other event: each declaration
 * callback passes its text ranges to CssPropertyParser.parseDeclaration and links the resulting
 * DeclNode chain into one list. A caller sets this as the lexer's callback, runs the parse, then
 * calls takeDeclarations, which hands over the list and starts an empty one.
 */
package ice.pilots.html4;

// Lexer callback that collects the parsed declarations
////////////////////////////////////////////////////////////////////////
class DefaultCssCallback implements LexCallback {
  
  /**
   * Front of the collected DeclNode list; null when nothing has been collected or after
   * takeDeclarations.
   */
  private DeclNode head = null;

  public void startStylesheet() {
  }
  

  public void atRule(char buf[], int off, int len) {
    
  }
  

  public void startBlock() {
  }
  

  public void endBlock() {
  }

  
  /////////////////////////////////////////////////////////////
  //
  // called at the start of a selector
  /////////////////////////////////////////////////////////////
  public void startSelector() {
    ;
  }

  /////////////////////////////////////////////////////////////
  //
  // called at the end of a selector
  /////////////////////////////////////////////////////////////
  public void endSelector() {
  }
  
  

  /////////////////////////////////////////////////////////////
  //
  // called at a combinator token
  /////////////////////////////////////////////////////////////
  public void selectorCombinator(char type) {
    ;
  }

  public void typeSelector(char buf[], int off, int len, int ns) {
  }

  public void attributeSelector(char buf[], int off, int len) {
    ;
  }
  

  public void classSelector(char buf[], int off, int len) {
    ;
  }


  public void pseudoSelector(char buf[], int off, int len) {
    ;
  }


  public void idSelector(char buf[], int off, int len) {
    ;
  }


  public void startDeclBlock() {
  }

  
  public void endDeclBlock() {
  }

  
  public void declaration(char buf[],
                          int prop_off, int prop_len,
                          int value_off, int value_len) {
    // The parser may return several nodes for one property, chained through next, or null when
    // nothing is produced; null adds nothing.
    DeclNode first = CssPropertyParser.parseDeclaration(buf,
                                       prop_off, prop_len,
                                       value_off, value_len);
    if (first != null) {
      // prepend the new declarations to the list
      DeclNode tail = first;
      // Walks to the last node of the new chain so the older list can hang behind it; this costs
      // one pass over the new chain.
      while (tail.next != null) {
        tail = tail.next;
      }
      tail.next = head;
      // Each new chain goes in front of the older ones, so later declarations come first, while
      // one chain keeps its own order; for "a:1; b:2", each giving one node, the list is b then a.
      head = first;
    }
  }
  


  public void endStylesheet() {
  }


  //
  // Returns the collected declarations and clears them
  //////////////////////////////////////////////////////////////////////
  DeclNode takeDeclarations() {
    // Clearing head means a second call returns null until more declarations arrive.
    DeclNode ret = head;
    head = null;
    return ret;
  }

}
