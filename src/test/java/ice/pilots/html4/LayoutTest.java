package ice.pilots.html4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ice.storm.PilotContext;

import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.StringReader;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/** Lays parsed pages out at a width of 400 and checks where the boxes go. */
public class LayoutTest {
  private final ThePilot pilot = pilot();
  private DDocument doc;
  private CSSLayout layout;

  /** A pilot whose context answers false or null to everything. */
  static ThePilot pilot() {
    return new ThePilot() {
      {
        context = (PilotContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {PilotContext.class},
            (proxy, m, args) -> m.getReturnType() == boolean.class ? Boolean.FALSE : null);
      }
    };
  }

  /** Parses page into doc and lays it out on the screen at a width of 400. */
  static CSSLayout layOut(DDocument doc, ThePilot pilot, String page) throws Exception {
    HtmlParser parser = new HtmlParser();
    parser.setLexCallback(new DOMBuilder(doc, pilot));
    parser.setReader(new StringReader(page));
    parser.parse();
    LayoutFactory factory = new LayoutFactory();
    factory.setDocument(doc);
    CSSLayout layout = factory.createLayout("screen");
    layout.setEmbeddedObjectManager(new EmbeddedObjectManager(doc, null, pilot));
    layout.layout(400, 300);
    return layout;
  }

  /** The box of the element with the given id, which must have one. */
  static Box box(CSSLayout layout, DDocument doc, String id) {
    Box b = layout.findBox((DNode) doc.getElementById(id));
    assertNotNull(id, b);
    return b;
  }

  private void layOut(String page) throws Exception {
    doc = DOM.getInstance().createDDocument(true);
    layout = layOut(doc, pilot, page);
  }

  private Box box(String id) {
    return box(layout, doc, id);
  }

  /** Top-left of a block box in the document: the offsets of it and its parents. */
  private static Point pos(Box b) {
    Point p = new Point();
    // Offsets are relative to the parent box, so summing up the chain gives document coordinates.
    for (; b != null; b = b.parentBox) {
      p.x += b.offsetX;
      p.y += b.offsetY;
    }
    return p;
  }

  /** Number of lines of a block with inline content. */
  private static int lines(Box b) {
    // Each line takes three ints in lines, and sizeLines counts ints, not lines.
    return ((InlineBox) b).sizeLines / 3;
  }

  @Test
  public void blocksStackWithCollapsedMarginsAndHeadingsAreTaller() throws Exception {
    layOut("<body style='margin:0'><div id=a style='margin:10px 0;height:20px'></div>"
        + "<div id=b style='margin:15px 0 5px 12px;height:30px'></div>"
        + "<h1 id=h>Title</h1><p id=p>Text</p>");
    // Margins collapse. The top 10px gives y 10. a ends at 30, and max(10, 15) = 15 gives b y 45.
    // b's 12px left margin leaves 400 - 12 = 388.
    assertEquals(new Point(0, 10), pos(box("a")));
    assertEquals(new Point(12, 45), pos(box("b")));
    assertEquals(388, box("b").width);
    assertEquals(30, box("b").height);
    Box h = box("h");
    Box p = box("p");
    assertTrue(h.height > p.height);
    // The heading starts below b's bottom at 75 plus its 5px margin, and lower still by its own
    // margin.
    assertTrue(pos(h).y > 45 + 30 + 5);
    assertTrue(pos(p).y >= pos(h).y + h.height + 10);
  }

  @Test
  public void longParagraphBreaksIntoLinesThatFit() throws Exception {
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < 40; i++) {
      text.append("word").append(i).append(' ');
    }
    layOut("<body style='margin:0'><p id=p style='width:200px'>" + text + "</p>");
    InlineBox p = (InlineBox) box("p");
    assertEquals(200, p.width);
    assertTrue(lines(p) > 3);
    int height = 0;
    for (int i = 0; i < p.sizeLines; i += 3) {
      // Entry i + 3 starts the next line, so the array holds a value past sizeLines for the last
      // one.
      assertTrue(p.lines[i + 3] - p.lines[i] <= 200);
      // The third int of a line packs two 16-bit halves whose sum is that line's height. The lines
      // together make the box height.
      height += (p.lines[i + 2] >> 16) + (p.lines[i + 2] & 0xffff);
    }
    assertEquals(height, p.height);
  }

  @Test
  public void brAndPreBreakLines() throws Exception {
    layOut("<p id=p>one<br>two<br>three</p><pre id=pre>a\nb\n\nc</pre>");
    assertEquals(3, lines(box("p")));
    assertEquals(4, lines(box("pre")));
    // text set by script in pre breaks at its newline only
    ((DTextNode) doc.getElementById("pre").getFirstChild()).setData(" wide".repeat(100) + "\nc");
    layout.layout(400, 300);
    assertEquals(2, lines(box("pre")));
  }

  @Test
  public void textFlowsBesideALeftFloat() throws Exception {
    layOut("<div id=f style='float:left;width:100px;height:50px'></div>"
        + "<p id=p style='margin:0'>Text beside the float</p>");
    Box f = box("f");
    assertEquals(100, f.width);
    // placed in the body's 8px margin
    assertEquals(new Point(8, 8), new Point(f.offsetX, f.offsetY));
    InlineBox p = (InlineBox) box("p");
    // lines[1] is the first line's left offset, here the 100px float width.
    assertEquals(100, p.lines[1]);
    // a float that begins a paragraph moves its first line too
    layOut("<p id=p><img src=x.gif align=left width=60 height=40>Text beside the image</p>");
    // 60 is the image width.
    assertEquals(60, ((InlineBox) box("p")).lines[1]);
  }

  @Test
  public void listItemsGetMarkersLeftOfTheirContent() throws Exception {
    layOut("<ul><li id=u>One</ul><ol><li>A<li id=o>B</ol>");
    Box bullet = ((InlineBox) box("u")).marker;
    assertTrue(bullet.width > 0);
    // The marker sits wholly left of the item: its offset is minus its width.
    assertEquals(-bullet.width, bullet.offsetX);
    InlineBox number = (InlineBox) ((InlineBox) box("o")).marker;
    assertEquals("2. ", ((TextRunBox) number.first).getNode().getNodeValue());
  }

  @Test
  public void absoluteBoxIsPlacedByItsOffsets() throws Exception {
    layOut("<p>x</p><div id=a style='position:absolute;left:30px;top:40px;width:50px;height:60px'>"
        + "</div>");
    Box a = box("a");
    assertEquals(new Point(30, 40), new Point(a.offsetX, a.offsetY));
    assertEquals(50, a.width);
    assertEquals(60, a.height);
  }

  @Test
  public void absoluteBoxWithNeitherLeftNorRightStaysAtItsStaticPosition() throws Exception {
    layOut("<div id=a style='position:absolute;top:40px'>narrow</div>");
    // x 8 is the static position inside the body margin.
    assertEquals(new Point(8, 40), new Point(box("a").offsetX, box("a").offsetY));
  }

  @Test
  public void imageTakesItsGivenSize() throws Exception {
    layOut("<p>x <img id=i src=none.gif width=40 height=30> y</p>");
    ObjectBox img = (ObjectBox) box("i");
    assertEquals(40, img.getObjectWidth());
    assertEquals(30, img.getObjectHeight());
  }

  /** A new source of an image takes the size of the new image. */
  @Test
  public void newImageSourceTakesItsOwnSize() {
    ImagePainter p = new ImagePainter(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB));
    assertEquals(10, p.getWidth());
    assertEquals(10, p.getHeight());
    p.setImage(new BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB));
    assertEquals(20, p.getWidth());
    assertEquals(30, p.getHeight());
  }

  /** A background frame that arrives after the box left its layout ends the updates. */
  @Test
  public void backgroundFrameAfterDetachEndsTheUpdates() throws Exception {
    layOut("<div id=a>x</div>");
    Box a = box("a");
    Image img = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
    a.style.image = img;
    a.detach();
    // Per the ImageObserver contract, false asks for no more updates.
    assertFalse(a.imageUpdate(img, ImageObserver.FRAMEBITS, 0, 0, 1, 1));
  }

  @Test
  public void clickOnLinkTextReachesTheLink() throws Exception {
    layOut("<p>Go <a id=a href=next.html>to the next page</a> now</p><p>other</p>");
    Event[] got = new Event[1];
    DElement a = (DElement) doc.getElementById("a");
    a.addEventListener("click", new EventListener() {
      public void handleEvent(Event e) {
        got[0] = e;
      }
    }, false);
    Point p = new Point();
    layout.findBox((DNode) a.getFirstChild()).findAbsolutePosition(p);
    DOMUIEvent click = (DOMUIEvent) doc.createDOMEvent(1);
    // 3px in from the box corner lands inside the link text.
    click.setPosX(p.x + 3);
    click.setPosY(p.y + 3);
    layout.handleEvent(click);
    assertNotNull(got[0]);
    // a click beside the link does not reach it
    got[0] = null;
    click = (DOMUIEvent) doc.createDOMEvent(1);
    click.setPosX(p.x + 3);
    // 60px lower lands off the link's line.
    click.setPosY(p.y + 60);
    layout.handleEvent(click);
    assertNull(got[0]);
  }

  /** Alt and a link's access key focus the link; an empty access key is no key. */
  @Test
  public void accessKeyFocusesItsLink() throws Exception {
    // The first link's empty accesskey must not match 'k', so focus can only go to b.
    layOut("<a href=a.html accesskey=''>a</a> <a id=b href=b.html accesskey=k>b</a>");
    FocusManager focus = new FocusManager(doc, layout);
    layout.setFocusManager(focus);
    DOMUIEvent key = (DOMUIEvent) doc.createDOMEvent(DOMEvent.KEYDOWN);
    key.setAltKey(true);
    key.setCharCode('k');
    focus.handleEvent(key);
    assertSame(doc.getElementById("b"), focus.getFocusedElement());
  }

  /**
   * An image's events go to the map's area under the point; elsewhere they stay with the image.
   * An area with empty coords covers nothing.
   */
  @Test
  public void imageMapAreaUnderThePointTakesTheEvent() throws Exception {
    layOut("<body style='margin:0'><img id=i src=none.gif usemap=#m width=60 height=40 border=0>"
        + "<img id=j src=none.gif usemap=#none width=60 height=40 border=0>"
        + "<map name=m><area coords='' href=none.html>"
        + "<area id=a coords='0,0,30,40' href=left.html></map>");
    Event[] got = new Event[1];
    ((DElement) doc.getBody()).addEventListener("click", new EventListener() {
      public void handleEvent(Event e) {
        got[0] = e;
      }
    }, false);
    Point p = new Point();
    box("i").findAbsolutePosition(p);
    // (5,5) is inside area a (0,0 to 30,40). (45,5) is on i outside every area. (65,5) is past i's
    // 60px on j, whose map name matches no map.
    int[][] points = {{5, 5}, {45, 5}, {65, 5}};
    String[] targets = {"a", "i", "j"};
    for (int k = 0; k < points.length; k++) {
      DOMUIEvent click = (DOMUIEvent) doc.createDOMEvent(1);
      click.setPosX(p.x + points[k][0]);
      click.setPosY(p.y + points[k][1]);
      layout.handleEvent(click);
      assertEquals(targets[k], ((DElement) got[0].getTarget()).getAttribute("id"));
    }
  }

  @Test
  public void selectionBetweenTwoPointsGivesTheTextInBetween() throws Exception {
    layOut("<body style='margin:0'><p id=a style='margin:0'>alpha beta</p>"
        + "<p id=b style='margin:0'>gamma delta</p>");
    Point a = new Point();
    layout.findBox((DNode) doc.getElementById("a").getFirstChild()).findAbsolutePosition(a);
    Point b = new Point();
    layout.findBox((DNode) doc.getElementById("b").getFirstChild()).findAbsolutePosition(b);
    // from the middle of the first line to the end of the second, dragged backwards
    layout.setSelection(400, b.y + 2, a.x + 1, a.y + 2, 0, 0);
    assertEquals("alpha beta\ngamma delta", layout.selectedText.toString());
    layout.clearSelection();
    assertEquals("", layout.selectedText.toString());
  }

  @Test
  public void refPositionIsTheTopOfTheNamedOrIdentifiedElement() throws Exception {
    layOut("<body style='margin:0'><div style='height:500px'></div><p style='margin:0'>"
        + "<a name=n>here</a></p><h2 id=h style='margin:0'>T</h2>");
    // 500 is the height of the div above, with no body margin.
    assertEquals(500, layout.findRefPosition("n"));
    assertEquals(pos(box("h")).y, layout.findRefPosition("h"));
    // A name that matches nothing gives -1.
    assertEquals(-1, layout.findRefPosition("none"));
  }

  @Test
  public void printPagesEndBetweenLines() throws Exception {
    StringBuilder page = new StringBuilder("<body style='margin:0'>");
    for (int i = 0; i < 20; i++) {
      page.append("<p style='margin:0'>line ").append(i).append("</p>");
    }
    layOut(page.toString());
    // With no margins each paragraph is one line, so this is one line's height.
    int line = layout.getHeight() / 20;
    LayoutFactory factory = new LayoutFactory();
    factory.setDocument(doc);
    CSSLayout printer = factory.createLayout("print");
    // A page is 2.5 lines high. Lines are not split, so each page takes 2 of the 20 lines, making
    // 10 pages.
    printer.setPageSize(400, line * 5 / 2);
    int pages = 0;
    while (printer.layoutNextPage()) {
      pages++;
    }
    // two whole lines a page, the half line left over goes to the next page
    assertEquals(10, pages);
  }

  /** HTML 4.01: "i*" weighs i and a bare "*" weighs 1. */
  @Test
  public void relativeLengthsWeighAsWritten() {
    // "*" weighs 1 and "2*" weighs 2.
    assertArrayEquals(new int[] {1, 2}, new MultiLengthList("*,2*").getValues());
  }
}
