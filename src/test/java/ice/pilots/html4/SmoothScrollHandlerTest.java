package ice.pilots.html4;

import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Vector;

import org.junit.Test;

public class SmoothScrollHandlerTest {

  /** A 100 x 100 view over a 300 x 250 document that records each position it is given. */
  static class View implements DocumentView {
    final Point pos = new Point();
    /**
     * The test thread polls pos while the handler sets positions, possibly from another thread,
     * hence the Vector and synchronized setter.
     */
    final Vector steps = new Vector();
    public boolean doesAutoRepaint() { return true; }
    public void setAutoRepaint(boolean flag) { }
    public boolean isVisibleOnScreen(int x, int y) { return false; }
    public Dimension getDocumentDimension(Dimension d) { d.setSize(300, 250); return d; }
    public Dimension getViewDimension(Dimension d) { d.setSize(100, 100); return d; }
    public Point getScrollPosition(Point p) { p.setLocation(pos); return p; }
    public synchronized void setScrollPosition(int x, int y) {
      pos.setLocation(x, y);
      steps.addElement(new Point(pos));
    }
    public ScrollHandler getScrollHandler() { return null; }
    public void setScrollHandler(ScrollHandler s) { }
  }

  /**
   * Polls up to 500 times at 20 ms, about ten seconds, before the final assert.
   */
  private static void waitFor(View v, int x, int y) throws InterruptedException {
    for (int i = 0; i < 500 && !v.pos.equals(new Point(x, y)); i++) {
      Thread.sleep(20);
    }
    assertEquals(new Point(x, y), v.pos);
  }

  @Test public void glidesInStepsAndStopsAtTheDocumentEnd() throws Exception {
    View v = new View();
    SmoothScrollHandler h = new SmoothScrollHandler(v);
    h.scrollRequest(6); // page down
    waitFor(v, 0, 100);
    assertTrue("several steps", v.steps.size() > 2);
    assertTrue("first step short of the target", ((Point) v.steps.elementAt(0)).y < 100);

    // The last full view is 300 - 100 = 200 across and 250 - 100 = 150 down.
    h.scrollRequest(8); // end: the last full view, not past it
    waitFor(v, 200, 150);
    // y goes to 20 - 10 = 10; x would be 250 - 10 = 240 but stays at 200, the furthest the view
    // can go.
    h.scrollRequest(250, 20); // a point above the view comes to 10 pixels from the top left
    waitFor(v, 200, 10);
    h.dispose();
  }
}
