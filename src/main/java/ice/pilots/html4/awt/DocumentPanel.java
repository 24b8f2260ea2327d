package ice.pilots.html4.awt;

import ice.pilots.html4.CSSLayout;
import ice.pilots.html4.CSSLayoutListener;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.DefaultScrollHandler;
import ice.pilots.html4.FocusManager;
import ice.pilots.html4.ScrollHandler;
import ice.pilots.html4.SmoothScrollHandler;
import ice.pilots.html4.ThePilot;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
  The AWT document view: an HtmlPanel with optional scroll bars. The layout's
  repaint, reflow, cursor and auto-layout requests go to the panel; focus
  moves and scroll keys scroll the view.
 */

class DocumentPanel extends Panel
    implements CSSLayoutListener, AdjustmentListener, EventListener {

  /** Key codes of up, down, left, right, page up, page down, home and end, in scroll request order. */
  private static final int[] SCROLL_KEYS = { KeyEvent.VK_UP, KeyEvent.VK_DOWN,
      KeyEvent.VK_LEFT, KeyEvent.VK_RIGHT, KeyEvent.VK_PAGE_UP, KeyEvent.VK_PAGE_DOWN,
      KeyEvent.VK_HOME, KeyEvent.VK_END };

  ThePilot pilot;
  CSSLayout cssLayout;
  HtmlPanel panel;
  /** Form controls and embedded objects are added here. */
  Container container;
  int layoutWidth;
  Scrollbar verticalScrollbar;
  Scrollbar horizontalScrollbar;
  private ScrollHandler scrollHandler;

  public void reqRepaint(int x, int y, int width, int height) {
    panel.reqRepaint(x, y, width, height);
  }

  public void reqRepaint() {
    panel.reqRepaint();
  }

  public void reqReflow() {
    panel.reqReflow();
  }

  /**
   * Drops the controls of the old page and returns to the top left.
   */
  public void reqClear() {
    panel.reqClear();
    // Both the current and the target position go to 0, so no scroll toward the old spot remains.
    panel.scrollX = panel.scrollY = panel.scrollTargetX = panel.scrollTargetY = 0;
    if (verticalScrollbar != null) {
      // Both scroll bars are created together, so testing one is enough.
      verticalScrollbar.setValue(0);
      horizontalScrollbar.setValue(0);
    }
  }

  public void setCursor(int type) {
    panel.setCursor(type);
  }

  /** While a page loads, the panel thread asks the layout to check for a new partial layout. */
  public void beginAutoLayout() {
    panel.autoLayoutInterval = 2;
    panel.autoLayoutCountdown = panel.autoLayoutInterval;
  }

  public void endAutoLayout() {
    // A countdown of 0 stops the automatic layout checks.
    panel.autoLayoutCountdown = 0;
  }

  public boolean doesAutoRepaint() {
    return true;
  }

  public void setAutoRepaint(boolean b) {
  }

  public boolean isVisibleOnScreen(int x, int y) {
    Point pos = getScrollPosition(new Point());
    Dimension size = getViewDimension(new Dimension());
    // The right and bottom edges count as visible.
    return x >= pos.x && x <= pos.x + size.width && y >= pos.y && y <= pos.y + size.height;
  }

  public Dimension getDocumentDimension(Dimension d) {
    d.width = cssLayout.getWidth();
    d.height = cssLayout.getHeight();
    return d;
  }

  public Dimension getViewDimension(Dimension d) {
    Dimension size = panel.getSize();
    d.width = size.width;
    d.height = size.height;
    return d;
  }

  /** The position the panel scrolls to; the panel takes it over at its next paint. */
  public Point getScrollPosition(Point p) {
    p.x = panel.scrollTargetX;
    p.y = panel.scrollTargetY;
    return p;
  }

  /**
   * Clamps to the document: through the scroll bars when there are any, else here.
   */
  public void setScrollPosition(int x, int y) {
    if (verticalScrollbar != null) {
      // Scrollbar.setValue clamps to the bar's range, so reading the values back gives the clamped
      // position.
      horizontalScrollbar.setValue(x);
      verticalScrollbar.setValue(y);
      x = horizontalScrollbar.getValue();
      y = verticalScrollbar.getValue();
    } else {
      Dimension size = panel.getSize();
      // When the document is smaller than the view, max sets the position to 0.
      x = Math.max(0, Math.min(x, cssLayout.getWidth() - size.width));
      y = Math.max(0, Math.min(y, cssLayout.getHeight() - size.height));
    }
    // An unchanged position does not restart scrolling.
    if (x != panel.scrollTargetX || y != panel.scrollTargetY) {
      panel.setScrollTarget(x, y);
    }
  }

  public ScrollHandler getScrollHandler() {
    return scrollHandler;
  }

  public void setScrollHandler(ScrollHandler handler) {
    if (scrollHandler != null) {
      // The old handler is disposed before it is replaced.
      scrollHandler.dispose();
    }
    scrollHandler = handler;
  }

  public void adjustmentValueChanged(AdjustmentEvent e) {
    panel.setScrollTarget(horizontalScrollbar.getValue(), verticalScrollbar.getValue());
  }

  /**
   * A focused element (type 21) is scrolled into view; an uncancelled key down of a scroll key
   * from the page itself (not from a control) scrolls.
   */
  public void handleEvent(Event evt) {
    DOMUIEvent ev = (DOMUIEvent) evt;
    if (ev.getTypeId() == DOMEvent.FOCUS) {
      scrollHandler.scrollRequest(ev.getPosX(), ev.getPosY());
    } else if (ev.getTypeId() == DOMEvent.KEYDOWN && !ev.isDefaultCancelled() && ev.getObjectPainter() == null) {
      for (int i = 0; i < SCROLL_KEYS.length; i++) {
        if (SCROLL_KEYS[i] == ev.getKeyCode()) {
          // Scroll requests 1 to 8 follow the order of SCROLL_KEYS.
          scrollHandler.scrollRequest(i + 1);
        }
      }
    }
  }

  DocumentPanel(ThePilot pilot, CSSLayout cssLayout, int scrollMode) {
    this.pilot = pilot;
    this.cssLayout = cssLayout;
    setLayout(new BorderLayout());
    panel = new HtmlPanel(this);
    container = panel;
    add(panel, "Center");

    // scroll mode 2 has no scroll bars
    if (scrollMode != 2) {
      verticalScrollbar = new Scrollbar(Scrollbar.VERTICAL);
      horizontalScrollbar = new Scrollbar(Scrollbar.HORIZONTAL);
      add(verticalScrollbar, "East");
      add(horizontalScrollbar, "South");
      verticalScrollbar.addAdjustmentListener(this);
      horizontalScrollbar.addAdjustmentListener(this);
    }
    cssLayout.addCSSLayoutListener(this);

    String scroll = null;
    try {
      // Reading properties can throw a SecurityException where access is restricted. The default
      // handler is then used.
      scroll = System.getProperty("ice.browser.scroll");
    } catch (RuntimeException ex) {}
    if (scroll != null && scroll.equalsIgnoreCase("smooth")) {
      setScrollHandler(new SmoothScrollHandler(this));
    } else {
      setScrollHandler(new DefaultScrollHandler(this));
    }

    // The focus manager sees key downs before this view, so it can cancel their default.
    FocusManager focusManager = new FocusManager((DDocument) pilot.getDocument(), cssLayout);
    cssLayout.setFocusManager(focusManager);
    pilot.addPersistentDOMEventListener("focus", this, false);
    pilot.addPersistentDOMEventListener("keydown", focusManager, false);
    pilot.addPersistentDOMEventListener("mousedown", focusManager, false);
    pilot.addPersistentDOMEventListener("keydown", this, false);
  }

} // class DocumentPanel
