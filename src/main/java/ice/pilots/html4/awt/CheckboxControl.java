/*
 * Shows a DInputElement's checked and disabled state as an AWT checkbox and keeps the two in step.
 * The constructor copies the element's state and subscribes to its focus, blur, attrModified and
 * click DOM events. handleEvent applies those events to the widget, and itemStateChanged writes
 * user toggles back to the element and fires its change event. syncLocation moves the widget to
 * its layout box's absolute position less the scroll offsets, and dispose removes the four
 * subscriptions and detaches the widget.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class CheckboxControl
        extends Checkbox
        implements LocatableComponent, EventListener, ItemListener, ObjectPainter {

    public void syncLocation(int scrollX, int scrollY) {
        if (box != null) {
            Point point = new Point(0, 0);
            box.findAbsolutePosition(point);
            setLocation(point.x - scrollX, point.y - scrollY);
        }
    }

    /**
     * Paints a light gray outline of the cached size only while the widget is hidden.
     */
    public void draw(Graphics g) {
        if (isVisible()) {
            return;
        }

        g.setColor(Color.lightGray);
        g.drawRect(0, 0, width - 1, height - 1);
    }

    /**
     * Once a peer exists the preferred size is known, so it is cached in width and height and
     * applied as the size; before this both stay 0.
     */
    public void addNotify() {
        super.addNotify();

        Dimension dimension = getPreferredSize();
        width = dimension.width;
        height = dimension.height;
        setSize(width, height);
    }

    /**
     * Returns the cached preferred height, not the live bounds.
     */
    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public ObjectBox getBox() {
        return box;
    }

    public void setBox(ObjectBox objectbox) {
        box = objectbox;
    }

    public void dispose() {
        element.removeEventListener("focus", this, false);
        element.removeEventListener("blur", this, false);
        element.removeEventListener("attrModified", this, false);
        element.removeEventListener("click", this, false);
        Container container = getParent();
        if (container != null) {
            container.remove(this);
        }
    }

    public void handleEvent(Event event) {
        String s = event.getType();

        if (s.equals("focus")) {
            requestFocus();
        } else if (s.equals("blur")) {
            getParent().requestFocus();
        } else if (s.equals("attrModified")) {
            // AWT setState fires no item event, so mirroring an outside change does not echo back
            // to the element.
            setState(element.getChecked());
            updateFromElement();
        } else if (s.equals("click")) {
            // Because setState fires no item event, itemStateChanged is called directly to push
            // the toggled state to the element.
            setState(!getState());
            itemStateChanged(null);
        }
    }

    protected void processMouseEvent(MouseEvent mouseevent) {
        mouseevent.consume();
        super.processMouseEvent(mouseevent);
    }

    /**
     * Writes back and dispatches change only when widget and element differ, so a state already
     * matching the element causes no change event.
     */
    public void itemStateChanged(ItemEvent itemevent) {
        if (getState() != element.getChecked()) {
            element.setChecked(getState());
            element.dispatchChange();
        }
    }

    private void updateFromElement() {
        setEnabled(!element.getDisabled());
    }

    CheckboxControl(DElement delement, Checkbox master) {
        width = 0;
        height = 0;
        element = (DInputElement) delement;
        this.master = master;
        setState(element.getChecked());
        updateFromElement();
        addItemListener(this);

        element.addEventListener("focus", this, false);
        element.addEventListener("blur", this, false);
        element.addEventListener("attrModified", this, false);
        element.addEventListener("click", this, false);
    }

    private int width;
    private int height;
    /**
     * Layout box that supplies the document position; syncLocation does nothing while it is null.
     */
    private ObjectBox box;
    private Checkbox master;
    private DInputElement element;
}
