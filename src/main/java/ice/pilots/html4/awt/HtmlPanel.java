/*
 * Renders the laid-out document through an offscreen buffer and keeps embedded child components
 * placed over it. Callers request work by setting flags or a scroll target. A background thread
 * started in addNotify polls those flags, runs layoutContent, revalidates the parent and re-shows
 * children once scrolling pauses. Document coordinates are shifted by the scroll offset before
 * use.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.CSSLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Scrollbar;

/**
  Container that renders HTML and CSS content into an offscreen image.
  A background thread performs pending reflows and keeps the embedded
  child components in place.
 */

class HtmlPanel extends Panel implements Runnable {
  /**
   * Offset actually painted; scrollTargetX and scrollTargetY hold the requested offset, which
   * paint adopts.
   */
  int scrollX=0;
  int scrollY=0;
  int scrollTargetX=0;
  int scrollTargetY=0;
  private Graphics offscreenGraphics=null;
  private Image offscreenImage=null;
  /**
   * Idle ticks of the background loop left before hidden children are re-synced and shown again.
   */
  private int syncCountdown=0;
  boolean reflowPending=false; // changes layout, maybe size
  private boolean clearPending=false;
  boolean layoutChanged=false; // changes parent layout
  private boolean running=false;
  private boolean childrenHidden=false;
  boolean widthFixed=false;
  /**
   * When positive, the number of idle ticks until the next auto-layout check.
   */
  int autoLayoutCountdown=0;
  int autoLayoutInterval=2;

  private DocumentPanel view;
  private volatile Thread thread;

  private void paintContent(Graphics g, Rectangle box) {

    // Content is painted in document coordinates, so the clip is shifted by the scroll offset too.
    // Fixed boxes are painted after translating back, in panel coordinates.
    g.translate(-scrollX, -scrollY);
    g.setClip(box.x+scrollX, box.y+scrollY, box.width, box.height);
    view.cssLayout.paint(g);
    g.translate(scrollX, scrollY);
    view.cssLayout.paintFixed(g);

    /* debug code for right side of viewport
     */
    g.setColor(Color.blue);
    g.drawLine(view.layoutWidth, 0, view.layoutWidth, getSize().height);
  }

  /**
   * Paints the content through the offscreen image, reusing the
   * screen contents when only scrolled vertically.
   */

  public void paint(Graphics g) {
    Dimension d = getSize();
    if (offscreenImage == null) {
      try {
        offscreenImage = createImage(d.width, d.height);
        offscreenGraphics = offscreenImage.getGraphics();
      } catch (Exception ex) {
        return;
      }
    }

    // scroll check
    // scrollY is now target set from scrollbar
    if (view.cssLayout.containsFixedBoxes() || scrollTargetX != scrollX) {
      // no reuse of the screen contents: repaint the whole clip
      scrollX = scrollTargetX;
      scrollY = scrollTargetY;
    }
    // Scrolling up by d shifts the screen down by d and repaints only the top d rows. For example,
    // going from 100 to 60 with height 400 moves rows 0 to 359 down by 40. A jump of a full height
    // or more copies nothing.
    if (scrollTargetY < scrollY) {
      if (scrollY - scrollTargetY < d.height) {
        g.copyArea(0,0,d.width,d.height-(scrollY-scrollTargetY),
          0,scrollY-scrollTargetY);
        g.setClip(0, 0, d.width, scrollY-scrollTargetY);
      }
    } else if (scrollTargetY > scrollY) {
      // Scrolling down by d moves the lower rows up by d. For example, going from 100 to 160 with
      // height 400 redraws only rows 340 to 399.
      if (scrollTargetY - scrollY < d.height) {
        g.copyArea(0, scrollTargetY - scrollY, d.width,
            d.height-(scrollTargetY-scrollY), 0, scrollY - scrollTargetY);
        g.setClip(0, d.height-(scrollTargetY-scrollY),
            d.width, scrollTargetY - scrollY);
      }
    }
    scrollY = scrollTargetY;
    scrollX = scrollTargetX;

    Rectangle box =  g.getClipBounds();
    if (box == null) {
      g.setClip(0, 0, d.width, d.height);
      box =  g.getClipBounds();
    }

    // Only the clip region is redrawn into the buffer and copied to the same place on screen.
    offscreenGraphics.setClip(box);
    paintContent(offscreenGraphics, box);

    if (offscreenImage != null) {
      g.drawImage(offscreenImage, box.x, box.y, box.x+box.width,
          box.y+box.height, box.x, box.y, box.x+box.width, box.y+box.height,
          null);
    }
  }

  /**
   * Ignores background color (default) and simply paints.
   */

  public void update(Graphics g) {
    paint(g);
  }

  /*
    Lays out the content at the given width, then updates both
    scrollbars and the positions of the child components.
   */

  void layoutContent(int lw) {
    CSSLayout q = view.cssLayout;
    // A layout failure is printed, and the scrollbars and children are still updated afterwards.
    try {
      q.layout(lw, getSize().height);
    } catch (Exception e) {
      System.err.println("layout exception");
      e.printStackTrace();
    }

    Scrollbar scrollbar = view.verticalScrollbar;
    Scrollbar hscrollbar = view.horizontalScrollbar;
    if (scrollbar != null && isVisible()) {
      int value = scrollbar.getValue();
      int canvasHeight = q.getHeight(); 
      int viewHeight = getSize().height;
      // The extent is capped at the content size and the value clamped so the view stops at the
      // end. With content 1000 high, view 400 and value 700, the value becomes 600 and the painted
      // offset jumps there. Shorter content gives value 0.
      if (viewHeight >= canvasHeight) {
          viewHeight = canvasHeight;
      }
      if (value+viewHeight >= canvasHeight) {
        value = canvasHeight - viewHeight;
        scrollTargetY = value;
        scrollY = value;
      }
      scrollbar.setValues(value, viewHeight,  0, canvasHeight);
      scrollbar.setBlockIncrement(viewHeight);
      scrollbar.setUnitIncrement(20);

      // check horiz also.
      value = hscrollbar.getValue();
      int canvasWidth = q.getWidth();
      int viewWidth = getSize().width;
      if (viewWidth >= canvasWidth) {
          viewWidth = canvasWidth;
      }
      if (value+viewWidth >= canvasWidth) {
        value = canvasWidth - viewWidth;
        scrollTargetX = value;
        scrollX = value;
      }
      hscrollbar.setValues(value, viewWidth,  0, canvasWidth);
      hscrollbar.setBlockIncrement(viewWidth);
      hscrollbar.setUnitIncrement(20);

      // A scrollbar appearing or vanishing changes this panel's space, so layoutChanged makes the
      // run loop revalidate the parent.
      if (q.getHeight() <= getSize().height) {
        if (scrollbar.isVisible()) {
          scrollbar.setVisible(false);
          layoutChanged = true;
        }
      } else if (!scrollbar.isVisible()) {
          scrollbar.setVisible(true);
          layoutChanged = true;
      }
      
      if (q.getWidth() <= getSize().width) {
        if (hscrollbar.isVisible()) {
          hscrollbar.setVisible(false);
          layoutChanged = true;
        }
      } else if (!hscrollbar.isVisible()) {
          hscrollbar.setVisible(true);
          layoutChanged = true;
      }

    }

    q.postLayout();

    syncChildLocations();
  }

  /**
   * Children are hidden while scrolling because their positions lag the content.
   */
  void setScrollTarget(int x, int y) {
    scrollTargetX = x;
    scrollTargetY = y;
    hideChildren();
    repaint();
  }

  /**
   * Drops the offscreen image on resize and requests a reflow.
   */

  public void doLayout() {
    Dimension d = getSize();
    int w = d.width;
    int h = d.height;
    // The buffer is dropped when its size no longer matches, so the next paint creates one of the
    // new size.
    if (offscreenImage != null) {
      if (offscreenImage.getWidth(null) != w ||
        offscreenImage.getHeight(null) != h) {
        offscreenImage = null;
      }
    }
    if (!widthFixed) {
        view.layoutWidth = w;
    }

    reqReflow();
  }

  private void syncChildLocations() {
    synchronized (getTreeLock()) {
      childrenHidden=false;
      Component c;
      int count = getComponentCount();
      for (int i=0; i < count; i++) {
        c = getComponent(i);
        // Only LocatableComponent children are moved and shown; other children added through add
        // stay hidden.
        if (c instanceof LocatableComponent) {
          ((LocatableComponent) c).syncLocation(scrollX,scrollY);
          c.setVisible(true);
        }
      }
    }
  }

  private void hideChildren() {
    syncCountdown=3;
    synchronized (getTreeLock()) {
        // Hiding happens once until the next sync, but the countdown resets on every call, so
        // continued scrolling keeps postponing the re-show.
        if (childrenHidden == false) {
          childrenHidden=true;
          Component c;
          int count = getComponentCount();
          for (int i=0; i < count; i++) {
             c = getComponent(i);
             if (c.isVisible()) {
               c.setVisible(false);
             }
          }
        }
    }
  }

  /**
   * The loop runs until removeNotify clears running or addNotify starts the next thread. A parent
   * revalidation supersedes a pending reflow, and it sleeps only when nothing is pending.
   */
  public void run() {
    while (running && thread == Thread.currentThread()) {

      if (clearPending) {
        removeAll();
        clearPending = false;
      }
      if (layoutChanged) {
        layoutChanged = false;
        reflowPending = false;
        getParent().validate();
      }
      if (reflowPending && isVisible()) {
        reflowPending = false;
        layoutContent(view.layoutWidth);
        repaint();
      }
      // The thread sleeps only when nothing is pending, so the countdowns count idle ticks of
      // about 100 ms.
      if (!reflowPending && !layoutChanged && !clearPending) {
        try {
          Thread.sleep(100);
        } catch (Exception e) {
        }
        if (syncCountdown > 0) {
          if (--syncCountdown==0) {
            syncChildLocations();
          }
        }
        if (autoLayoutCountdown > 0) {
          if (--autoLayoutCountdown == 0) {
            view.cssLayout.checkAutoLayout();
            // The interval doubles each time: from 2, the next check comes after 4 ticks, then 8.
            autoLayoutCountdown  = (autoLayoutInterval *= 2);
          }
        }
      }
    }
  }

  public void removeNotify() {
    running=false;
    thread = null;
    super.removeNotify();
  }

  public void addNotify() {
    super.addNotify();
    // A new thread starts whenever the panel becomes displayable, and an older loop stops once the
    // thread field no longer names it.
    thread = new Thread(this,"html4-awt");
    running=true;
    thread.start();
  }

  /**
   * Adds the child hidden; it is shown once its location is synchronized.
   */

  public Component add(Component c) {
    c.setVisible(false);
    super.add(c);
    return c;
  }

  public void reqClear() {
    removeAll();
  }

  public void reqRepaint(int x, int y, int width, int height) {
    // With scrollY 300, a change at document y 500 repaints panel y 200.
    repaint(x-scrollX, y-scrollY, width, height);
  }

  public void reqRepaint() {
    repaint();
  }

  public void reqReflow() {
    reflowPending = true;
  }

  public void setCursor(int c) {
    Cursor desired = Cursor.getPredefinedCursor(c);
    if (desired != null) {
      if (desired != getCursor()) {
        setCursor(desired);
      }
    }
  }

  public boolean isFocusTraversable() {
    return true;
  }

  HtmlPanel(DocumentPanel c) {
    view = c;
    // A null layout leaves child placement to syncChildLocations.
    setLayout(null);
  }

} // HtmlPanel
