package ice.pilots.html4;

import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLTextAreaElement;

public class DTextAreaElement extends DElement implements HTMLTextAreaElement
{
    private DFormElement form = null;
    private String defaultValue;

    public void dispatchChange()
    {
        DOMEvent e = doc.createDOMEvent(DOMEvent.CHANGE);
        e.target = this;
        doc.dispatchDOMEvent(e);
    }

    /**
     * Runs lazily from the getters and setValue while defaultValue is null. Only a Text first
     * child counts, and its data is trimmed, so "  hi\n" becomes "hi". With any other first child
     * defaultValue stays null, and every later getter repeats this check.
     */
    private void initFromText()
    {
        // default value and value come from the first child if it is a text node
        Node n = getFirstChild();
        if (n != null && (n instanceof Text))
        {
            Text t = (Text)n;
            String value = t.getData().trim();
            setDefaultValue(value);
            setValue(value);
        }
    }

    void resetToDefault()
    {
        setValue(getDefaultValue());
    }

    void appendToForm(DFormElement form)
    {
        form.addField(getName(), getValue());
    }

    public void select()
    {
    }

    public void focus()
    {
        TheView view = (TheView)doc.getDefaultView();
        if (view != null)
        {
            view.giveFocus(this);
        }
    }

    public void blur()
    {
        TheView view = (TheView)doc.getDefaultView();
        if (view != null)
        {
            view.giveFocus(null);
        }
    }

    public void setRows(int value)
    {
        setAttr(92, Integer.toString(value));
    }

    public int getRows()
    {
        // -1 if the attribute is absent or not numeric.
        return getAttributeAsInt("rows");
    }

    public void setCols(int value)
    {
        setAttr(28, Integer.toString(value));
    }

    public int getCols()
    {
        return getAttributeAsInt("cols");
    }

    public void setValue(String value)
    {
        // The text child gives the default first, so it cannot overwrite this value later.
        if (defaultValue == null)
        {
            initFromText();
        }
        setAttr(114, value);
    }

    public String getValue()
    {
        // Until a default exists, the text child is loaded first.
        if (defaultValue == null)
        {
            initFromText();
        }
        return getAttr(114);
    }

    public String getType()
    {
        return "textarea";
    }

    public void setTabIndex(int val)
    {
    }

    public int getTabIndex()
    {
        return -1;
    }

    public void setReadOnly(boolean flag)
    {
        setAttr(89, flag?"readonly":null);
    }

    public boolean getReadOnly()
    {
        // Any non-null attribute value means true. Only presence is tested.
        return getAttr(89) == null ? false : true;
    }

    public void setName(String name)
    {
        setAttr(63, name);
    }

    public String getName()
    {
        // Falls back to the id when no name is set, so appendToForm can still submit under the id.
        String s = getAttr(63);
        if (s == null) {
            s = getId();
        }
        return s;
    }

    public void setDisabled(boolean flag)
    {
        setAttr(38, flag?"disabled":null);
    }

    public boolean getDisabled()
    {
        return getAttr(38) == null ? false : true;
    }

    public void setAccessKey(String key)
    {
        setAttr(4, key);
    }

    public String getAccessKey()
    {
        return getAttr(4);
    }

    public HTMLFormElement getForm() {
        // A form set through setForm takes priority. Otherwise the nearest ancestor with name id
        // 32 is used, but only if it is a DFormElement; anything else gives null.
        if (form != null) {
            return form;
        }

        DNode node = parent;
        while (node != null && node.getNameId() != 32) {
            node = node.parent;
        }
        if (node != null && node instanceof DFormElement) {
            return (DFormElement)node;
        }
        return null;
    }

    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public String getDefaultValue()
    {
        if (defaultValue == null)
        {
            initFromText();
        }
        return defaultValue;
    }

    void setForm(DFormElement form)
    {
        this.form = form;
    }

    protected DTextAreaElement(DDocument doc, int nameID)
    {
        super(doc, nameID);
    }
}
