/*
 * Shows a textarea element as an AWT text area whose text, editable and enabled state follow the
 * element. Each user edit is copied to the element value at once. A change event is dispatched
 * only on permanent focus loss, when the text differs from a snapshot taken on focus gain. DOM
 * attrModified events refresh the widget from the element, and DOM focus and blur move AWT focus.
 * Placement and sizing work the same way as in the other controls.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DTextAreaElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class TextAreaControl
        extends TextArea
        implements LocatableComponent, EventListener, FocusListener, TextListener, ObjectPainter {

    public void syncLocation(int scrollX, int scrollY) {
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
        Container container = getParent();
        if (container != null) {
            container.remove(this);
        }
    }

    public void handleEvent(Event event) {
        if (event.getType().equals("attrModified")) {
            updateFromElement();
        } else if (event.getType().equals("focus")) {
            requestFocus();
        } else if (event.getType().equals("blur")) {
            getParent().requestFocus();
        }
    }

    /**
     * A temporary focus loss keeps the snapshot, so a round trip through another window still
     * compares with the text from the first focus gain. Clearing the snapshot lets the next gain
     * take a new one.
     */
    public void focusLost(FocusEvent focusevent) {
        if (focusevent.isTemporary()) {
            return;
        }

        if (!getText().equals(focusText)) {
            element.dispatchChange();
        }
        focusText = null;
    }

    public void focusGained(FocusEvent focusevent) {
        // A snapshot is taken only when none is held, so a gain after a temporary loss does not
        // overwrite it.
        if (focusText == null) {
            focusText = getText();
        }
    }

    public void textValueChanged(TextEvent textevent) {
        // Keeps the element value current on every keystroke; the change event waits for focus
        // loss.
        element.setValue(getText());
    }

    private void updateFromElement() {
        setEditable(!element.getReadOnly());

        setEnabled(!element.getDisabled());

        String string = element.getValue();
        // Text is rewritten only when the value differs, so a refresh with an unchanged value
        // leaves the widget text as it is.
        if (string != null && !string.equals(getText())) {
            setText(string);
        }
    }

    TextAreaControl(DElement delement) {
        width = 0;
        height = 0;
        element = (DTextAreaElement) delement;
        int rows = element.getAttributeAsInt("rows");
        int cols = element.getAttributeAsInt("cols");
        // Negative attribute values fall back to 2 rows and 20 columns, while zero is kept.
        if (rows < 0) {
            rows = 2;
        }
        if (cols < 0) {
            cols = 20;
        }
        setRows(rows);
        setColumns(cols);
        setText(element.getValue());

        updateFromElement();
        // Listeners are added after the initial text is set, so filling the widget does not write
        // back to the element.
        addTextListener(this);
        addFocusListener(this);
        element.addEventListener("focus", this, false);
        element.addEventListener("blur", this, false);
        element.addEventListener("attrModified", this, false);
    }

    private int width;
    private int height;
    private ObjectBox box;
    private String focusText;
    private DTextAreaElement element;
}
