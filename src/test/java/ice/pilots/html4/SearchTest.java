package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Point;
import java.lang.reflect.Proxy;

import org.junit.Test;

/** Finds text in a page laid out at 400 by 300 and shown by a view scrolled to the top. */
public class SearchTest {
  private final ThePilot pilot = LayoutTest.pilot();
  /**
   * Starts off the page so that an untouched value shows no scroll was asked for; the first match
   * must leave it here.
   */
  private final Point scrolled = new Point(-1, -1);

  /** The page laid out as LayoutTest does, then shown by a view of 400 by 300. */
  private CSSLayout layOut(DDocument doc, String page) throws Exception {
    CSSLayout layout = LayoutTest.layOut(doc, pilot, page);
    // The listener answers as a view of 400 by 300 scrolled to the top, and records each scroll
    // request in scrolled.
    layout.addCSSLayoutListener((CSSLayoutListener) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class[] {CSSLayoutListener.class}, (proxy, m, args) -> {
          switch (m.getName()) {
            case "isVisibleOnScreen":
              // Only points with y under 300 count as on screen, so a match near the top needs no
              // scroll.
              return (Integer) args[1] < 300;
            case "getViewDimension":
              ((Dimension) args[0]).setSize(400, 300);
              return args[0];
            case "setScrollPosition":
              scrolled.setLocation((Integer) args[0], (Integer) args[1]);
              return null;
            default:
              // Boolean methods get false because a proxy returning null for a primitive result
              // throws; all others get null.
              return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
          }
        }));
    return layout;
  }

  @Test
  public void findSelectsEachMatchInTurnScrollsToItAndWraps() throws Exception {
    DDocument doc = DOM.getInstance().createDDocument(true);
    CSSLayout layout = layOut(doc, "<body style='margin:0'><p>The first Word here</p>"
        + "<div style='height:2000px'></div><p>a <b>wo</b>rd split, and a last WORD</p>");
    Search search = new Search(doc, layout);
    assertTrue(search.find("word"));
    assertEquals("Word", layout.selectedText.toString());
    assertEquals(new Point(-1, -1), scrolled);
    // the second match runs over two text nodes of one line, far below the view
    assertTrue(search.find("WORD"));
    assertEquals("word", layout.selectedText.toString());
    assertTrue(scrolled.y > 1500);
    assertTrue(search.find("word"));
    assertEquals("WORD", layout.selectedText.toString());
    // After the last match the search wraps back to the first.
    assertTrue(search.find("word"));
    assertEquals("Word", layout.selectedText.toString());
    // text of two paragraphs does not make one match
    assertFalse(search.find("herea"));
    assertEquals("", layout.selectedText.toString());
  }
}
