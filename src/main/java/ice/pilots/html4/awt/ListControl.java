/*
 * Shows a select element as a scrolling AWT list, in single or multiple selection mode, and keeps
 * selection, enabled state and option labels in step with it. The constructor fills items from the
 * options and subscribes to focus, blur, attrModified and viewChange DOM events. handleEvent
 * copies selection and label changes into the widget, and itemStateChanged sends the index from
 * each list item event to the element. After a label change, the cached preferred size is
 * refreshed and the layout box is asked to reflow. dispose removes the four subscriptions and
 * detaches the widget.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.List;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class ListControl
        extends List
        implements LocatableComponent, EventListener, ItemListener, ObjectPainter {

    public void syncLocation(int scrollX, int scrollY) {
        // Lays out the widget, then moves it to the box's absolute position less the scroll
        // offsets; nothing moves while box is null.
        super.doLayout();

        if (box != null) {
            Point point = new Point(0, 0);
            box.findAbsolutePosition(point);
            setLocation(point.x - scrollX, point.y - scrollY);
        }
    }

    public void draw(Graphics g) {
        if (isVisible()) {
            return;
        }

        g.setColor(Color.lightGray);
        g.drawRect(0, 0, width - 1, height - 1);
    }

    /**
     * Caches the peer's preferred size as width and height and applies it; before this both are 0.
     */
    public void addNotify() {
        super.addNotify();

        Dimension dimension = getPreferredSize();
        width = dimension.width;
        height = dimension.height;
        setSize(width, height);
    }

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
        element.removeEventListener("viewChange", this, false);
        Container container = getParent();
        if (container != null) {
            container.remove(this);
        }
    }

    public void handleEvent(Event event) {
        // Only indices whose state differs from their option are touched. In multiple mode each
        // selected option is selected and each other option deselected; in single mode a later
        // select replaces an earlier one.
        if (event.getType().equals("viewChange")) {
            for (int i = 0; i < element.getLength(); i++) {
                DOptionElement doptionelement = (DOptionElement) element.item(i);
                if (doptionelement.getSelected() != isIndexSelected(i)) {
                    if (doptionelement.getSelected()) {
                        select(i);
                    } else {
                        deselect(i);
                    }
                }
            }
        } else if (event.getType().equals("attrModified")) {
            updateFromElement();

            // Only the option that was the event target is checked. A changed label replaces the
            // item, chosen again if its option is selected, and the new preferred size is pushed
            // to the box for reflow.
            for (int j = 0; j < element.getLength(); j++) {
                if (element.item(j) != event.getTarget()) {
                    continue;
                }
                String label = ((DOptionElement) element.item(j)).getLabel();
                // A null label leaves the item unchanged, so an option shown by its text is not
                // refreshed here.
                if (label != null && !getItem(j).equals(label)) {
                    replaceItem(label, j);
                    // replaceItem can drop the selection at j, so it is restored when the option
                    // is selected.
                    if (((DOptionElement) element.item(j)).getSelected()) {
                        select(j);
                    }
                    Dimension dimension = getPreferredSize();
                    width = dimension.width;
                    height = dimension.height;
                    setSize(width, height);
                    // box is used without a null check, so it must be set before any label can
                    // change.
                    box.invalidate();
                    box.reqReflow();
                }
                break;
            }

        } else if (event.getType().equals("focus")) {
            requestFocus();
        } else if (event.getType().equals("blur")) {
            getParent().requestFocus();
        }
    }

    public void itemStateChanged(ItemEvent itemevent) {
        // List item events carry the item index as an Integer; any other item is ignored.
        if (!(itemevent.getItem() instanceof Integer)) {
            return;
        }
        int i = (Integer) itemevent.getItem();

        element.setSelectedIndex(i, true);
    }

    private void updateFromElement() {
        setEnabled(!element.getDisabled());
    }

    ListControl(DElement delement, int rows) {
        // rows is the number of visible lines, which the factory takes from the select's size
        // attribute.
        super(rows);
        width = 0;
        height = 0;

        // A non-null multiple attribute, whatever its value, turns on multiple selection.
        if (delement.getAttribute("multiple") != null) {
            setMultipleMode(true);
        }

        element = (DSelectElement) delement;
        int j = 0;
        // item returns null past the last option, which ends the loop. Each option's label becomes
        // an item, or else its text, or else an empty string.
        for (DOptionElement doptionelement = (DOptionElement) element.item(j); doptionelement != null; doptionelement = (DOptionElement) element.item(j)) {
            String label = doptionelement.getLabel();
            if (label == null) {
                label = doptionelement.getText();
            }
            if (label == null) {
                label = "";
            }
            add(label);
            // Each default-selected option is selected. Unlike the drop-down control, nothing is
            // selected when no option is default-selected.
            if (doptionelement.getDefaultSelected()) {
                select(getItemCount() - 1);
            }
            j++;
        }

        updateFromElement();
        addItemListener(this);
        element.addEventListener("focus", this, false);
        element.addEventListener("blur", this, false);
        element.addEventListener("attrModified", this, false);
        element.addEventListener("viewChange", this, false);
    }

    /**
     * Cached preferred size, 0 until addNotify or a label change.
     */
    private int width;
    private int height;
    private ObjectBox box;
    private DSelectElement element;
}
