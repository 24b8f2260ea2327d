/*
 * Tests the HTML parser by parsing short pages and comparing either a compact text form of the
 * resulting tree or single attributes with expected strings. Most tests go through parse(), which
 * wires an HtmlParser to a DOMBuilder over a fresh document. treeWithoutPilot() goes through
 * DDocument.parseHtml instead. tree() renders elements as name(children), with '*' after synthetic
 * ones, and renders text nodes in double quotes. The last tests drive the pilot itself: its parse
 * with a failing stream, and its queue of generated content.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ice.storm.ContentLoader;
import ice.storm.PilotContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ParserTest {
  /**
   * Each test gets its own pilot. The instance initializer sets the inherited context to a dynamic
   * proxy, so any PilotContext method with a boolean result answers false and every other one
   * answers null.
   */
  private final ThePilot pilot = new ThePilot() {
    {
      context = (PilotContext) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class[] {PilotContext.class},
          (proxy, m, args) -> m.getReturnType() == boolean.class ? Boolean.FALSE : null);
    }
  };

  /** Parses the page as chars, or as UTF-8 bytes read with the given charset. */
  private DDocument parse(String page, String charset) throws Exception {
    DDocument doc = DOM.getInstance().createDDocument(true);
    HtmlParser parser = new HtmlParser();
    parser.setLexCallback(new DOMBuilder(doc, pilot));
    // With no charset the page goes in as characters, so no decoding runs. With one, the string is
    // encoded as UTF-8 and handed over as bytes under the named charset, so a test can name a
    // charset that differs from the bytes' real one.
    if (charset == null) {
      parser.setReader(new StringReader(page));
    } else {
      parser.setInputStream(new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8)),
                            charset);
      // Has the parser keep the decoded source on the pilot, where the meta charset test reads it
      // back with getLastParsedSource.
      parser.saveLastParsedSource(pilot);
    }
    parser.parse();
    return doc;
  }

  /** The tree as name(children), "*" marking elements the tree rules added. */
  private static String tree(DNode n) {
    if (n instanceof DTextNode) {
      return '"' + n.getNodeValue() + '"';
    }
    DElement e = (DElement) n;
    StringBuilder sb = new StringBuilder(e.getLocalName());
    if (e.getSynthetic()) {
      sb.append('*');
    }
    // A childless element gets no parentheses, as img and br show. Each child is followed by a
    // space, except the last, which is followed by the closing parenthesis.
    if (n.hasChildNodes()) {
      sb.append('(');
      for (DNode c = (DNode) n.getFirstChild(); c != null; c = (DNode) c.getNextSibling()) {
        sb.append(tree(c)).append(c.getNextSibling() != null ? " " : ")");
      }
    }
    return sb.toString();
  }

  private String tree(String page) throws Exception {
    return tree((DNode) parse(page, null).getDocumentElement());
  }

  @Test
  public void entitiesAreDecodedInImpliedHtmlHeadAndBody() throws Exception {
    // Only the title is written in the page, so html, head and body get '*'. References with ';'
    // are decoded, including the numeric forms, while "&bogus;" stays as written.
    assertEquals("html*(head*(title(\"A & B\")) body*(p(\"caf\u00e9 \u00e9\u00e9 <p> \u00a0x &bogus;\")))",
                 tree("<title>A &amp; B</title><p>caf&eacute; &#233;&#xE9; &lt;p&gt; &nbsp;x &bogus;"));
  }

  @Test
  public void attributesQuotedUnquotedAndMinimised() throws Exception {
    DDocument doc = parse("<table><tr><td nowrap id=c1 title='a &lt; b'>"
        + "<a href=\"x?a=1&amp;b=2&copy=3\">x</a></table>", null);
    DElement td = (DElement) doc.getElementById("c1");
    assertEquals("nowrap", td.getAttribute("nowrap"));
    assertEquals("a < b", td.getAttribute("title"));
    // a named reference without ';' stays as it is in an attribute value
    assertEquals("x?a=1&b=2&copy=3", ((DElement) td.getFirstChild()).getAttribute("href"));
  }

  @Test
  public void unclosedAndMisnestedTagsAreRepaired() throws Exception {
    // The </b> also closes the i inside it, so "four" lands in the p after b and the stray </i>
    // adds nothing. The second <p> closes the first.
    assertEquals("html*(body*(p(\"one\" b(\"two\" i(\"three\")) \"four\") p(\"five\")))",
                 tree("<p>one<b>two<i>three</b>four</i><p>five"));
    // The rows get a synthetic tbody; each td, tr and li closes when the next one starts.
    assertEquals("html*(body*(table(tbody*(tr(td(\"1\") td(\"2\")) tr(td(\"3\")))) ul(li(\"a\") li(\"b\"))))",
                 tree("<table><tr><td>1<td>2<tr><td>3</table><ul><li>a<li>b</ul>"));
  }

  @Test
  public void spaceAfterAnEmptyElementIsKeptButNotAfterBrOrAHiddenInput() throws Exception {
    // The spaces around img are kept, but the leading space after br and after the hidden input is
    // dropped: "c " and "d", not " c " and " d".
    assertEquals("html*(body*(p(\"a \" img \" b\" br \"c \" input \"d\")))",
                 tree("<p>a <img> b<br> c <input type=hidden> d"));
  }

  @Test
  public void metaCharsetRestartsDecodingFromTheStart() throws Exception {
    String page = "<html><head><meta http-equiv=\"Content-Type\" "
        + "content=\"text/html; charset=UTF-8\"><title>caf\u00e9</title></head><body>\u20ac</body></html>";
    // The bytes are UTF-8 but decoding starts as ISO-8859-1. The meta's charset makes decoding
    // start again from the beginning, so é and € come out right, and the saved source equals the
    // page. No '*' appears because html, head and body are all written.
    DDocument doc = parse(page, "ISO-8859-1");
    assertEquals("html(head(meta title(\"caf\u00e9\")) body(\"\u20ac\"))",
                 tree((DNode) doc.getDocumentElement()));
    assertEquals(page, pilot.getLastParsedSource());
  }

  @Test
  public void scriptAndStyleAreRawTextAndCommentsAreDropped() throws Exception {
    // Style and script content stay single text nodes with '<' and quotes untouched, and "</SCRIPT
    // >" in upper case with a space still ends the script. The removed comment leaves "a" and "b"
    // as two separate text nodes.
    assertEquals("html*(head(style(\"p > a { color: red }\") script(\"if (a < b) x = '<p>';\"))"
                 + " body(\"a\" \"b\"))",
                 tree("<head><style>p > a { color: red }</style><script>if (a < b) x = '<p>';"
                      + "</SCRIPT ></head><body>a<!-- <p>hidden</p> -- -->b</body>"));
  }

  @Test
  public void commentWithoutItsDashedEndStopsAtTheFirstGreaterThan() throws Exception {
    // With no "-->" the comment runs only to the first '>', the one after the quoted value, so the
    // p is parsed.
    assertEquals("html*(body(\"a\" p(\"shown\")))", tree("<body>a<!--BNDX=\"x;y\"><p>shown"));
  }

  @Test
  public void newlineAfterMarkupInPreIsKept() throws Exception {
    // The newline right after </b> inside pre is kept at the start of the following text.
    assertEquals("html*(body*(pre(b(\"Usage:\") \"\n  lamp trim\")))",
                 tree("<pre><b>Usage:</b>\n  lamp trim</pre>"));
  }

  /** The tree of the page parsed into a document without a pilot, as DDocument.parseHtml does. */
  private static String treeWithoutPilot(String page) {
    DDocument doc = DOM.getInstance().createDDocument(true);
    doc.parseHtml(doc, page);
    return tree((DNode) doc.getDocumentElement());
  }

  @Test
  public void documentWithoutPilotParsesAScriptAndALongPage() throws Exception {
    // A 5000-character run after a script checks that the text arrives whole, as one node.
    String text = "x".repeat(5000);
    assertEquals("html*(body(script(\"f()\") \"" + text + "\"))",
                 treeWithoutPilot("<body><script>f()</script>" + text));
  }

  @Test
  public void longWhiteSpaceRunInPreIsKept() throws Exception {
    String run = " ".repeat(5000);
    assertEquals("html*(body*(pre(\"a" + run + "b\")))", treeWithoutPilot("<pre>a" + run + "b</pre>"));
  }

  /** Text that fits nowhere in a row outside any table is left out; the cell after it is kept. */
  @Test
  public void rowOutsideATableKeepsTheCellAfterMisplacedText() throws Exception {
    DDocument doc = DOM.getInstance().createDDocument(true);
    DNode tr = (DNode) doc.createElement("tr");
    // Parsing into a tr element, the loose "x" is left out and the td is kept.
    doc.parseHtml(tr, "x<td>y</td>");
    assertEquals("tr(td(\"y\"))", tree(tr));
  }

  @Test
  public void noscriptKeepsItsContent() throws Exception {
    assertEquals("html*(body*(noscript(p(\"no js\") \"text\") \"after\"))",
                 tree("<noscript><p>no js</p>text</noscript>after"));
  }

  /** A tag that is dropped takes its xmlns scope with it: later tags are HTML again. */
  @Test
  public void droppedTagEndsItsNamespace() throws Exception {
    // The section is not kept, only its text. The later upper-case <P> still comes out as p.
    assertEquals("html*(body*(\"x\" p(\"y\")))",
                 tree("<section xmlns=\"http://www.w3.org/1999/xhtml\">x</section><P>y</P>"));
  }

  /** A read error ends the parse, and the page's stream is closed all the same. */
  @Test
  public void streamIsClosedWhenReadingThePageFails() throws Exception {
    // The stream's read always throws, and a one-slot array lets the anonymous class record that
    // close ran.
    boolean[] closed = new boolean[1];
    InputStream failing = new InputStream() {
      public int read() throws IOException {
        throw new IOException("connection reset");
      }
      public void close() {
        closed[0] = true;
      }
    };
    // init is called before parse with the proxy context from the field initializer.
    pilot.init(pilot.getPilotContext(), "awt");
    try {
      // The IOException must come out of parse, and by the time it is caught close must already
      // have run.
      pilot.parse(new ContentLoader(new URL("http://127.0.0.1/page.html"), failing, "text/html"));
      fail("read error passed over");
    } catch (IOException e) {
      assertTrue(closed[0]);
    }
  }

  @Test
  public void textWrittenByAScriptIsParsedWhereTheScriptEnds() throws Exception {
    // Content queued before the parse is inserted right after the script's end and before "after",
    // and the queue is empty afterwards.
    pilot.appendGeneratedContent("<b>w</b>");
    assertEquals("html*(body(script(\"document.write()\") b(\"w\") \"after\"))",
                 tree("<body><script>document.write()</script>after"));
    assertNull(pilot.takeGeneratedContent());
  }
}
