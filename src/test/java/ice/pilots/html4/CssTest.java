/*
 * Checks the HTML pilot's CSS handling. Pages are parsed into a DDocument, and each element's
 * computed style is then worked out from the default sheet, the page's sheets, inline styles,
 * presentation attributes and an optional user sheet. Other cases build sheets with CSSBuilder or
 * insertRule, edit inline declarations through the DOM, and add counter values.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import ice.storm.PilotContext;

import java.awt.Color;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSRule;

public class CssTest {
  /**
   * The context is a dynamic proxy that answers Boolean.FALSE to any method with a boolean return
   * type and null to every other method, so parsing runs with no browser behind it.
   */
  private final ThePilot pilot = new ThePilot() {
    {
      context = (PilotContext) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class[] {PilotContext.class},
          (proxy, m, args) -> m.getReturnType() == boolean.class ? Boolean.FALSE : null);
    }
  };

  private DDocument parse(String page) throws Exception {
    DDocument doc = DOM.getInstance().createDDocument(true);
    HtmlParser parser = new HtmlParser();
    parser.setLexCallback(new DOMBuilder(doc, pilot));
    parser.setReader(new StringReader(page));
    parser.parse();
    return doc;
  }

  /** The computed style on screen at 100%, its ancestors' styles resolved first. */
  private static Style style(DElement e) {
    return style(e, null);
  }

  /**
   * Recurses up to the element whose parent is not a DElement (the document), which gets a null
   * parent style. Each level is then computed for media screen with the same user sheet, and
   * nothing is cached between calls.
   */
  private static Style style(DElement e, DStyleSheet user) {
    Style parent = e.parent instanceof DElement ? style((DElement) e.parent, user) : null;
    return StyleApplier.computeStyle(e, parent, StyleApplier.loadDefaultSheet(), user,
                                     "screen", 256, 0);
  }

  private static Style style(DDocument doc, String id) {
    return style((DElement) doc.getElementById(id));
  }

  @Test
  public void cascadeOnAParsedPage() throws Exception {
    DDocument doc = parse("<html><head><style>"
        + "p { color: red; margin-left: 10px }\n"
        + ".note { color: green }  #main { color: blue }  p.note { font-size: 20px }\n"
        + "div > p { padding-left: 5px }  div p { text-indent: 7px }\n"
        + "[title] { text-align: center }  em { font-size: 200%; width: 50% }\n"
        + "@media print { p { color: yellow } }"
        + "</style></head><body bgcolor=#00ff00>"
        + "<div><p id=p1>one</p><blockquote><p id=p2 class='xnote note'>two</p></blockquote></div>"
        + "<p id=main class=note style='margin-left: 3px'>three</p>"
        + "<p id=p4 title=t>four <em id=em>x</em><font id=f size=3 color=navy>y</font></p>"
        + "<table width=80% cellspacing=4 border><tr><td id=td>c</td></tr></table>"
        + "</body></html>");
    Style p1 = style(doc, "p1"), p2 = style(doc, "p2"), main = style(doc, "main");
    // type, class over type, id over class; the @media print rule is left out
    assertEquals(Color.red, p1.foreColor);
    // CSS green is rgb(0,128,0), not Color.green. The .note rule beats the p type rule even though
    // the class attribute lists xnote first.
    assertEquals(new Color(0, 0x80, 0), p2.foreColor);
    assertEquals(Color.blue, main.foreColor);
    // p.note applies to p2 because note is one word of its class list.
    assertEquals(20, p2.fontSize);
    // child and descendant combinators (padding-left / text-indent)
    assertEquals(5, p1.paddingLeft);
    // p2's parent is the blockquote, so div > p misses it, while div p still matches through the
    // blockquote.
    assertEquals(0, p2.paddingLeft);
    assertEquals(7, p2.textIndent);
    assertEquals(0, main.textIndent);
    // inline style over the sheet (margin-left), attribute selector (text-align centre)
    assertEquals(3, main.marginLeft);
    assertEquals(10, p1.marginLeft);
    assertEquals(2, style(doc, "p4").textAlign);
    // inherited colour, percentage font size and width
    Style em = style(doc, "em");
    assertEquals(Color.red, em.foreColor);
    assertEquals(2 * style(doc, "p4").fontSize, em.fontSize);
    // The percentage is kept as 50 rather than resolved to pixels, and bit 0x100000 of extraFlags
    // is set alongside it.
    assertEquals(50, em.width);
    assertEquals(0x100000, em.extraFlags & 0x100000);
    // presentation attributes
    assertEquals(Color.green, style((DElement) doc.getBody()).backgroundColor);
    Style font = style(doc, "f");
    assertEquals(style(doc, "p4").fontSize, font.fontSize); // size 3 is the default size
    assertEquals(new Color(0, 0, 0x80), font.foreColor);
    Style table = style((DElement) doc.getElementsByTagName("table").item(0));
    // width=80% stays a percentage value of 80, and cellspacing=4 becomes the horizontal border
    // spacing.
    assertEquals(80, table.width);
    assertEquals(4, table.borderSpacingH);
    assertEquals(155, table.borderLeftStyle);
    Style td = style(doc, "td");
    assertEquals(1, td.borderLeftWidth);
    assertEquals(1, td.paddingLeft);
  }

  @Test
  public void builderRulesImportMediaAndShorthands() throws Exception {
    // The imported file is written to the temp directory and named only by its file name, so the
    // import finds it by resolving against the base URL built from dir.
    File dir = new File(System.getProperty("java.io.tmpdir"));
    File imported = File.createTempFile("css", ".css", dir);
    imported.deleteOnExit();
    try (FileWriter w = new FileWriter(imported)) {
      w.write("i { color: red }");
    }
    DStyleSheet sheet = DOM.getInstance().createDStyleSheet(2, null, null, null);
    new CSSBuilder().build(sheet, new StringReader(
        "@charset \"utf-8\"; @import url(" + imported.getName() + ") screen;\n"
        + "@page { margin: 1in } h1, h2 > b[title].c { margin: 1px 2px !important; bogus: 1;"
        + " border: thin dashed blue }\n"
        + "@media print, tv { p { background: url(x.png) no-repeat #fff } }"),
        dir.toURI().toURL());
    DRuleList rules = (DRuleList) sheet.getCssRules();
    // The import comes first and the @media block last. Item 2 holds only the h2 selector, which
    // shows that the comma list is split into one rule per selector.
    assertEquals(4, rules.getLength());
    DCSSRule imp = (DCSSRule) rules.item(0);
    assertEquals(CSSRule.IMPORT_RULE, imp.getType());
    assertEquals("screen", imp.getMedia().getMediaText());
    assertEquals("i {color: rgb(255,0,0); } ", imp.getStyleSheet().getCssRules().item(0).getCssText());
    DCSSRule h2 = (DCSSRule) rules.item(2);
    assertEquals("h2>b[title].c", h2.getSelectorText());
    // h2 and b are two element names, and [title] and .c add one attribute and one class. That
    // gives 0 ids, 2 and 2, read together as 22.
    assertEquals(22, h2.selector.specificity);
    // margin: 1px 2px sets top and bottom to 1px and right and left to 2px.
    assertEquals("2px", h2.style.getPropertyValue("margin-right"));
    assertNull(h2.style.getPropertyValue("bogus"));
    Style s = new Style(256);
    // Applies each declaration node in list order to a fresh Style built with 256, so the parts of
    // the border shorthand land in separate fields.
    for (DeclNode d = h2.style.properties; d != null; d = d.next) {
      StyleApplier.apply(s, d, 256, null);
    }
    assertEquals(1, s.borderRightWidth); // border-right-width
    assertEquals(149, s.borderRightStyle);
    assertEquals(Color.blue, s.rightColor);
    DCSSRule media = (DCSSRule) rules.item(3);
    assertEquals("print, tv", media.getMedia().getMediaText());
    DCSSRule p = (DCSSRule) media.getCssRules().item(0);
    // The relative image url is resolved against dir and written back in url(...) form. The same
    // background shorthand also yields background-repeat.
    assertEquals("url(" + new File(dir, "x.png").toURI().toURL().toExternalForm() + ")",
                 p.style.getPropertyValue("background-image"));
    assertEquals("no-repeat", p.style.getPropertyValue("background-repeat"));
  }

  @Test
  public void dashMatchTakesTheValueItself() throws Exception {
    // |= matches an attribute equal to the value itself, not only one that begins with en-.
    DDocument doc = parse("<style>[lang|=en] { color: green }</style><p id=a lang=en>x");
    assertEquals(new Color(0, 0x80, 0), style(doc, "a").foreColor);
  }

  /** Inside a string the other quote is plain text, so the sheet goes on after it. */
  @Test
  public void apostropheInADoubleQuotedValue() throws Exception {
    // The apostrophe inside the double-quoted family must not open a string; otherwise color: red
    // and the em rule would be swallowed.
    DDocument doc = parse("<style>p { font-family: \"Keeper's Hand\", serif; color: red }"
        + " em { color: blue }</style><p id=a>x <em id=b>y</em>");
    assertEquals(Color.red, style(doc, "a").foreColor);
    assertEquals(Color.blue, style(doc, "b").foreColor);
  }

  /** Counters: a key already listed takes its count, and the pairs after it count too. */
  @Test
  public void countsAfterAListedKeyAreAdded() {
    RankedStringList counters = new RankedStringList();
    counters.addCounts(new Vector(Arrays.asList("a", 1)));
    counters.addCounts(new Vector(Arrays.asList("a", 2, "b", 5)));
    // a sums to 1 + 2 = 3. b, listed after a in the same call, still gets its 5.
    assertEquals("3", counters.joinValues("a", false, ".", 0));
    assertEquals("5", counters.joinValues("b", false, ".", 0));
  }

  @Test
  public void inlineDeclarationEdits() throws Exception {
    // The font shorthand sets style, weight, size, line-height 2 and the serif family. The later
    // font-family declaration then replaces that family with the "Odd", monospace list.
    DDocument doc = parse("<p id=a style='color: red; font: italic bold 12px/2 serif; font-family: \"Odd\", monospace'>x");
    DElement a = (DElement) doc.getElementById("a");
    DStyleDeclaration decl = (DStyleDeclaration) a.getStyle();
    assertEquals("italic", decl.getPropertyValue("font-style"));
    decl.setProperty("color", "#0000ff", "");
    decl.removeProperty("font-weight");
    Style s = style(a);
    assertEquals(Color.blue, s.foreColor);
    assertEquals(java.awt.Font.ITALIC, s.fontStyle);
    assertEquals(-512, s.lineHeight); // line-height factor 2
    assertEquals(FontUtil.findFamilyIndex("monospace"), s.fontFace);
  }

  /** The viewer sets its font through a rule inserted into the user style sheet. */
  @Test
  public void insertedRuleStandsAtItsIndexAndJoinsTheCascade() throws Exception {
    DStyleSheet user = DOM.getInstance().createDStyleSheet(2, null, null, null);
    user.insertRule("p { color: red }", 0);
    // Inserting at 0 returns 0 and pushes the p rule to index 1.
    assertEquals(0, user.insertRule("body { font-family: \"Monospaced\" }", 0));
    assertEquals("p", ((org.w3c.dom.css.CSSStyleRule) user.getCssRules().item(1)).getSelectorText());
    Style p = style((DElement) parse("<p id=p>x").getElementById("p"), user);
    assertEquals(FontUtil.findFamilyIndex("monospace"), p.fontFace);
    assertEquals(Color.red, p.foreColor);
    // insertRule takes exactly one rule: two rules, or text that is no rule, raise SYNTAX_ERR.
    for (String bad : new String[] {"p { color: red } q { color: blue }", "no rule"}) {
      try {
        user.insertRule(bad, 0);
        fail(bad);
      } catch (DOMException e) {
        assertEquals(DOMException.SYNTAX_ERR, e.code);
      }
    }
    try {
      // The sheet holds two rules, so index 3 is past the end and raises INDEX_SIZE_ERR.
      user.insertRule("p { color: red }", 3);
      fail();
    } catch (DOMException e) {
      assertEquals(DOMException.INDEX_SIZE_ERR, e.code);
    }
  }
}
