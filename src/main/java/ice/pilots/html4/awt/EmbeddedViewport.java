/*
 * Hosts a plugin pilot inside an HTML object box. A lightweight pilot is sized and painted by this
 * viewport through draw. Any other pilot's component is wrapped in a host panel added to the
 * parent container, and that panel's size then becomes the viewport's size. The object box drives
 * the sizing and painting calls, and dispose detaches the panel and drops the document references.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;
import ice.pilots.html4.ThePilot;
import ice.storm.LPilot;
import ice.storm.Pilot;
import ice.storm.Viewport;
import ice.storm.ViewportLayoutManager;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;

/**
  Viewport embedded in an HTML document. A lightweight pilot is painted
  directly; any other pilot's component is placed in its own AWT
  container inside the host container.
 */

class EmbeddedViewport extends Viewport implements ObjectPainter {
  /**
   * Becomes 1 after the first draw at a nonzero width has asked for a reflow; after that draw
   * paints the lightweight pilot.
   */
  private int reflowDone = 0;

  private Container hostContainer;

  ObjectBox box;
  private DElement element;
  private ThePilot rootPilot;

  public Container getContainer() {
    return rootPilot.getPilotContext().getContainer();
  }

  /**
   * A lightweight pilot replaces the current one without a host panel. For other pilots the panel
   * is built once, and only if the superclass produced a component. It starts at 10 by 10 until
   * the box sets its size, and validating the host container lays out the new child.
   */
  public void setPilot(Pilot p) {
    if (p instanceof LPilot) {
      if (pilot != null) {
        removePilot();
      }
      pilot = p;
    } else {
      super.setPilot(p);
      if (pilotComponent != null && container == null) {
        container = new EmbeddedObject.HostPanel(this);
        container.setLayout(new ViewportLayoutManager(this));
        container.setSize(10,10);
        container.add(pilotComponent);
        hostContainer.add(container);
        hostContainer.validate();
      }
    }
  }

  public void draw(Graphics g) {
    if (container != null) {
      // A visible host panel paints itself, so only a hidden one gets the gray placeholder
      // outline.
      if (container.isVisible()) { return; }
      g.setColor(Color.lightGray);
      g.drawRect(0, 0, getWidth()-1, getHeight()-1);

    } else if (pilot instanceof LPilot) {
      // The first draw at a known width requests reflow and repaint instead of painting, so layout
      // picks up the pilot's size.
      if (reflowDone == 0 && getWidth() > 0) {
        box.reqReflow();
        box.reqRepaint();
        reflowDone=1;
      } else {
        ((LPilot) pilot).paint(g);
      }
    }
  }

  /**
   * Size comes from the host panel if there is one, else from a lightweight pilot, else 0.
   */
  public int getHeight() {
    if (container != null) {
      return container.getSize().height;
    } else if (pilot instanceof LPilot) {
      return ((LPilot) pilot).getHeight();
    }
    return 0;
  }

  public int getWidth() {
    if (container != null) {
      return container.getSize().width;
    } else if (pilot instanceof LPilot) {
      return ((LPilot) pilot).getWidth();
    }
    return 0;
  }

  public void setSize(int w, int h) {
    if (container != null) {
      container.setSize(w, h);
      container.validate();
    } else if (pilot instanceof LPilot) {
      ((LPilot) pilot).setSize(w, h);
    }
  }

  public ObjectBox getBox() { return box; }
  public void setBox(ObjectBox b) { box = b; }

  public void setBackground(Color c) { /* disallow style color updates */ }
  public void setForeground(Color c) { /* disallow style color updates */ }

  public void dispose() {
    if (container != null) {
      // The panel is removed from whatever parent currently holds it before the references are
      // cleared.
      Container p = container.getParent();
      if (p != null) {
        p.remove(container);
      }
    }
    rootPilot = null;
    element = null;
    box = null;
    super.dispose();
  }

  EmbeddedViewport(DElement e, ThePilot pilot, String code,
                   Container parent) {
    super(code);
    element = e;
    rootPilot = pilot;
    hostContainer = parent;
    rootPilot.getPilotContext().addViewportChild(this);
  }

} // class EmbeddedViewport
