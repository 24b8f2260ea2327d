/*
 * The scrolled drawing surface inside DocumentPanel, with no layout manager. Each doLayout runs
 * the owner's CSSLayout at the panel's width, then sizes the owner's scroll bars and shows or
 * hides them to match the document, and repositions the children. scrollX and scrollY hold the
 * current offset in document coordinates. setOffset changes them, moves positioned children and
 * repaints. Painting translates by the offset for scrolled content, then paints fixed content
 * untranslated.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

class LayoutPanel
	extends JPanel
{
	public void doLayout()
	{
		int	width = this.getSize().width;

		owner.guideX = width;
		layoutContent(owner.guideX);
	}


	private void paintContent(Graphics g, Rectangle area)
	{
		CSSLayout	layout = owner.layout;

		// The clip arrives in panel coordinates, so after translating by -scroll it is shifted
		// into document coordinates: area (0,0,600,400) with scrollY 300 becomes the clip
		// (0,300,600,400).
		g.translate(-scrollX, -scrollY);
		g.setClip(area.x+scrollX, area.y+scrollY, area.width, area.height);
		layout.paint(g);
		// The translation is undone before paintFixed and the guide line, so both are drawn in
		// panel coordinates.
		g.translate(scrollX, scrollY);

		layout.paintFixed(g);
		g.setColor(Color.blue);

		g.drawLine(this.owner.guideX, 0, this.owner.guideX, this.getSize().height);
	}


	public void paintComponent(Graphics g)
	{
		Rectangle	area;

		area = g.getClipBounds();

		// A null clip means that nothing limits the painting, so it is set to the whole panel.
		if (area == null)
		{
			g.setClip(0,0,this.getSize().width,this.getSize().height);
			area = g.getClipBounds();
		}

		paintContent(g, area);
	}


	void layoutContent(int width)
	{
		CSSLayout	layout = owner.layout;
		// layout must run first because the document height and width read below come from it.
		layout.layout(width, this.getSize().height);

		JScrollBar	verticalBar = owner.verticalBar;
		JScrollBar	horizontalBar = owner.horizontalBar;

		if (verticalBar != null && this.isVisible())
		{
			boolean	unhide = false;
			int		scroll, page, height;
			int		hScroll, hPage, docWidth;

			scroll = verticalBar.getValue();
			height = layout.getHeight();
			page = this.getSize().height;
			// The page is capped at the document size. If the current scroll would show past the
			// end, the offset snaps back: height 1000, page 400 and scroll 700 give scroll 600.
			// The offsets are written directly here, and children are moved by syncChildren at the
			// end of the method.
			if (page >= height) page = height;
			if (scroll+page >= height)
				this.verticalOffset = this.scrollY = scroll = height-page;
			verticalBar.setValues(scroll, page, 0, height);
			verticalBar.setBlockIncrement(page);
			verticalBar.setUnitIncrement(20);

			// horizontal
			hScroll = horizontalBar.getValue();
			docWidth = layout.getWidth();
			hPage = this.getSize().width;
			if (hPage >= docWidth) hPage = docWidth;
			if (hScroll+hPage >= docWidth)
				this.horizontalOffset = this.scrollX = hScroll = docWidth-hPage;
			horizontalBar.setValues(hScroll, hPage, 0, docWidth);
			horizontalBar.setBlockIncrement(hPage);
			horizontalBar.setUnitIncrement(20);

			// A bar is visible only when the document is larger than the view. A change in
			// visibility changes the space left for this panel.
			if (height <= page)
			{
				if (verticalBar.isVisible())
				{
					verticalBar.setVisible(false);
					unhide = true;
				}
			} else if (!verticalBar.isVisible())
			{
				verticalBar.setVisible(true);
				unhide = true;
			}

			if (docWidth <= hPage)
			{
				if (horizontalBar.isVisible())
				{
					horizontalBar.setVisible(false);
					unhide = true;
				}
			} else if (!horizontalBar.isVisible())
			{
				horizontalBar.setVisible(true);
				unhide = true;
			}

			// The revalidate is queued with invokeLater rather than run inside this layout pass.
			if (unhide)
				SwingUtilities.invokeLater(new RevalidateTask(this));
		}

		layout.postLayout();

		syncChildren();
		repaint();
	}


	void setOffset(int newScrollX, int newScrollY)
	{
		// Nothing happens if the offset is unchanged. Both offset pairs are kept equal.
		if (newScrollX != this.scrollX || newScrollY != this.scrollY)
		{
			this.horizontalOffset = newScrollX;
			this.verticalOffset = newScrollY;
			scrollX = this.horizontalOffset;
			scrollY = this.verticalOffset;

			syncChildren();
			repaint();
		}
	}


	/**
	 * Every JComponent child is made visible, and each PositionedComponent is moved to match the
	 * current scroll offset.
	 */
	private void syncChildren()
	{
		int		count;

		count = this.getComponentCount();
		for (int i = 0; i < count; ++i)
		{
			Component	comp = this.getComponent(i);
			if (comp != null && comp instanceof JComponent)
			{
				if (comp instanceof PositionedComponent)
					((PositionedComponent)comp).syncLocation(scrollX, scrollY);

				if (!comp.isVisible())
					comp.setVisible(true);
			}
		}
	}


	public boolean isManagingFocus()
	{
		return true;
	}


	public boolean isFocusTraversable()
	{
		return true;
	}


	DocumentPanel		owner;
	/**
	 * horizontalOffset and verticalOffset are kept equal to scrollX and scrollY by setOffset,
	 * layoutContent and DocumentPanel.reqClear.
	 */
	int					scrollX, scrollY, horizontalOffset, verticalOffset;
	int					autoLayoutInterval;
	int					autoLayoutCountdown;


	LayoutPanel(DocumentPanel owner)
	{
		super();
		scrollX = 0;
		scrollY = 0;
		horizontalOffset = 0;
		verticalOffset = 0;
		autoLayoutInterval = 0;
		autoLayoutCountdown = 2;
		this.owner = owner;
		// With a null layout manager, children keep the locations given by syncLocation.
		this.setLayout(null);
	}
}
