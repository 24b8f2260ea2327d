/*
 * Shows an input element as an AWT button that the page layout positions and sizes. The button
 * mirrors the element's value as its label and its disabled state as enablement. It follows DOM
 * focus and blur, and reports its preferred size to the object box.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
AWT button for a button-type input element; the label follows the
element's value.
 */
class InputButton extends Button
    implements LocatableComponent, EventListener, ObjectPainter {
  /**
   * Cached preferred size, 0 until addNotify; the box reads it through getWidth and getHeight.
   */
  private int height = 0;
  private int width = 0;

  private ObjectBox box;
  private DInputElement element;

  public void syncLocation(int scrollX, int scrollY) {
    if (box != null) {
      Point p = new Point(0,0);
      // The box's absolute document position minus the scroll offset gives the location in the
      // scrolled panel.
      box.findAbsolutePosition(p);
      setLocation(p.x - scrollX,
          p.y - scrollY);
    }
  }

  public void draw(Graphics g) {
    // A hidden button, as while scrolling, is drawn as a gray outline of its cached size.
    if (isVisible()) { return; }
    g.setColor(Color.lightGray);
    g.drawRect(0, 0, width-1, height-1);
  }

  public void addNotify() {
    super.addNotify();
    // The preferred size is taken once the peer exists and is applied as the button's size.
    Dimension d = getPreferredSize();
    width = d.width;
    height = d.height;
    setSize(width, height);
  }

  public int getHeight() {
    return height;
  }

  public int getWidth() {
    return width;
  }

  public ObjectBox getBox() { return box; }
  public void setBox(ObjectBox b) { box = b; }

  public void dispose() {
    element.removeEventListener("focus", this, false);
    element.removeEventListener("blur", this, false);
    element.removeEventListener("attrModified", this, false);
    Container p = this.getParent();
    if (p != null) {
      p.remove(this);
    }
  }

  /**
   * Process events from DOMTree.
   */

  public void handleEvent(Event evt) {
    if (evt.getType().equals("attrModified")) {
      String newVal = element.getValue();
      // A new non-null value relabels and resizes the button and makes the box lay out again.
      // Otherwise only the enabled state is refreshed.
      if (newVal != null && !newVal.equals(getLabel())) {
        setLabel(newVal);
        Dimension d = getPreferredSize();
        width = d.width;
        height = d.height;
        setSize(width, height);
        box.invalidate();
        box.reqReflow();
      } else {
        updateEnabled();
      }
    } else if (evt.getType().equals("focus")) {
      requestFocus();
    } else if (evt.getType().equals("blur")) {
      // Blur hands focus back to the enclosing panel.
      getParent().requestFocus();
    }
  }

  private void updateEnabled() {
    setEnabled(!element.getDisabled());
  }

  InputButton(DElement e, String label) {
    super(label);
    // The element must be an input element; the label argument stays only when the element has no
    // value.
    element = (DInputElement) e;
    String v = element.getValue();
    if (v != null) {
      setLabel(v);
    }
    updateEnabled();

    element.addEventListener("focus", this, false);
    element.addEventListener("blur", this, false);
    element.addEventListener("attrModified", this, false);
  }

} // class InputButton
