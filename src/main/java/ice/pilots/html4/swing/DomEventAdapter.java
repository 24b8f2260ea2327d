package ice.pilots.html4.swing;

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
 * Turns the Swing input of the layout panel and of every control on it into DOM UI events for the
 * layout: 1 click, 2 double click, 3 mouse down, 4 mouse up, 5 mouse over (or a move with no known
 * position), 6 move (reported at the last position, with the delta), 7 mouse out, 8 key typed,
 * 9 key pressed, 10 key released. Positions are in layout panel coordinates.
 */
class DomEventAdapter implements MouseListener, MouseMotionListener, KeyListener, FocusListener {

	/** A negative lastX means no known pointer position. */
	private int lastX = -1;
	/**
	 * Only meaningful while lastX is zero or more; mouse out resets lastX alone.
	 */
	private int lastY = -1;
	private DocumentPanel owner;

	public void mousePressed(MouseEvent e) {
		dispatchMouseEvent(DOMEvent.MOUSEDOWN, e);
	}

	public void mouseReleased(MouseEvent e) {
		dispatchMouseEvent(DOMEvent.MOUSEUP, e);
	}

	/** Every second click of a series is a double click; a third starts a new single click. */
	public void mouseClicked(MouseEvent e) {
		dispatchMouseEvent(e.getClickCount() % 2 == 0 ? DOMEvent.DBLCLICK : DOMEvent.CLICK, e);
	}

	public void mouseEntered(MouseEvent e) {
		dispatchMouseEvent(DOMEvent.MOUSEOVER, e);
	}

	public void mouseExited(MouseEvent e) {
		dispatchMouseEvent(DOMEvent.MOUSEOUT, e);
	}

	public void mouseMoved(MouseEvent e) {
		// A move with no known position is reported as mouse over, so no delta is measured from
		// (-1, -1).
		dispatchMouseEvent(lastX < 0 ? DOMEvent.MOUSEOVER : DOMEvent.MOUSEMOVE, e);
	}

	public void mouseDragged(MouseEvent e) {
		// Drags take the move path, so they produce mouse over or move events and no type of their
		// own.
		mouseMoved(e);
	}

	private void dispatchMouseEvent(int type, MouseEvent e) {
		Point pos = panelPoint(e);
		int deltaX = 0;
		int deltaY = 0;
		// For example, last (10, 20) and now (15, 18) give delta (5, -2), reported at (10, 20).
		if (type == DOMEvent.MOUSEMOVE) {
			deltaX = pos.x - lastX;
			deltaY = pos.y - lastY;
		}
		// Mouse out is reported at the last known point, not at the exit point.
		if (type == DOMEvent.MOUSEMOVE || type == DOMEvent.MOUSEOUT) {
			pos.x = lastX;
			pos.y = lastY;
		}
		DOMUIEvent ev = (DOMUIEvent) owner.document.createDOMEvent(type);
		ev.setPosX(pos.x);
		ev.setPosY(pos.y);
		ev.setScrollX(owner.contentPanel.scrollX);
		ev.setScrollY(owner.contentPanel.scrollY);
		ev.setDeltaX(deltaX);
		ev.setDeltaY(deltaY);
		ev.setClientCoords(pos.x, pos.y);
		// getLocationOnScreen fails on a component that is not showing, so screen coordinates are
		// then left unset.
		if (e.getComponent().isShowing()) {
			Point p = e.getComponent().getLocationOnScreen();
			ev.setScreenCoords(p.x + e.getX(), p.y + e.getY());
		}
		dispatchDOMEvent(ev, e);

		// After mouse out the next move starts fresh with no known position.
		if (type == DOMEvent.MOUSEOUT) {
			lastX = -1;
		} else {
			// For a move pos holds the last point, so adding the delta gives the new point (10 + 5
			// = 15); otherwise the delta is 0.
			lastX = pos.x + deltaX;
			lastY = pos.y + deltaY;
		}
	}

	/** The event position with the offsets of the components up to the layout panel added. */
	private Point panelPoint(MouseEvent e) {
		Point p = e.getPoint();
		// Stops at the layout panel without adding its offset, so an event on the panel itself
		// keeps its own coordinates.
		for (Component c = e.getComponent(); c != null && c != owner.contentPanel; c = c.getParent()) {
			p.translate(c.getX(), c.getY());
		}
		return p;
	}

	public void keyTyped(KeyEvent e) {
		dispatchKeyEvent(DOMEvent.KEYPRESS, e);
	}

	public void keyPressed(KeyEvent e) {
		dispatchKeyEvent(DOMEvent.KEYDOWN, e);
	}

	public void keyReleased(KeyEvent e) {
		dispatchKeyEvent(DOMEvent.KEYUP, e);
	}

	private void dispatchKeyEvent(int type, KeyEvent e) {
		DOMUIEvent ev = (DOMUIEvent) owner.document.createDOMEvent(type);
		ev.setKeyCode(e.getKeyCode());
		ev.setCharCode(e.getKeyChar());
		dispatchDOMEvent(ev, e);
	}

	public void focusGained(FocusEvent e) {
		// Focus on the panel or on any control makes this document's pilot context the active one.
		owner.pilot.getPilotContext().becameActive();
	}

	public void focusLost(FocusEvent e) {
	}

	/**
	 * Adds the modifiers, the button and the control the event came from (the nearest object
	 * painter above the source, so a text area's events name its widget), hands the event to the
	 * layout and consumes the Swing event when the default was cancelled.
	 */
	private void dispatchDOMEvent(DOMUIEvent ev, InputEvent e) {
		ev.setAltKey(e.isAltDown());
		ev.setCtrlKey(e.isControlDown());
		ev.setShiftKey(e.isShiftDown());
		int modif = e.getModifiers();
		// With several buttons held the first match wins; with none, the button is left unset.
		if ((modif & InputEvent.BUTTON1_MASK) != 0) {
			ev.setButton((short) 0);
		} else if ((modif & InputEvent.BUTTON2_MASK) != 0) {
			ev.setButton((short) 1);
		} else if ((modif & InputEvent.BUTTON3_MASK) != 0) {
			ev.setButton((short) 2);
		}
		for (Component c = e.getComponent(); c != null && c != owner.contentPanel; c = c.getParent()) {
			if (c instanceof ObjectPainter) {
				ev.setObjectPainter((ObjectPainter) c);
				break;
			}
		}
		owner.layout.handleEvent(ev);
		// Consuming marks the Swing event, so the control's own handling and later listeners can
		// see the cancel.
		if (ev.isDefaultCancelled()) {
			e.consume();
		}
	}

	/** One adapter serves the layout panel and all its controls. */
	void listenTo(Component c) {
		// Tab goes to the page's focus manager, not to the toolkit's focus traversal
		c.setFocusTraversalKeysEnabled(false);
		// Registering a component twice would add every listener twice and dispatch each event
		// twice.
		c.addMouseListener(this);
		c.addMouseMotionListener(this);
		c.addKeyListener(this);
		c.addFocusListener(this);
	}

	DomEventAdapter(DocumentPanel owner) {
		this.owner = owner;
	}
}
