/*
 * Shows an HTML input element as a Swing JButton. The label comes from the element's value and the
 * enabled state from its disabled flag. Listeners for focus, blur and attrModified on the element
 * keep the button in step with it. syncLocation places the button at its box's absolute position
 * minus the scroll offset, and draw does nothing because the button paints itself as a component.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JButton;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class InputButton
	extends JButton
	implements EventListener, PositionedComponent, ObjectPainter
{
	private ObjectBox		box;
	private DInputElement	element;

	/**
	 * A box at (120, 900) with scroll (0, 850) places the button at (120, 50). Without a box the
	 * location is left unchanged.
	 */
	public void syncLocation(int scrollX, int scrollY)
	{
		if (box != null)
		{
			Point		pos = new Point(0,0);

			box.findAbsolutePosition(pos);
			setLocation(pos.x-scrollX, pos.y-scrollY);
		}
	}


	public void draw(Graphics g)
	{
	}


	/**
	 * Once the button has a native peer it is sized to its preferred size, since nothing else here
	 * gives it a size.
	 */
	public void addNotify()
	{
		super.addNotify();
		Dimension 	size = this.getPreferredSize();

		this.setSize(size.width, size.height);
	}


	public boolean isManagingFocus()
	{
		return true;
	}



	public ObjectBox getBox()
	{
		return box;
	}


	public void setBox(ObjectBox box)
	{
		this.box = box;
	}


	/**
	 * Removes the three listeners that the constructor added and detaches the button from its
	 * parent; the box reference is kept.
	 */
	public void dispose()
	{
		element.removeEventListener("focus", this, false);
		element.removeEventListener("blur", this, false);
		element.removeEventListener("attrModified", this, false);
		Container	parent;

		parent = this.getParent();
		if (parent != null)
			parent.remove(this);
	}


	public void handleEvent(Event evt)
	{
		if (evt.getType().equals("attrModified"))
		{
			String	value = element.getValue();

			// A new value relabels and resizes the button, then invalidates and reflows the box so
			// the surrounding layout uses the new width. When the value is null or unchanged, only
			// the enabled state is refreshed.
			if (value != null && !value.equals(getText()))
			{
				this.setText(value);
				Dimension	size = this.getPreferredSize();

				this.setSize(size.width, size.height);
				this.box.invalidate();
				this.box.reqReflow();
			}
			else
				this.updateEnabled();
		}
		else if (evt.getType().equals("focus"))
		{
			this.requestFocus();
		}
		else if (evt.getType().equals("blur"))
		{
			// Blur passes focus to the parent, which must not be null at this point.
			this.getParent().requestFocus();
		}
	}


	private void updateEnabled()
	{
		this.setEnabled(!element.getDisabled());
	}


	InputButton(DElement el, String type)
	{
		super(type);

		this.element = (DInputElement)el;
		String	value = this.element.getValue();

		if (value != null)
			this.setText(value);

		this.updateEnabled();

		this.element.addEventListener("focus", this, false);
		this.element.addEventListener("blur", this, false);
		this.element.addEventListener("attrModified", this, false);
	}
}
