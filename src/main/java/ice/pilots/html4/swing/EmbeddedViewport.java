/*
 * Lets an embedded storm Viewport act as an ObjectPainter inside an HTML4 document. A lightweight
 * pilot (LPilot) is stored directly, painted into the document's graphics and sized through its
 * own methods. Any other pilot's component goes into an EmbeddedObject.HostPanel added to the
 * parent container, and size calls then go to that host.
 */
package ice.pilots.html4.swing;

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

class EmbeddedViewport
	extends Viewport
	implements ObjectPainter
{
	/**
	 * Stays 0 until the first draw with a nonzero width asks the box to reflow and repaint; after
	 * that, draw paints the LPilot.
	 */
	private int reflowDone = 0;

	public Container getContainer()
	{
		return thePilot.getPilotContext().getContainer();
	}


	public void setPilot(Pilot pilot)
	{
		// An LPilot bypasses super.setPilot and gets no host container. An earlier pilot is
		// removed first.
		if (pilot instanceof LPilot)
		{
			if (this.pilot != null)
				removePilot();
			this.pilot = pilot;

		} else
		{
			super.setPilot(pilot);
			if (pilotComponent != null)
			{
				// The host panel is created only once, starting at 10x10, and the parent container
				// is validated so the new child is laid out.
				if (container == null)
				{
					EmbeddedObject.HostPanel	hostPanel = new EmbeddedObject.HostPanel(this);

					hostPanel.setLayout(new ViewportLayoutManager(this));
					hostPanel.setSize(10,10);
					container = hostPanel;
					container.add(pilotComponent);
					parentContainer.add(container);
					parentContainer.validate();
				}
			}
		}
	}


	public void draw(Graphics gc)
	{
		// A visible host container paints itself as a component, so nothing is drawn here; with an
		// invisible host, or with neither a host nor an LPilot, draw also draws nothing.
		if (container != null)
		{
			if (container.isVisible())
				return;
		} else if (pilot instanceof LPilot)
		{
			// The first draw with a nonzero width requests the reflow instead of painting, so the
			// LPilot is first painted on the next draw.
			if (reflowDone == 0 && getWidth() > 0)
			{
				box.reqReflow();
				box.reqRepaint();
				reflowDone = 1;
			} else
			{
				((LPilot)pilot).paint(gc);
			}
		}
	}


	public int getHeight()
	{
		if (container != null)
			return container.getSize().height;
		if (pilot instanceof LPilot)
			return ((LPilot)pilot).getHeight();

		return 0;
	}


	public int getWidth()
	{
		if (container != null)
			return container.getSize().width;
		if (pilot instanceof LPilot)
			return ((LPilot)pilot).getWidth();

		return 0;
	}


	public void setSize(int w, int h)
	{
		if (container != null)
			container.setSize(w, h);
		else if (pilot instanceof LPilot)
			((LPilot)pilot).setSize(w, h);
	}


	public ObjectBox getBox()
	{
		return box;
	}


	public void setBox(ObjectBox box)
	{
		this.box = box;
	}


	public void setBackground(Color c)
	{
	}


	public void setForeground(Color c)
	{
	}


	public void dispose()
	{
		// The host is detached from whatever parent it has now, and the references are dropped
		// before the Viewport's own dispose runs.
		if (container != null)
		{
			Container	parent;

			parent = container.getParent();
			if (parent != null)
				parent.remove(container);
		}
		thePilot = null;
		element = null;
		box = null;
		super.dispose();
	}


	ObjectBox			box;
	private DElement	element;
	private Container	parentContainer;
	private ThePilot	thePilot;


	EmbeddedViewport(DElement el, ThePilot pilot, String type, Container parent)
	{
		super(type);
		element = el;
		thePilot = pilot;
		parentContainer = parent;
		// Registers with the pilot context as a viewport child as soon as it is built.
		pilot.getPilotContext().addViewportChild(this);
	}
}
