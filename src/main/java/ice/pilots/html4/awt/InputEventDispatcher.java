/*
 * Translates AWT mouse, key and focus events from the page panel and its embedded components into
 * DOM UI events for the factory's layout. Mouse positions are made relative to the page panel, and
 * moves are reported at the previous position with a delta. Clicks and double clicks are built
 * from press and release pairs instead of being taken from AWT. Every component passed to listenTo
 * shares one set of pointer and press state.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.ObjectPainter;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * This event dispatcher is shared across multiple awt components.
 * Multiple embedded Viewports may be hooked to it.
 * <p>
 * DOM event type ids used here: 1 click, 2 double click, 3 mouse down,
 * 4 mouse up, 5 mouse enter (or move with no known position), 6 move,
 * 7 mouse out, 8 key typed, 9 key pressed, 10 key released.
 */

class InputEventDispatcher implements
MouseMotionListener, MouseListener, FocusListener, KeyListener {

  /**
   * Last pointer position in panel coordinates; -1 means unknown, so the next move is reported as
   * a mouse enter.
   */
  private int lastX = -1;
  private int lastY = -1;

  /**
   * Position of the pending press, or -1 when no click can follow.
   */
  private int pressX = -1;
  private int pressY = -1;
  private int deltaY = 0;
  private int deltaX = 0;
  private long lastClickTime;

  private TheFactory factory = null;

  /**
   * Intercept a few events, then pass to registered DOMListeners
   */

  public void	mouseReleased(MouseEvent e) {
    dispatchMouseEvent(e);
  }

  public void	mousePressed(MouseEvent e) {
    dispatchMouseEvent(e);
  }

  public void	mouseExited(MouseEvent e)  {
    dispatchMouseEvent(e);
  }

  public void	mouseEntered(MouseEvent e)  {
    dispatchMouseEvent(e);
  }

  public void	mouseClicked(MouseEvent e)  {
    dispatchMouseEvent(e);
  }

  public void	mouseDragged(MouseEvent e)  {
    dispatchMouseEvent(e);
  }

  public void	mouseMoved(MouseEvent e) {
    dispatchMouseEvent(e);
  }

  private void dispatchMouseEvent(MouseEvent e) {

    DOMUIEvent ev = toDOMEvent(e);
    if (ev == null) {
      return;
    }
    int type = ev.getTypeId();
    int posX = ev.getPosX();
    int posY = ev.getPosY();

    dispatchDOMEvent(ev, e);
    // A listener cancelling the default consumes the AWT event.
    if (ev.isDefaultCancelled()) {
      e.consume();
    }

    // Leaving clears the last position and cancels any pending click.
    if (type == DOMEvent.MOUSEOUT) {
      lastX = -1;
      pressX = -1;
    } else if (type == DOMEvent.MOUSEUP) {
      lastX = posX;
      lastY = posY;

      // looks for a small move followed by a mouseup.
      if (pressX >= 0) {
        deltaX = posX - pressX;
        deltaY = posY - pressY;
        pressX = -1;
        if (((deltaX >= 0 && deltaX < 3) || (deltaX < 0 && deltaX > -3))
            && ((deltaY >= 0 && deltaY < 3) || (deltaY < 0 && deltaY > -3))){
          int clickType = DOMEvent.CLICK;
          long curTime = System.currentTimeMillis();
          // A click within 300 ms of the previous one becomes a double click and resets the timer,
          // so a third quick click counts as a single click.
          if ((curTime-lastClickTime) < 300L) {
            clickType = DOMEvent.DBLCLICK;
            lastClickTime = 0L;
          } else {
            clickType = DOMEvent.CLICK;
            lastClickTime = curTime;
          }
          DOMUIEvent clickEvent = (DOMUIEvent) factory.document.createDOMEvent(clickType);
          clickEvent.setPosX(posX);
          clickEvent.setPosY(posY);
          clickEvent.setScrollX(factory.view.panel.scrollX);
          clickEvent.setScrollY(factory.view.panel.scrollY);
          clickEvent.setClientCoords(ev.getClientX(), ev.getClientY());
          clickEvent.setScreenCoords(ev.getScreenX(), ev.getScreenY());
          dispatchDOMEvent(clickEvent, e);
          // Clicking the page panel itself gives it keyboard focus.
          if (e.getSource()==factory.view.panel) {
            factory.view.panel.requestFocus();
          }
        }
      }
    } else if (type == DOMEvent.MOUSEMOVE) {
      // The move was reported at the old position, so adding the delta moves the stored position
      // to the real pointer. For example, with last 10 and pointer 15 the event is reported at 10
      // with delta 5, and last becomes 15.
      lastX += deltaX;
      lastY += deltaY;
    } else {
      lastX = posX;
      lastY = posY;
    }
  }

  private int absoluteY(MouseEvent e) {
    // Adds the offsets of each enclosing component up to the page panel, so component coordinates
    // become panel coordinates. An event on the panel itself needs no offset.
    Component c = e.getComponent();
    int dy = 0;
    while (c!=null && c!=factory.view.panel) {
      dy+= c.getLocation().y;
      c = c.getParent();
    }
    return e.getY() + dy;
  }

  private int absoluteX(MouseEvent e) {
    Component c = e.getComponent();
    int dx = 0;
    while (c!=null && c!=factory.view.panel) {
      dx+= c.getLocation().x;
      c = c.getParent();
    }
    return e.getX() + dx;
  }

  private DOMUIEvent toDOMEvent(MouseEvent e) {
    DOMUIEvent ev = null;
    int type = -1;
    int posX = absoluteX(e);
    int posY = absoluteY(e);

    switch (e.getID()) {
      case MouseEvent.MOUSE_PRESSED:
        type = DOMEvent.MOUSEDOWN;
        pressX = posX;
        pressY = posY;
        break;
      case MouseEvent.MOUSE_RELEASED:
        type = DOMEvent.MOUSEUP;
        break;
      case MouseEvent.MOUSE_MOVED:
      case MouseEvent.MOUSE_DRAGGED:
        if (lastX < 0) {
          type = DOMEvent.MOUSEOVER;
          break;
        }
        // reported at the last position; the delta moves it on
        type = DOMEvent.MOUSEMOVE;
        deltaX = posX - lastX;
        deltaY = posY - lastY;
        posX = lastX;
        posY = lastY;
        break;
      case MouseEvent.MOUSE_ENTERED:
        type = DOMEvent.MOUSEOVER;
        break;
      case MouseEvent.MOUSE_EXITED:
        type = DOMEvent.MOUSEOUT;
        // The exit is reported at the last known position rather than where AWT saw it.
        posX = lastX;
        posY = lastY;
        break;
      default: return null;
    }
    if (type >= 0) {
      ev = (DOMUIEvent) factory.document.createDOMEvent(type);
      ev.setPosX(posX);
      ev.setPosY(posY);
      ev.setScrollX(factory.view.panel.scrollX);
      ev.setScrollY(factory.view.panel.scrollY);
      ev.setDeltaX(deltaX);
      ev.setDeltaY(deltaY);
      ev.setClientCoords(posX, posY);
      try {
        Component c = e.getComponent();
        // Screen coordinates are set only for a showing component, since getLocationOnScreen fails
        // otherwise; any failure leaves them unset.
        if (c.isShowing()) {
          Point p = c.getLocationOnScreen();
          ev.setScreenCoords(p.x + e.getX(), p.y + e.getY());
        }
      } catch (Exception ex) {}
    }
    return ev;
  }

  public void keyReleased(KeyEvent e) {
    dispatchKeyEvent(DOMEvent.KEYUP, e);
  }

  public void keyPressed(KeyEvent e) {
    dispatchKeyEvent(DOMEvent.KEYDOWN, e);
  }

  public void keyTyped(KeyEvent e) {
    dispatchKeyEvent(DOMEvent.KEYPRESS, e);
  }

  private void dispatchKeyEvent(int type, KeyEvent e) {
    DOMUIEvent ev =  (DOMUIEvent) factory.document.createDOMEvent(type);
    ev.setKeyCode(e.getKeyCode());
    ev.setCharCode(e.getKeyChar());
    dispatchDOMEvent(ev, e);
    if (ev.isDefaultCancelled()) {
      e.consume();
    }
  }

  public void focusLost(FocusEvent fe) {
  }

  public void focusGained(FocusEvent fe) {
    // Gaining focus on any listened component marks this page's pilot context as active.
    factory.view.pilot.getPilotContext().becameActive();
  }

  private void dispatchFocusEvent(int type, FocusEvent fe) {
    DOMUIEvent ev =  (DOMUIEvent) factory.document.createDOMEvent(type);
    if (fe.getComponent() instanceof ObjectPainter) {
      ev.setObjectPainter((ObjectPainter) fe.getComponent());
    }
    factory.layout.handleEvent(ev);
  }

  /**
   * If DOMListeners fire, send event back to AWT.
   */

  private void dispatchDOMEvent(DOMUIEvent ev, InputEvent e) {
    ev.setAltKey(e.isAltDown());
    ev.setCtrlKey(e.isControlDown());
    ev.setShiftKey(e.isShiftDown());
    int modif = e.getModifiers();
    // Only the first pressed button is reported, checked in order 1, 2, 3 and mapped to DOM button
    // numbers 0, 1 and 2.
    if ((modif & InputEvent.BUTTON1_MASK) != 0) {
      ev.setButton((short) 0);
    } else if ((modif & InputEvent.BUTTON2_MASK) != 0) {
      ev.setButton((short) 1);
    } else if ((modif & InputEvent.BUTTON3_MASK) != 0) {
      ev.setButton((short) 2);
    }
    if (e.getComponent() instanceof ObjectPainter) {
      ev.setObjectPainter((ObjectPainter) e.getComponent());
    }
    factory.layout.handleEvent(ev);
  }

  void listenTo(Component c) {
    if (c==null) return;
    // Tab goes to the page's focus manager, not to the toolkit's focus traversal
    c.setFocusTraversalKeysEnabled(false);
    c.addKeyListener(this);
    c.addMouseMotionListener(this);
    c.addMouseListener(this);
    c.addFocusListener(this);
  }

  InputEventDispatcher(TheFactory f) {
    factory = f;
  }
} // class InputEventDispatcher
