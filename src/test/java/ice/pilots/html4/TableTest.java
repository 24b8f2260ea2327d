package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Point;

import org.junit.Test;
import org.w3c.dom.events.Event;

/** Lays tables out at a width of 400 (body margin 0) and checks where the cells go. */
public class TableTest {
  private final ThePilot pilot = LayoutTest.pilot();
  private DDocument doc;
  private CSSLayout layout;

  private void layOut(String table) throws Exception {
    doc = DOM.getInstance().createDDocument(true);
    layout = LayoutTest.layOut(doc, pilot, "<body style='margin:0'>" + table);
  }

  private Box box(String id) {
    return LayoutTest.box(layout, doc, id);
  }

  /** Top-left of a box in the document: the offsets of it and its parents. */
  private Point pos(String id) {
    Point p = new Point();
    // Offsets are relative to the parent box, so they are summed up the parent chain to the root.
    for (Box b = box(id); b != null; b = b.parentBox) {
      p.x += b.offsetX;
      p.y += b.offsetY;
    }
    return p;
  }

  /** Position of the first text of an element, as the boxes report it. */
  private Point textPos(String id) {
    Point p = new Point();
    // Uses the boxes' own absolute position, not the summed offsets of pos.
    layout.findBox((DNode) doc.getElementById(id).getFirstChild()).findAbsolutePosition(p);
    return p;
  }

  @Test
  public void automaticColumnsAreSizedByTheirContent() throws Exception {
    StringBuilder text = new StringBuilder();
    // 30 words of 5 characters each make a cell too wide to share 400 pixels with "short".
    for (int i = 0; i < 30; i++) {
      text.append("word ");
    }
    layOut("<table id=t cellspacing=0 cellpadding=0><tr><td id=a>x</td><td id=b>a b c</td></tr>"
        + "</table><table id=u cellspacing=0 cellpadding=0><tr><td id=c>short</td>"
        + "<td id=d>" + text + "</td></tr></table>");
    // a table that fits takes each column's widest content
    Box t = box("t");
    Box a = box("a");
    Box b = box("b");
    assertEquals(a.maxWidth, a.width);
    assertEquals(b.maxWidth, b.width);
    assertTrue(b.width > a.width);
    assertEquals(a.width, b.offsetX);
    assertEquals(a.width + b.width, t.width);
    // one that does not fit fills the width and wraps the long cell only
    Box c = box("c");
    Box d = box("d");
    assertEquals(400, box("u").width);
    assertEquals(c.maxWidth, c.width);
    assertEquals(400 - c.width, d.width);
    // One line gives 3 in the spanned-cell test below, so more than 9 means more than three lines.
    assertTrue(((InlineBox) d).sizeLines > 3 * 3);
  }

  @Test
  public void fixedAndPercentageColumnsGetTheirWidths() throws Exception {
    layOut("<table id=t width=400 cellspacing=0 cellpadding=0><tr><td id=a width=100>x</td>"
        + "<td id=b width=50%>y</td><td id=c>z</td></tr></table>");
    assertEquals(100, box("a").width);
    // 50% of 400 is 200; c gets the 100 left after a and b.
    assertEquals(200, box("b").width);
    assertEquals(100, box("c").width);
    assertEquals(new Point(100, 0), pos("b"));
    assertEquals(new Point(300, 0), pos("c"));
  }

  /** A col with span=2 gives its width to both columns it spans. */
  @Test
  public void colSpanGivesItsWidthToEachColumn() throws Exception {
    layOut("<table width=400 cellspacing=0 cellpadding=0><col span=2 width=25%><col width=50%>"
        + "<tr><td id=a>x</td><td id=b>y</td><td id=c>z</td></tr></table>");
    // 25% of 400 is 100, given to each of the two spanned columns.
    assertEquals(100, box("a").width);
    assertEquals(100, box("b").width);
    assertEquals(200, box("c").width);
  }

  @Test
  public void spannedCellsCoverTheirColumnsAndRows() throws Exception {
    layOut("<table cellspacing=2 cellpadding=0><tr><td id=a rowspan=2>1<br>2<br>3<br>4</td>"
        + "<td id=b>y</td><td id=c>z</td></tr><tr><td id=d colspan=2 valign=top>a much wider cell</td></tr>"
        + "</table>");
    Box a = box("a");
    Box b = box("b");
    Box c = box("c");
    Box d = box("d");
    assertEquals(pos("b").x, pos("d").x);
    // The spanned width includes the 2 pixels of spacing between the two columns.
    assertEquals(b.width + 2 + c.width, d.width);
    // the spanned columns together give the wide cell its full width: one line
    assertTrue(d.width >= d.maxWidth);
    assertEquals(3, ((InlineBox) d).sizeLines);
    // the tall cell spans both rows; the second row takes what the first does not give
    assertEquals(pos("b").y + b.height + 2, pos("d").y);
    assertEquals(b.height + 2 + d.height, a.height);
    assertTrue(d.height > b.height);
  }

  @Test
  public void spacingBordersAndPaddingSeparateTheCells() throws Exception {
    layOut("<table id=t cellspacing=5 cellpadding=4 border=2><tr><td id=a>x</td><td id=b>y</td>"
        + "</tr></table>");
    Box t = box("t");
    Box a = box("a");
    Box b = box("b");
    // 7 = table border 2 + cell spacing 5.
    assertEquals(new Point(7, 7), pos("a"));
    assertEquals(new Point(7 + a.width + 5, 7), pos("b"));
    assertEquals(2 + 5 + a.width + 5 + b.width + 5 + 2, t.width);
    assertEquals(2 + 5 + a.height + 5 + 2, t.height);
    // the text sits inside the cell's 1px border and 4px padding
    assertEquals(new Point(7 + 5, 7 + 5), textPos("a"));
    // a click between the cells goes to the table, one on a cell to the cell
    assertEquals("t", clickTarget(7 + a.width + 2, 10));
    assertEquals("b", clickTarget(pos("b").x + 1, 10));
  }

  private String clickTarget(int x, int y) {
    Event[] got = new Event[1];
    // Capturing listener on the document; only the first event seen is kept.
    doc.addEventListener("click", e -> {
      if (got[0] == null) {
        got[0] = e;
      }
    }, true);
    DOMUIEvent click = (DOMUIEvent) doc.createDOMEvent(1);
    click.setPosX(x);
    click.setPosY(y);
    layout.handleEvent(click);
    return ((DElement) ((DOMEvent) got[0]).target).getAttribute("id");
  }

  @Test
  public void nestedTableFillsItsCell() throws Exception {
    layOut("<table width=300 cellspacing=0 cellpadding=3><tr><td id=a>x</td><td id=b>"
        + "<table id=n width=100% cellspacing=0 cellpadding=0><tr><td id=c>y</td></tr></table>"
        + "</td></tr></table>");
    Box b = box("b");
    Point pb = pos("b");
    // cellpadding 3 takes 3 pixels on each side, 6 in all, from b's width and height.
    assertEquals(b.width - 6, box("n").width);
    assertEquals(new Point(pb.x + 3, pb.y + 3), pos("c"));
    assertEquals(300, box("a").width + b.width);
    assertEquals(box("n").height + 6, b.height);
  }

  @Test
  public void centredTableKeepsItsCellTextLeft() throws Exception {
    layOut("<table id=t align=center width=100 cellspacing=0><tr><td id=a>x</td></tr></table>");
    // (400 - 100) / 2 = 150.
    assertEquals(new Point(150, 0), pos("t"));
    assertEquals(100, box("a").width);
    assertEquals(151, textPos("a").x);
  }

  @Test
  public void captionGoesOnTopFooterLastAndAGivenHeightStretchesTheRows() throws Exception {
    layOut("<table id=t cellspacing=0 cellpadding=0 height=100><caption id=cap>Title</caption>"
        + "<tfoot><tr><td id=f>f</td></tr></tfoot><tbody><tr><td id=b>b</td></tr></tbody></table>");
    Box cap = box("cap");
    Box b = box("b");
    Box f = box("f");
    assertEquals(0, pos("cap").y);
    assertEquals(cap.height, pos("b").y);
    assertEquals(pos("b").y + b.height, pos("f").y);
    // The given height of 100 covers the rows only; the caption is added on top.
    assertEquals(cap.height + 100, box("t").height);
    assertEquals(100, b.height + f.height);
    // The rows split the stretched height evenly.
    assertEquals(b.height, f.height);
  }
}
