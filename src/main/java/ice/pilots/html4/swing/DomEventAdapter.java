package ice.pilots.html4.swing;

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
	private int lastY = -1;
	private DocumentPanel owner;

	public void mousePressed(MouseEvent e) {
		dispatchMouseEvent(3, e);
	}

	public void mouseReleased(MouseEvent e) {
		dispatchMouseEvent(4, e);
	}

	/** Every second click of a series is a double click; a third starts a new single click. */
	public void mouseClicked(MouseEvent e) {
		dispatchMouseEvent(e.getClickCount() % 2 == 0 ? 2 : 1, e);
	}

	public void mouseEntered(MouseEvent e) {
		dispatchMouseEvent(5, e);
	}

	public void mouseExited(MouseEvent e) {
		dispatchMouseEvent(7, e);
	}

	public void mouseMoved(MouseEvent e) {
		dispatchMouseEvent(lastX < 0 ? 5 : 6, e);
	}

	public void mouseDragged(MouseEvent e) {
		mouseMoved(e);
	}

	private void dispatchMouseEvent(int type, MouseEvent e) {
		Point pos = panelPoint(e);
		int deltaX = 0;
		int deltaY = 0;
		if (type == 6) {
			deltaX = pos.x - lastX;
			deltaY = pos.y - lastY;
		}
		if (type == 6 || type == 7) {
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
		if (e.getComponent().isShowing()) {
			Point p = e.getComponent().getLocationOnScreen();
			ev.setScreenCoords(p.x + e.getX(), p.y + e.getY());
		}
		dispatchDOMEvent(ev, e);

		// After mouse out the next move starts fresh with no known position.
		if (type == 7) {
			lastX = -1;
		} else {
			lastX = pos.x + deltaX;
			lastY = pos.y + deltaY;
		}
	}

	/** The event position with the offsets of the components up to the layout panel added. */
	private Point panelPoint(MouseEvent e) {
		Point p = e.getPoint();
		for (Component c = e.getComponent(); c != null && c != owner.contentPanel; c = c.getParent()) {
			p.translate(c.getX(), c.getY());
		}
		return p;
	}

	public void keyTyped(KeyEvent e) {
		dispatchKeyEvent(8, e);
	}

	public void keyPressed(KeyEvent e) {
		dispatchKeyEvent(9, e);
	}

	public void keyReleased(KeyEvent e) {
		dispatchKeyEvent(10, e);
	}

	private void dispatchKeyEvent(int type, KeyEvent e) {
		DOMUIEvent ev = (DOMUIEvent) owner.document.createDOMEvent(type);
		ev.setKeyCode(e.getKeyCode());
		ev.setCharCode(e.getKeyChar());
		dispatchDOMEvent(ev, e);
	}

	public void focusGained(FocusEvent e) {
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
		if (ev.isDefaultCancelled()) {
			e.consume();
		}
	}

	/** One adapter serves the layout panel and all its controls. */
	void listenTo(Component c) {
		// Tab goes to the page's focus manager, not to the toolkit's focus traversal
		c.setFocusTraversalKeysEnabled(false);
		c.addMouseListener(this);
		c.addMouseMotionListener(this);
		c.addKeyListener(this);
		c.addFocusListener(this);
	}

	DomEventAdapter(DocumentPanel owner) {
		this.owner = owner;
	}
}
