/*
 * Shows a select element as an AWT drop-down and keeps the chosen index, enabled state and option
 * labels in step with it. The constructor fills items from the options and subscribes to focus,
 * blur, attrModified and viewChange DOM events. handleEvent copies selection and label changes
 * into the widget, and itemStateChanged sends the user's choice to the element. After a label
 * change, the cached preferred size is refreshed and the layout box is asked to reflow. dispose
 * removes the same four subscriptions and detaches the widget.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class ChoiceControl
        extends Choice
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
        // Selected options are copied in option order, and a Choice holds a single selection. For
        // example, with options 1 and 3 both selected, select(1) and then select(3) leave 3
        // chosen.
        if (event.getType().equals("viewChange")) {
            for (int i = 0; i < element.getLength(); i++) {
                if (((DOptionElement) element.item(i)).getSelected()) {
                    select(i);
                }
            }
        } else if (event.getType().equals("attrModified")) {
            updateFromElement();

            // Only the option that was the event target is looked at; an attribute change on the
            // select itself only refreshes the enabled state.
            for (int j = 0; j < element.getLength(); j++) {
                if (element.item(j) != event.getTarget()) {
                    continue;
                }
                // Choice has no replaceItem, so a changed label is removed and reinserted at the
                // same index, and the chosen index is chosen again. The new preferred size is then
                // pushed to the box for reflow.
                String label = ((DOptionElement) element.item(j)).getLabel();
                // A null label leaves the item unchanged, so an option shown by its text is not
                // refreshed here.
                if (label != null && !getItem(j).equals(label)) {
                    int chosen = getSelectedIndex();
                    remove(j);
                    insert(label, j);
                    select(chosen);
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
        // Sends the widget's chosen index to the element.
        element.setSelectedIndex(getSelectedIndex(), true);
    }

    private void updateFromElement() {
        setEnabled(!element.getDisabled());
    }

    ChoiceControl(DElement delement) {
        width = 0;
        height = 0;
        element = (DSelectElement) delement;
        boolean anySelected = false;
        int i = 0;
        // item returns null past the last option, which ends the loop. Each option's label becomes
        // an item, or else its text, or else an empty string.
        for (DOptionElement doptionelement = (DOptionElement) element.item(i); doptionelement != null; doptionelement = (DOptionElement) element.item(i)) {
            String label = doptionelement.getLabel();
            if (label == null) {
                label = doptionelement.getText();
            }
            if (label == null) {
                label = "";
            }
            add(label);
            if (doptionelement.getDefaultSelected()) {
                // With several default-selected options, the last one stays chosen.
                select(getItemCount() - 1);
                anySelected = true;
            }
            i++;
        }

        if (!anySelected) {
            // The element picks its first option; the widget is left as it is and already shows
            // its first added item.
            element.selectFirstOption();
        }
        updateFromElement();
        addItemListener(this);
        delement.addEventListener("focus", this, false);
        delement.addEventListener("blur", this, false);
        delement.addEventListener("attrModified", this, false);
        delement.addEventListener("viewChange", this, false);
    }

    /**
     * Cached preferred size, 0 until addNotify or a label change.
     */
    private int width;
    private int height;
    private ObjectBox box;
    private DSelectElement element;
}
