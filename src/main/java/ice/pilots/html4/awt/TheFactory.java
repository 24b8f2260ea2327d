/*
 * Turns DOM elements into AWT controls placed in the document panel's container. createDocView
 * must run first: it stores the layout, document and DocumentPanel. Until then createFormControl
 * returns null, and createEmbeddedObject has no container to use. The container and each created
 * control are registered with one lazily created InputEventDispatcher. Radio groups live in two
 * name-keyed tables that are reset when a radio from a page with a different document element
 * arrives.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.CSSLayout;
import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DElement;
import ice.pilots.html4.ObjectPainter;
import ice.pilots.html4.ThePilot;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.TextField;
import java.util.Hashtable;

/**
 * Builds the AWT document view and its form controls. Radio groups are shared by name across the
 * controls of one page.
 */
public class TheFactory
        implements ComponentFactory {

    public String getMedia() {
        return "screen";
    }

    public ObjectPainter createEmbeddedObject(DElement element, ThePilot pilot, String id) {
        return new EmbeddedViewport(element, pilot, id, view.container);
    }


    /**
     * Picks a control from the tag name and, for input, from the type attribute. A missing type
     * counts as text; any other tag or type gives no control.
     */
    public ObjectPainter createFormControl(DElement element) {
        // a null view means no document view has been created yet
        if (view == null) {
            return null;
        }

        Component component = null;
        String tagName = element.getLocalName();
        if (tagName.equalsIgnoreCase("input")) {
            String inputType = element.getAttribute("type");
            if (inputType == null || inputType.equalsIgnoreCase("text")) {
                component = new TextFieldControl(element);
            } else if (inputType.equalsIgnoreCase("password")) {
                // A password field is a text field that echoes '*' for each character.
                component = new TextFieldControl(element);
                ((TextField) component).setEchoChar('*');
            } else if (inputType.equalsIgnoreCase("button")) {
                component = new InputButton(element, "button");
            } else if (inputType.equalsIgnoreCase("submit")) {
                component = new InputButton(element, "submit");
            } else if (inputType.equalsIgnoreCase("reset")) {
                component = new InputButton(element, "reset");
            } else if (inputType.equalsIgnoreCase("checkbox")) {
                component = new CheckboxControl(element, null);
            } else if (inputType.equalsIgnoreCase("radio")) {
                // The first radio with a given name creates its group and a master checkbox that
                // is never added to the container. Later radios with that name reuse both. Unnamed
                // radios get no group and a null master. A new page starts new groups.
                Object root = element.getOwnerDocument().getDocumentElement();
                // Document elements are compared by identity; a different root clears both tables
                // before any lookup.
                if (root != groupsRoot) {
                    checkboxGroups.clear();
                    checkboxes.clear();
                    groupsRoot = root;
                }
                CheckboxGroup group = null;
                Checkbox master = null;
                String name = element.getAttribute("name");
                if (name != null) {
                    master = (Checkbox) checkboxes.get(name);
                    group = (CheckboxGroup) checkboxGroups.get(name);
                    if (group == null) {
                        group = new CheckboxGroup();
                        master = new Checkbox();
                        master.setCheckboxGroup(group);

                        checkboxGroups.put(name, group);
                        checkboxes.put(name, master);
                    }
                }

                component = new CheckboxControl(element, master);
                if (group != null) {
                    ((Checkbox) component).setCheckboxGroup(group);
                }
            }
        } else if (tagName.equalsIgnoreCase("textarea")) {
            component = new TextAreaControl(element);
        } else if (tagName.equalsIgnoreCase("select")) {
            // A size of 1 or less gives a drop-down Choice; for example, size="4" gives a List
            // showing 4 rows.
            int size = element.getAttributeAsInt("size");

            if (size <= 1) {
                component = new ChoiceControl(element);
            } else {
                component = new ListControl(element, size);
            }
        }

        if (component != null && view != null) {
            // Adding the control to the container lets it get a peer, which runs its addNotify
            // sizing.
            view.container.add(component);
        }
        getDispatcher().listenTo(component);

        return (ObjectPainter) component;
    }

    /**
     * Must run before form controls are made; the container it builds becomes the parent of every
     * control.
     */
    public Component createDocView(ThePilot pilot, CSSLayout cssLayout, int scrollMode) {
        layout = cssLayout;
        document = (DDocument) pilot.getDocument();
        view = new DocumentPanel(pilot, cssLayout, scrollMode);
        getDispatcher().listenTo(view.container);

        return view;
    }

    InputEventDispatcher getDispatcher() {
        // Created on first use, then shared by the container and all controls.
        if (dispatcher == null) {
            dispatcher = new InputEventDispatcher(this);
        }
        return dispatcher;
    }

    public TheFactory() {
        checkboxGroups = new Hashtable();
        checkboxes = new Hashtable();
        dispatcher = null;
    }

    DDocument document;
    CSSLayout layout;
    DocumentPanel view;
    /**
     * Maps each radio name to its shared CheckboxGroup; checkboxes maps the same name to that
     * group's master checkbox.
     */
    private Hashtable checkboxGroups;
    private Hashtable checkboxes;
    /**
     * Document element that the two tables currently belong to.
     */
    private Object groupsRoot;
    private InputEventDispatcher dispatcher;
}
