/*
 * Shows a text or password input element as a single-line AWT text field whose text, editable and
 * enabled state follow the element. Each user edit is copied to the element value at once. A
 * change event is dispatched only on permanent focus loss, when the text differs from the snapshot
 * taken on focus gain. DOM attrModified events refresh the widget from the element, and DOM focus
 * and blur move AWT focus. Placement and sizing work the same way as in the other controls.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class TextFieldControl
        extends TextField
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
     * The comparison runs only on permanent focus loss and dispatches change when the text differs
     * from the snapshot. The snapshot is then cleared, so the next focus gain takes a new one.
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

    TextFieldControl(DElement delement) {
        width = 0;
        height = 0;
        element = (DInputElement) delement;

        // Value, editable and enabled state are applied before the text listener is attached, so
        // this first setText does not write back to the element.
        updateFromElement();

        int size = element.getAttributeAsInt("size");
        // A size of zero or less gives 20 columns; for example, size="8" gives 8.
        if (size <= 0) {
            size = 20;
        }
        setColumns(size);

        // Every text field gets a white background and a 12-point monospaced font, whatever the
        // page styles.
        setBackground(Color.white);
        setFont(new Font("Monospaced", Font.PLAIN, 12));

        addTextListener(this);
        addFocusListener(this);

        element.addEventListener("attrModified", this, false);
        element.addEventListener("focus", this, false);
        element.addEventListener("blur", this, false);
    }

    private int width;
    private int height;
    private ObjectBox box;
    private String focusText;
    private DInputElement element;
}
