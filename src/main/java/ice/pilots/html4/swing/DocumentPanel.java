/*
 * Hosts a CSS-laid-out document in a Swing panel. A LayoutPanel sits in the center, wrapped in a
 * HeavyPanel when the ice.pilots.html4.swing.heavy property is true, and scroll bars sit east and
 * south unless the scroll mode is 2. Mouse drags on the content panel either scroll the view or
 * extend a text selection, depending on the configured buttons. Scroll bar moves and
 * setScrollPosition both end in LayoutPanel.setOffset. DOM "focus" events become scroll requests,
 * and "keydown" events zoom, scroll through the ScrollHandler, or copy the pilot's selected text
 * to the system clipboard.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSLayout;
import ice.pilots.html4.CSSLayoutListener;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.DefaultScrollHandler;
import ice.pilots.html4.DocumentView;
import ice.pilots.html4.FocusManager;
import ice.pilots.html4.ScrollHandler;
import ice.pilots.html4.SmoothScrollHandler;
import ice.pilots.html4.ThePilot;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class DocumentPanel
	extends JPanel
	implements CSSLayoutListener, MouseMotionListener, MouseListener, AdjustmentListener, DocumentView, EventListener
{
	public ScrollHandler getScrollHandler()
	{
		return scrollHandler;
	}


	/**
	 * The previous handler is disposed before the new one is stored, so a handler passed here
	 * should not be used again once it has been replaced.
	 */
	public void setScrollHandler(ScrollHandler handler)
	{
		if (scrollHandler != null)
			scrollHandler.dispose();

		this.scrollHandler = handler;
	}


	public FocusManager getFocusManager()
	{
		return focusManager;
	}


	/**
	 * The same manager is handed to the layout, so the panel and the layout always share one
	 * FocusManager.
	 */
	public void setFocusManager(FocusManager fm)
	{
		this.focusManager = fm;
		layout.setFocusManager(fm);
	}


	/**
	 * Code 0 is the left button and also matches an event with no modifier bits. Code 1 matches
	 * only BUTTON3 (right). A negative code, which is the "none" setting (-1), never matches, and
	 * neither does any other value.
	 */
	private boolean matchesButton(int code, InputEvent evt)
	{
		if (code < 0)
			return false;

		int	mask = evt.getModifiers();

		if (code == 0 && ((mask == 0) || ((mask&InputEvent.BUTTON1_MASK) != 0)))
			return true;
		else if (code == 1 && ((mask&InputEvent.BUTTON3_MASK) != 0))
			return true;

		return false;
	}


	public void mouseExited(MouseEvent evt)
	{
		// Clearing the anchor makes a drag that re-enters start from its new point instead of
		// jumping by the distance moved outside the panel.
		dragStartX = -1;
	}


	public void mouseEntered(MouseEvent evt)
	{
	}


	public void mouseReleased(MouseEvent evt)
	{
		dragStartX = -1;
		selectStartX = -1;
	}


	public void mousePressed(MouseEvent evt)
	{
		requestFocus();
		// Every press drops the old selection; a new one is built from the drag events that
		// follow.
		layout.clearSelection();
	}


	public void mouseClicked(MouseEvent evt)
	{
	}


	/**
	 * Scroll drags are checked first, so if both settings name the same button, dragging scrolls.
	 * A scroll drag moves the view against the mouse by the distance since the last event: with
	 * scrollX 100, last x 50 and now x 40, newX is 110. The first event of a drag only records the
	 * anchor.
	 */
	public void mouseDragged(MouseEvent evt)
	{
		if (matchesButton(scrollButton, evt))
		{
			if (dragStartX >= 0)
			{
				int		newX, newY;

				newX = contentPanel.scrollX+dragStartX-evt.getX();
				newY = contentPanel.scrollY+dragStartY-evt.getY();
				this.setScrollPosition(newX, newY);
			}

			dragStartX = evt.getX();
			dragStartY = evt.getY();
		} else if (matchesButton(selectButton, evt))
		{
			// The selection anchor stays fixed for the whole drag, while each later event
			// stretches the selection to the current point using the current scroll offsets.
			if (selectStartX >= 0)
			{
				layout.setSelection(selectStartX, selectStartY, evt.getX(), evt.getY(), contentPanel.scrollX, contentPanel.scrollY);
			} else
			{
				selectStartX = evt.getX();
				selectStartY = evt.getY();
			}
		}

	}


	public void mouseMoved(MouseEvent evt)
	{
	}


	public void adjustmentValueChanged(AdjustmentEvent evt)
	{
		// Moving either bar copies both bar values, so the offset always matches the bars as a
		// pair.
		contentPanel.setOffset(horizontalBar.getValue(), verticalBar.getValue());
	}


	public boolean doesAutoRepaint()
	{
		return true;
	}


	public void setAutoRepaint(boolean b)
	{
	}


	public void endAutoLayout()
	{
		contentPanel.autoLayoutCountdown = 0;
	}


	/**
	 * A countdown of 2 is also the LayoutPanel default; endAutoLayout sets it back to 0.
	 */
	public void beginAutoLayout()
	{
		contentPanel.autoLayoutCountdown = 2;
		contentPanel.autoLayoutInterval = 2;
	}


	public void reqClear()
	{
		// Only verticalBar is tested because the constructor creates both bars together or
		// neither.
		contentPanel.removeAll();
		contentPanel.scrollX = contentPanel.scrollY = 0;
		contentPanel.verticalOffset = contentPanel.horizontalOffset = 0;
		if (verticalBar != null)
		{
			verticalBar.setValue(0);
			horizontalBar.setValue(0);
		}
	}


	public void reqRepaint(int x, int y, int w, int h)
	{
		// Converts document coordinates to panel coordinates: a region at y 500 with scrollY 300
		// repaints at panel y 200.
		contentPanel.repaint(x-contentPanel.scrollX, y-contentPanel.scrollY, w, h);
	}


	public void reqRepaint()
	{
		contentPanel.repaint();
	}


	public void reqReflow()
	{
		if (this.isVisible() == true)
		{
			// revalidate makes Swing lay out the content panel again, which runs
			// LayoutPanel.doLayout and, through it, the CSS layout.
			contentPanel.revalidate();
			contentPanel.repaint();
		}
	}


	public void setCursor(int type)
	{
		// Cursor changes are off when the ice.pilots.html4.cssCursor property is "false". The
		// cursor is set only when it differs from the current one.
		if (cursorEnabled)
		{
			Cursor	c = Cursor.getPredefinedCursor(type);

			if (c != null && c != contentPanel.getCursor())
				contentPanel.setCursor(c);
		}
	}


	public boolean isVisibleOnScreen(int x, int y)
	{
		Point	pos = new Point();
		this.getScrollPosition(pos);
		Dimension	size = new Dimension();
		this.getViewDimension(size);

		// Both edges are inclusive, so a point exactly at pos.x + width still counts as visible.
		if (x >= pos.x && x <= pos.x+size.width && y >= pos.y && y <= pos.y+size.height)
			return true;
		else
			return false;
	}


	public Dimension getDocumentDimension(Dimension d)
	{
		d.width = layout.getWidth();
		d.height = layout.getHeight();
		return d;
	}


	public Dimension getViewDimension(Dimension d)
	{
		Dimension	size = contentPanel.getSize();

		d.width = size.width;
		d.height = size.height;
		return d;
	}


	public Point getScrollPosition(Point pos)
	{
		pos.x = contentPanel.scrollX;
		pos.y = contentPanel.scrollY;
		return pos;
	}


	public void setScrollPosition(int x, int y)
	{
		// With bars, JScrollBar.setValue keeps the value inside the bar's range, and the clamped
		// values are read back for the offset.
		if (this.verticalBar != null)
		{
			horizontalBar.setValue(x);
			verticalBar.setValue(y);
			contentPanel.setOffset(horizontalBar.getValue(), verticalBar.getValue());
		} else
		{
			int		maxX, maxY;

			// Without bars the range is clamped here to 0..document size minus view size. A
			// document 800 wide in a 600 view gives maxX 200, so x 300 becomes 200. A document
			// narrower than the view gives maxX 0.
			maxX = layout.getWidth()-contentPanel.getSize().width;
			if (maxX < 0) maxX = 0;

			maxY = layout.getHeight()-contentPanel.getSize().height;
			if (maxY < 0) maxY = 0;


			if (x < 0)
				x = 0;
			else if (x >= maxX)
				x = maxX;

			if (y < 0)
				y = 0;
			else if (y >= maxY)
				y = maxY;

			contentPanel.setOffset(x, y);
		}
	}


	public void handleEvent(Event evt)
	{
		// The cast assumes every event delivered here is a DOMUIEvent; this panel registers itself
		// only for "focus" and "keydown".
		DOMUIEvent	uievt = (DOMUIEvent)evt;
		ScrollHandler	scr = this.getScrollHandler();

		if (uievt.getTypeId() == DOMEvent.FOCUS)  // scroll request
		{
			scr.scrollRequest(uievt.getPosX(), uievt.getPosY());
		} else if (uievt.getTypeId() == DOMEvent.KEYDOWN)
		{
			// already done
			if (uievt.isDefaultCancelled())
				return;
			if (uievt.getObjectPainter() != null)  // old object painter control added
				return;
			// The numeric direction codes passed to scrollRequest are interpreted by the
			// ScrollHandler.
			switch ((int)uievt.getKeyCode())
			{
				case KeyEvent.VK_ADD:
					// Each key press changes the zoom by 16 with no bound applied here.
					this.layout.setZoom(this.layout.getZoom()+16);
					break;
				case KeyEvent.VK_SUBTRACT:
					this.layout.setZoom(this.layout.getZoom()-16);
					break;
				case KeyEvent.VK_UP:
					scr.scrollRequest(1);
					break;
				case KeyEvent.VK_DOWN:
					scr.scrollRequest(2);
					break;
				case KeyEvent.VK_RIGHT:
					scr.scrollRequest(4);
					break;
				case KeyEvent.VK_LEFT:
					scr.scrollRequest(3);
					break;
				case KeyEvent.VK_PAGE_UP:
					scr.scrollRequest(5);
					break;
				case KeyEvent.VK_PAGE_DOWN:
					scr.scrollRequest(6);
					break;
				case KeyEvent.VK_HOME:
					scr.scrollRequest(7);
					break;
				case KeyEvent.VK_END:
					scr.scrollRequest(8);
					break;
				case KeyEvent.VK_X:  // control-c, control-x
				case KeyEvent.VK_C:
					String	text;

					// Both keys only copy, and only with Control held. A null or empty selection
					// copies nothing. The StringSelection is passed as its own clipboard owner.
					if (uievt.getCtrlKey())
					{
						text = pilot.getSelectedText();
						if (text != null && text.length() > 0)
						{
							Toolkit		kit = Toolkit.getDefaultToolkit();
							Clipboard	board = kit.getSystemClipboard();
							StringSelection	selection = new StringSelection(text);

							board.setContents(selection, selection);
						}
					}
			}
		}
	}


	DocumentPanel(ThePilot pilot, CSSLayout layout, int scrollMode)
	{
		// By default the left button selects and the right button scrolls. The properties read
		// below may override either setting with left, right or none; any other value keeps the
		// default.
		guideX = 1;
		selectButton = 0;
		scrollButton = 1;
		dragStartX = dragStartY = selectStartX = selectStartY = -1;
		cursorEnabled = true;
		this.pilot = pilot;
		document = (DDocument)pilot.getDocument();
		this.layout = layout;
		pilot.addPersistentDOMEventListener("focus", this, false);

		this.setLayout(new BorderLayout());
		this.setOpaque(true);

		contentPanel = new LayoutPanel(this);

		// scroll mode 2 has no scroll bars
		if (scrollMode != 2)
		{
			verticalBar = new JScrollBar(JScrollBar.VERTICAL);
			horizontalBar = new JScrollBar(JScrollBar.HORIZONTAL);
		}

		contentPanel.addMouseMotionListener(this);
		contentPanel.addMouseListener(this);

		// Boolean.getBoolean is true only when the system property equals "true", ignoring case.
		if (Boolean.getBoolean("ice.pilots.html4.swing.heavy"))
		{
			heavyWrapper = new HeavyPanel();
			heavyWrapper.setLayout(new BorderLayout());
			this.add(heavyWrapper, "Center");
			heavyWrapper.add(contentPanel);
		} else
		{
			this.add(contentPanel, "Center");
		}

		if (verticalBar != null)
		{
			this.add(verticalBar, "East");
			this.add(horizontalBar, "South");

			verticalBar.addAdjustmentListener(this);
			horizontalBar.addAdjustmentListener(this);
		}

		layout.addCSSLayoutListener(this);
		// Any exception while reading the properties, such as a SecurityException, is swallowed,
		// so the defaults set above remain.
		try
		{
			String	s = System.getProperty("ice.pilots.html4.cssCursor");

			if (s != null && s.equalsIgnoreCase("false"))
				this.cursorEnabled = false;

			s = System.getProperty("ice.pilots.html4.selectButton");
			if (s != null)
			{
				if (s.equals("left"))
					this.selectButton = 0;
				else if (s.equals("right"))
					this.selectButton = 1;
				else if (s.equals("none"))
					this.selectButton = -1;
			}

			s = System.getProperty("ice.pilots.html4.scrollButton");
			if (s != null)
			{
				if (s.equals("left"))
					this.scrollButton = 0;
				else if (s.equals("right"))
					this.scrollButton = 1;
				else if (s.equals("none"))
					this.scrollButton = -1;
			}
		} catch (Exception ex)
		{
		}

		// setFocusManager forwards to layout, so this call must come after layout is assigned.
		this.setFocusManager(new FocusManager(this.document, this.layout));
		pilot.addPersistentDOMEventListener("keydown", this.getFocusManager(), false);
		pilot.addPersistentDOMEventListener("mousedown", this.getFocusManager(), false);

		String	scrollMethod = null;
		try
		{
			scrollMethod = System.getProperty("ice.browser.scroll");
		} catch (RuntimeException ex) {}
		// Only "smooth", in any case, picks SmoothScrollHandler; a missing property or a
		// RuntimeException while reading it gives DefaultScrollHandler.
		if (scrollMethod != null && scrollMethod.equalsIgnoreCase("smooth"))
			this.setScrollHandler(new SmoothScrollHandler(this));
		else
			this.setScrollHandler(new DefaultScrollHandler(this));

		// This panel's keydown listener is registered after the focus manager's; handleEvent skips
		// events whose default action is already cancelled.
		pilot.addPersistentDOMEventListener("keydown", this, false);
	}


	CSSLayout			layout;
	DDocument			document;
	ThePilot			pilot;
	LayoutPanel			contentPanel;
	JScrollBar			horizontalBar;
	JScrollBar			verticalBar;
	/**
	 * Starts at 1. Each LayoutPanel.doLayout sets it to the content panel's width, which is used
	 * as the layout width and as the x position of a blue line drawn in paintContent.
	 */
	int					guideX;
	/**
	 * -1 means no selection drag is in progress; the value is in panel coordinates.
	 */
	private int			selectStartX, selectStartY;
	private int			dragStartX, dragStartY;
	/**
	 * Holds the button codes used by matchesButton: 0 left, 1 right, -1 none.
	 */
	private int			scrollButton, selectButton;
	private ScrollHandler	scrollHandler;
	private FocusManager	focusManager;
	private boolean			cursorEnabled;
	Panel	heavyWrapper = null;
}
