package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.PilotContext;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLFormElement;

/**
 * form element: keeps its controls in document order, collects their name/value pairs as
 * application/x-www-form-urlencoded data and submits it through the pilot context, by GET (data
 * appended to the action URL as the query) or by POST (data as the request body).
 */
public class DFormElement extends DElement implements HTMLFormElement, HTMLCollection {
    private final PilotContext context;
    /**
     * Controls are kept in registration order without duplicates. formData and reset both walk
     * them in this order.
     */
    private final Vector controls = new Vector();
    /** Form data being collected; only set while formData runs. */
    private StringBuffer data;
    private String charset;

    protected DFormElement(DDocument doc, int tagId, PilotContext context) {
        super(doc, tagId);
        this.context = context;
    }

    /** Registers an input, button, select or textarea of this form. */
    void addControl(DElement control) {
        // A second registration of the same control is ignored, so each control contributes its
        // pairs once.
        if (controls.indexOf(control) >= 0) {
            return;
        }
        controls.addElement(control);
        if (control instanceof DInputElement) {
            ((DInputElement) control).setForm(this);
        } else if (control instanceof DSelectElement) {
            ((DSelectElement) control).setForm(this);
        } else if (control instanceof DTextAreaElement) {
            ((DTextAreaElement) control).setForm(this);
        }
    }

    /** Appends one encoded pair; a null value counts as empty. */
    void addField(String name, String value) {
        // Outside formData there is no buffer, so the pair is dropped. A null name is dropped as
        // well.
        if (name == null || data == null) {
            return;
        }
        if (data.length() > 0) {
            data.append('&');
        }
        // For example, name "a b" with value "x&y" encodes to a+b=x%26y in UTF-8.
        data.append(encode(name)).append('=').append(encode(value == null ? "" : value));
    }

    void addFormValue(String name, String value) {
        addField(name, value);
    }

    private String encode(String s) {
        try {
            // formData only keeps charsets that Charset.isSupported accepts, so the UTF-8 fallback
            // is a guard.
            return URLEncoder.encode(s, charset);
        } catch (UnsupportedEncodingException e) {
            return URLEncoder.encode(s, java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /**
     * The urlencoded data of the successful controls, in document order. submitter is the button
     * that submits (its pair is the only button pair included), or null.
     */
    String formData(DElement submitter) {
        // The charset is chosen in order: accept-charset first, then the document default, then
        // UTF-8 when neither names a supported charset.
        charset = getAcceptCharset();
        if (charset == null || charset.trim().length() == 0) {
            charset = doc.getDefaultCharset();
        }
        if (charset == null || !java.nio.charset.Charset.isSupported(charset.trim())) {
            charset = "UTF-8";
        }
        charset = charset.trim();
        // The buffer exists only during this loop. Controls append to it through addField.
        data = new StringBuffer();
        for (int i = 0; i < controls.size(); i++) {
            Object c = controls.elementAt(i);
            if (c instanceof DInputElement) {
                ((DInputElement) c).appendToForm(this, submitter);
            } else if (c instanceof DSelectElement) {
                if (!((DSelectElement) c).getDisabled()) {
                    ((DSelectElement) c).contributeFormData(this);
                }
            } else if (c instanceof DTextAreaElement) {
                DTextAreaElement t = (DTextAreaElement) c;
                if (!t.getDisabled()) {
                    t.appendToForm(this);
                }
            }
        }
        String result = data.toString();
        // Clearing the buffer makes any addField call outside a submission a no-op.
        data = null;
        return result;
    }

    /** Submits as if by the enter key (no submitting button); see submit(boolean, DElement). */
    void submit(boolean dispatchEvent) {
        submit(dispatchEvent, null);
    }

    /**
     * With dispatchEvent a submit event goes to the form first and a cancelled default stops the
     * submission. GET renders the action URL with the data as its query; POST renders a loader
     * carrying the data. The target is the form's, else the document's default target.
     */
    void submit(boolean dispatchEvent, DElement submitter) {
        // The event is sent before action, method and target are read, so a handler can still
        // change them.
        if (dispatchEvent) {
            DOMEvent e = doc.createDOMEvent(DOMEvent.SUBMIT);
            e.target = this;
            doc.dispatchDOMEvent(e);
            if (e.cancelDefault) {
                return;
            }
        }
        // Without a pilot context nothing can be loaded, so the submission stops here, after the
        // event.
        if (context == null) {
            return;
        }
        String action = getAction();
        // A missing action is resolved as an empty string. A null URL stops the submission.
        URL url = doc.resolveURL(action == null ? "" : action);
        if (url == null) {
            return;
        }
        String query = formData(submitter);
        String target = getTarget();
        if (target == null) {
            target = doc.getDefaultTarget();
        }
        // getMethod trims and lower-cases the value, so " POST " also posts. Any other value
        // submits by GET.
        if ("post".equals(getMethod())) {
            ContentLoader loader = new ContentLoader(url, null);
            try {
                // The body is encoded in the same charset that formData used.
                loader.setPostData("application/x-www-form-urlencoded", query.getBytes(charset));
            } catch (UnsupportedEncodingException e) {
                return;
            }
            context.renderContent(loader, target, false);
        } else {
            String location = url.toExternalForm();
            int hash = location.indexOf('#');
            if (hash >= 0) {
                location = location.substring(0, hash);
            }
            int q = location.indexOf('?');
            if (q >= 0) {
                location = location.substring(0, q);
            }
            context.renderContent(location + '?' + query, null, target);
        }
    }

    ////////////////////////// HTMLFormElement ////////////////////////////

    public HTMLCollection getElements() {
        // The form itself serves as the collection, so it also reflects controls registered later.
        return this;
    }

    public int getLength() {
        return controls.size();
    }

    public Node item(int index) {
        return index >= 0 && index < controls.size() ? (Node) controls.elementAt(index) : null;
    }

    public Node namedItem(String name) {
        for (int i = 0; i < controls.size(); i++) {
            DElement c = (DElement) controls.elementAt(i);
            // A control matches by its name attribute or its id, and the first control in order
            // wins.
            if (name.equals(c.getAttr(63)) || name.equals(c.getId())) {
                return c;
            }
        }
        return null;
    }

    public Object getDynamicValue(String name, Object key) {
        Object value = super.getDynamicValue(name, key);
        // When the superclass gives no value, the control with that name or id is returned.
        return value == null ? namedItem(name) : value;
    }

    public void submit() {
        submit(false, null);
    }

    /** Restores every control's default state, after a reset event nobody cancelled. */
    public void reset() {
        // Unlike submit(), reset always sends its event, and a cancelled default stops it.
        DOMEvent e = doc.createDOMEvent(DOMEvent.RESET);
        e.target = this;
        doc.dispatchDOMEvent(e);
        if (e.cancelDefault) {
            return;
        }
        for (int i = 0; i < controls.size(); i++) {
            Object c = controls.elementAt(i);
            if (c instanceof DInputElement) {
                ((DInputElement) c).resetToDefault();
            } else if (c instanceof DSelectElement) {
                ((DSelectElement) c).resetSelection();
            } else if (c instanceof DTextAreaElement) {
                ((DTextAreaElement) c).resetToDefault();
            }
        }
    }

    public String getName() {
        return getAttr(63);
    }

    public void setName(String name) {
        setAttr(63, name);
    }

    public String getAcceptCharset() {
        return getAttr(2);
    }

    public void setAcceptCharset(String value) {
        setAttr(2, value);
    }

    public String getAction() {
        return getAttr(5);
    }

    public void setAction(String value) {
        setAttr(5, value);
    }

    public String getEnctype() {
        return getAttr(39);
    }

    public void setEnctype(String value) {
        setAttr(39, value);
    }

    /** "get" or "post" in lower case; "get" when absent. */
    public String getMethod() {
        String method = getAttr(61);
        return method == null ? "get" : method.trim().toLowerCase();
    }

    public void setMethod(String value) {
        setAttr(61, value);
    }

    public String getTarget() {
        return getAttr(108);
    }

    public void setTarget(String value) {
        setAttr(108, value);
    }
}
