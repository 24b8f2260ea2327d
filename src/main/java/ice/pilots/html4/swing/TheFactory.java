package ice.pilots.html4.swing;

import ice.pilots.html4.CSSLayout;
import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.DElement;
import ice.pilots.html4.ObjectPainter;
import ice.pilots.html4.ThePilot;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

/**
 * Builds the Swing document view and its form controls. Every control goes on the view's layout
 * panel and sends its input to the document through one DomEventAdapter.
 */
public class TheFactory implements ComponentFactory {

	public String getMedia() {
		return "screen";
	}

	public ObjectPainter createEmbeddedObject(DElement element, ThePilot pilot, String id) {
		// Needs createDocView to have run first, since view is dereferenced here.
		return new EmbeddedViewport(element, pilot, id, view.contentPanel);
	}

	/**
	 * Returns null before createDocView has run, and for tags or input types not matched below,
	 * such as hidden inputs.
	 */
	public ObjectPainter createFormControl(DElement element) {
		if (view == null) {
			return null;
		}

		JComponent component = null;
		String tagName = element.getLocalName();
		if (tagName.equalsIgnoreCase("input")) {
			String type = element.getAttribute("type");
			// A null type gives a text field, as does "text" in any case.
			if (type == null || type.equalsIgnoreCase("text")) {
				component = new TextFieldWidget(element);
			} else if (type.equalsIgnoreCase("password")) {
				component = new PasswordFieldWidget(element);
			} else if (type.equalsIgnoreCase("button") || type.equalsIgnoreCase("submit")
					|| type.equalsIgnoreCase("reset")) {
				// Lowercased, so the button sees "submit" or "reset" whatever the case in the
				// page.
				component = new InputButton(element, type.toLowerCase());
			} else if (type.equalsIgnoreCase("checkbox")) {
				component = new CheckBoxWidget(element);
			} else if (type.equalsIgnoreCase("radio")) {
				component = createRadioButton(element);
			}
		} else if (tagName.equalsIgnoreCase("textarea")) {
			component = new TextAreaWidget(element, adapter);
		} else if (tagName.equalsIgnoreCase("select")) {
			int size = element.getAttributeAsInt("size");
			// Size 1 or less gives a drop-down, a larger size a list showing that many rows.
			if (size <= 1) {
				component = new SelectComboWidget(element);
			} else {
				component = new SelectListWidget(element, size);
			}
		}

		if (component != null) {
			// Unmatched elements add nothing to the panel and leave the adapter untouched.
			view.contentPanel.add(component);
			adapter.listenTo(component);
		}
		// Every widget built above must implement ObjectPainter, or this cast throws.
		return (ObjectPainter) component;
	}

	/**
	 * Radios of one name on a page share a button group and a partner button that is never shown;
	 * selecting the partner clears the group. Unnamed radios get neither. A new page starts new
	 * groups.
	 */
	private JComponent createRadioButton(DElement element) {
		Object root = element.getOwnerDocument().getDocumentElement();
		// Groups are keyed by name alone, so they must be reset once the document element changes.
		if (root != groupsRoot) {
			groups.clear();
			partners.clear();
			groupsRoot = root;
		}
		String name = element.getAttribute("name");
		ButtonGroup group = null;
		JRadioButton partner = null;
		// The null check also keeps a null key out of the Hashtable, which would throw.
		if (name != null) {
			group = (ButtonGroup) groups.get(name);
			partner = (JRadioButton) partners.get(name);
			if (group == null) {
				group = new ButtonGroup();
				// The partner is never added to a panel, only to the group.
				partner = new JRadioButton();
				group.add(partner);
				groups.put(name, group);
				partners.put(name, partner);
			}
		}
		RadioButtonWidget radio = new RadioButtonWidget(element, partner);
		if (group != null) {
			group.add(radio);
		}
		return radio;
	}

	public Component createDocView(ThePilot pilot, CSSLayout layout, int scrollMode) {
		view = new DocumentPanel(pilot, layout, scrollMode);
		adapter = new DomEventAdapter(view);
		// Mouse input comes only from the layout panel; the outer view gets keys and focus.
		adapter.listenTo(view.contentPanel);
		// A press focuses the document panel itself, so its keys go to the document too.
		view.addKeyListener(adapter);
		// Tab then reaches the key listener instead of moving focus.
		view.setFocusTraversalKeysEnabled(false);
		view.addFocusListener(adapter);
		return view;
	}

	public TheFactory() {
	}

	private DocumentPanel view;
	private DomEventAdapter adapter;
	private Hashtable groups = new Hashtable();
	private Hashtable partners = new Hashtable();
	private Object groupsRoot;
}
