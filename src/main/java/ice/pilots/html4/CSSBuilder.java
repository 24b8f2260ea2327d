/*
 * Fills a DStyleSheet from CSS text by acting as the parser's lexical callback. build hands the
 * reader to a CssParser, which then calls atRule, startBlock and endBlock, the selector callbacks
 * and startDeclBlock and endDeclBlock in source order. Selector parts build ComplexSelector
 * objects that wait in the selectors vector until their declaration block ends, when each one
 * becomes a style rule of its own. Open at-rule blocks are kept on a stack of saved rule lists and
 * media rules, and a depth counter ignores everything inside blocks that are not kept. An @import
 * is read at once by a nested builder working on the child sheet.
 */
package ice.pilots.html4;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Vector;

import org.w3c.dom.css.CSSRule;

/**
 * Fills a DStyleSheet from CSS text: one style rule per selector of a group, @import (the child
 * sheet is loaded at once), @media blocks; @charset is dropped since the text is already decoded,
 * other at-rules and their blocks are skipped. Declarations are collected by the superclass.
 */
class CSSBuilder extends DefaultCssCallback implements LexCallback {

  private DStyleSheet sheet;
  private URL base;
  private DRuleList rules;
  private DCSSRule mediaRule;

  /** rule lists and media rules of the open at-rule blocks; null entries = skipped block */
  private Vector blocks = new Vector();
  private DCSSRule pendingBlock;
  /**
   * The number of skipped blocks that are open; while it is above zero, at-rules and declaration
   * blocks are ignored.
   */
  private int skipDepth;

  /**
   * The complex selectors of the current selector group, emptied at the end of each declaration
   * block.
   */
  private Vector selectors = new Vector();
  private ComplexSelector current;
  private SimpleSelector simple;
  /**
   * The combinator between the last flushed simple selector and the next one; 0 means none has
   * been seen yet.
   */
  private char combinator;

  CSSBuilder() {
  }

  /**
   * parse runs every callback before it returns, so the rules are in the sheet when build returns;
   * the sheet's rule list is cast to DRuleList, which becomes the first target list.
   */
  void build(DStyleSheet sheet, Reader in, URL base) throws IOException {
    this.sheet = sheet;
    this.base = base;
    this.rules = (DRuleList) sheet.getCssRules();
    CssParser parser = new CssParser();
    parser.setReader(in);
    parser.setLexCallback(this);
    parser.parse();
  }

  public void atRule(char[] buf, int off, int len) {
    // The name ends at the first whitespace or quote, so for the text import"a.css" print the name
    // is import and rest is "a.css" print.
    String text = new String(buf, off, len).trim();
    int sp = 0;
    while (sp < text.length() && !Character.isWhitespace(text.charAt(sp))
           && text.charAt(sp) != '"' && text.charAt(sp) != '\'') {
      sp++;
    }
    String name = text.substring(0, sp).toLowerCase();
    String rest = text.substring(sp).trim();
    // Cleared before the skip check, so a block after an at-rule inside a skipped block is also
    // skipped.
    pendingBlock = null;
    if (skipDepth > 0) {
      return;
    }
    // A nested @media gets the enclosing media rule as its parent; its block opens in startBlock.
    if (name.equals("media")) {
      pendingBlock = new DCSSRule(CSSRule.MEDIA_RULE, sheet, mediaRule);
      pendingBlock.media.setMediaText(rest);
    } else if (name.equals("import") && mediaRule == null) {
      importSheet(rest);
    }
  }

  /**
   * The first token is the href and the remaining tokens form the import's media list; a token
   * url("b.css") loses url( and ) and then its quotes, leaving b.css.
   */
  private void importSheet(String rest) {
    String[] t = CssPropertyParser.tokens(rest);
    if (t.length == 0) {
      return;
    }
    String href = t[0];
    if (href.regionMatches(true, 0, "url(", 0, 4) && href.endsWith(")")) {
      href = href.substring(4, href.length() - 1).trim();
    }
    // This drops the first and last character whenever the first one is a quote.
    if (href.length() >= 2 && (href.charAt(0) == '"' || href.charAt(0) == '\'')) {
      href = href.substring(1, href.length() - 1);
    }
    if (href.length() == 0) {
      return;
    }
    DCSSRule rule = new DCSSRule(CSSRule.IMPORT_RULE, sheet, null);
    StringBuffer media = new StringBuffer();
    for (int i = 1; i < t.length; i++) {
      media.append(t[i]).append(' ');
    }
    rule.media.setMediaText(media.toString());
    // The child sheet is created with this sheet as its parent and the import rule as its owner,
    // which is what the parent walk below follows.
    DStyleSheet child = DOM.getInstance().createDStyleSheet(sheet.namespace, null, sheet, rule);
    try {
      // A relative href resolves against the importing sheet's URL; with no base the href must be
      // absolute, or the MalformedURLException, being an IOException, leaves the import empty.
      URL url = base == null ? new URL(href) : new URL(base, href);
      rule.setSheet(child, url.toExternalForm());
      child.setHref(url.toExternalForm());
      // a sheet that imports itself, directly or through others, is not read again
      for (DStyleSheet s = sheet; s != null; s = (DStyleSheet) s.getParentStyleSheet()) {
        // A match anywhere up the chain of parent sheets adds the rule with its child sheet left
        // unread, which ends import cycles.
        if (url.toExternalForm().equals(s.getHref())) {
          rules.addRule(rule);
          return;
        }
      }
      // Without a charset argument, InputStreamReader decodes with the platform's default charset.
      Reader in = new InputStreamReader(url.openStream());
      try {
        // A fresh builder reads the child, so this builder's fields and block stack stay as they
        // are; the finally closes the reader even when parsing throws.
        new CSSBuilder().build(child, in, url);
      } finally {
        in.close();
      }
    } catch (IOException e) {
      // the import stays empty
    }
    // Reached also when loading failed, so the import rule is in the list with an empty sheet.
    rules.addRule(rule);
  }

  public void startBlock() {
    if (pendingBlock != null) {
      rules.addRule(pendingBlock);
      blocks.addElement(rules);
      blocks.addElement(mediaRule);
      mediaRule = pendingBlock;
      rules = pendingBlock.rules;
      pendingBlock = null;
    } else {
      skipDepth++;
    }
  }

  /**
   * Skipped blocks close first, because they were opened inside the kept ones. Otherwise the pair
   * pushed by startBlock is popped, media rule first since it was pushed last. A close with
   * nothing pushed is ignored.
   */
  public void endBlock() {
    if (skipDepth > 0) {
      skipDepth--;
    } else if (blocks.size() >= 2) {
      mediaRule = (DCSSRule) blocks.lastElement();
      blocks.removeElementAt(blocks.size() - 1);
      rules = (DRuleList) blocks.lastElement();
      blocks.removeElementAt(blocks.size() - 1);
    }
  }

  public void startSelector() {
    current = new ComplexSelector();
    simple = null;
    combinator = 0;
  }

  /**
   * The first simple selector starts the complex selector; each later one is joined with the
   * pending combinator, or with a space (descendant) when none was given.
   */
  private void flushSimple() {
    if (simple == null || current == null) {
      return;
    }
    if (current.selectors.size() == 0) {
      current.addSelector(simple);
    } else {
      current.addCombinedSelector(combinator == 0 ? ' ' : combinator, simple);
    }
    simple = null;
    combinator = 0;
  }

  public void endSelector() {
    flushSimple();
    if (current != null && current.selectors.size() > 0) {
      selectors.addElement(current);
    }
    current = null;
  }

  /**
   * A space never replaces a combinator already recorded: in a > b, the space after a sets ' ',
   * then '>' replaces it, and the space after '>' leaves '>'.
   */
  public void selectorCombinator(char type) {
    flushSimple();
    if (combinator == 0 || type != ' ') {
      combinator = type;
    }
  }

  /**
   * Creates a universal simple selector (tag 0) on demand, so .x or #id without a type selector
   * still has a selector to hold its condition.
   */
  private SimpleSelector simple() {
    if (simple == null) {
      simple = new SimpleSelector(0);
    }
    return simple;
  }

  /**
   * nsSep skips a namespace prefix; * keeps tag 0, which matches any element; a name that getTagId
   * maps to 0 becomes -1, so it is not taken for the universal 0.
   */
  public void typeSelector(char[] buf, int off, int len, int nsSep) {
    flushSimple();
    off += nsSep;
    len -= nsSep;
    int tag = 0;
    if (!(len == 1 && buf[off] == '*')) {
      tag = Names.instance.getTagId(sheet.namespace, buf, off, len);
      if (tag == 0) {
        tag = -1; // the #document name is no tag
      }
    }
    simple = new SimpleSelector(tag);
  }

  public void classSelector(char[] buf, int off, int len) {
    // A class becomes an includes-match condition on attribute id 21, so it matches one
    // whitespace-separated word of that attribute.
    simple().addCondition(new AttributeSelector(21, new String(buf, off, len),
                                                AttributeSelector.INCLUDES_MATCH));
  }

  public void idSelector(char[] buf, int off, int len) {
    simple().setElementId(new String(buf, off, len));
  }

  public void pseudoSelector(char[] buf, int off, int len) {
    simple().addPseudoClass(new String(buf, off, len));
  }

  /** name, name=value, name~=value or name|=value; the value may be quoted. */
  public void attributeSelector(char[] buf, int off, int len) {
    // For lang|="en" the = is at 5, the name lang| ends in |, which gives DASH_MATCH and the name
    // lang, and the value "en" loses its quotes to become en.
    String text = new String(buf, off, len);
    int eq = text.indexOf('=');
    String name = (eq < 0 ? text : text.substring(0, eq)).trim();
    int match = AttributeSelector.EXACT_MATCH;
    String value = null;
    if (eq > 0) {
      char op = name.charAt(name.length() - 1);
      if (op == '~' || op == '|') {
        match = op == '~' ? AttributeSelector.INCLUDES_MATCH : AttributeSelector.DASH_MATCH;
        name = name.substring(0, name.length() - 1).trim();
      }
      value = text.substring(eq + 1).trim();
      if (value.length() >= 2 && (value.charAt(0) == '"' || value.charAt(0) == '\'')) {
        value = value.substring(1, value.length() - 1);
      }
    }
    // Attribute ids come from the sheet's namespace; an id of 0 or less counts as unknown.
    int attr = Names.instance.getAttrId(sheet.namespace, name);
    if (attr <= 0) {
      simple().tagIndex = -1; // an unknown attribute matches no element
    } else {
      simple().addCondition(new AttributeSelector(attr, value, match));
    }
  }

  /**
   * The result of takeDeclarations is thrown away here, so declarations gathered before the block
   * do not count as part of it.
   */
  public void startDeclBlock() {
    takeDeclarations();
  }

  /** One rule per selector of the group; each rule gets its own copy of the declarations. */
  public void endDeclBlock() {
    // A block inside a skipped at-rule, or one with no declarations, makes no rule, but the
    // selectors are still cleared so they are not carried into the next block.
    DeclNode decls = takeDeclarations();
    if (skipDepth > 0 || decls == null) {
      selectors.removeAllElements();
      return;
    }
    // Image declarations of type -1 hold a URL string, which is made absolute against this sheet's
    // URL; a MalformedURLException, being an IOException, leaves the string as written.
    for (DeclNode d = decls; d != null; d = d.next) {
      if (d.type == -1 && (d.kind == CssPropertyParser.BACKGROUND_IMAGE
                           || d.kind == CssPropertyParser.LIST_STYLE_IMAGE) && base != null) {
        try {
          d.value = new URL(base, (String) d.value).toExternalForm();
        } catch (IOException e) {
          // kept as written
        }
      }
    }
    // Specificity is computed before the rule takes the selector. The first rule gets the original
    // list and every later rule a copy, so no DeclNode is shared between two rules.
    for (int i = 0; i < selectors.size(); i++) {
      ComplexSelector sel = (ComplexSelector) selectors.elementAt(i);
      sel.computeSpecificity();
      DCSSRule rule = new DCSSRule(CSSRule.STYLE_RULE, sheet, mediaRule);
      DStyleDeclaration style = DOM.getInstance().createDStyleDeclaration(rule, null);
      style.setProperties(i == 0 ? decls : copy(decls));
      rule.setSelector(sel, style);
      rules.addRule(rule);
    }
    selectors.removeAllElements();
  }

  /**
   * Copies the nodes in order; the value objects are shared by reference, not cloned.
   */
  private static DeclNode copy(DeclNode d) {
    DeclNode head = null, tail = null;
    for (; d != null; d = d.next) {
      DeclNode c = new DeclNode(d.kind, d.type, d.value);
      if (tail == null) {
        head = c;
      } else {
        tail.next = c;
      }
      tail = c;
    }
    return head;
  }
}
