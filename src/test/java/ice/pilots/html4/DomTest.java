/*
 * Exercises the HTML DOM through parsed pages. It covers attribute access and attrModified events,
 * inline style edits, tree shape and live element lists, name lookup through document.all, form
 * submission and reset, and events cancelled by listeners or script handlers. parse wires a
 * proxied PilotContext to the rendered and scripter fields, so a case sets scripter before parsing
 * and reads rendered after submitting.
 */
package ice.pilots.html4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ice.storm.ContentLoader;
import ice.storm.PilotContext;
import ice.storm.Scripter;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

public class DomTest {
    /** renderContent calls seen by the pilot context: a String location or a ContentLoader. */
    private final List<Object[]> rendered = new ArrayList<>();
    /** The script engine the pilot context gives, null unless a test sets one. */
    private Scripter scripter;

    private DDocument parse(String html) throws Exception {
        PilotContext ctx = (PilotContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {PilotContext.class}, (proxy, m, args) -> {
                    // renderContent keeps its whole argument array, and the form cases read its
                    // first element as a location or loader. Then, like every call except
                    // getScripter, it answers FALSE for a boolean return type and null otherwise.
                    if (m.getName().equals("renderContent")) {
                        rendered.add(args);
                    } else if (m.getName().equals("getScripter")) {
                        return scripter;
                    }
                    return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        ThePilot pilot = new ThePilot() {
            {
                context = ctx;
            }
        };
        DDocument doc = DOM.getInstance().createDDocument(true);
        doc.attachPilot(pilot);
        doc.setBaseURL(new URL("http://127.0.0.1/dir/page.html"));
        HtmlParser parser = new HtmlParser();
        parser.setLexCallback(new DOMBuilder(doc, pilot));
        parser.setReader(new StringReader(html));
        parser.parse();
        return doc;
    }

    /**
     * Joins the node names of parent's direct children with single spaces. trim drops the trailing
     * space, and a parent with no children gives an empty string.
     */
    private static String names(Node parent) {
        StringBuilder sb = new StringBuilder();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            sb.append(n.getNodeName()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void attributesByNameAndIdAndModifiedEvents() throws Exception {
        // The markup writes ALIGN and Class in mixed case while the lookups below use lower case,
        // so attribute names match whatever case they were written in.
        DDocument doc = parse("<body><div ALIGN=\"left\" id=top Class=c size=\"12px\" style=\"color: red\">x</div>");
        DElement a = (DElement) doc.getElementById("top");
        assertEquals("left", a.getAttribute("align"));
        assertEquals("left", a.getAttr(6));
        assertEquals("c", a.getClassName());
        assertNull(a.getAttribute("title"));
        // "12px" reads as 12, while a missing attribute reads as -1.
        assertEquals(12, a.getAttributeAsInt("size"));
        assertEquals(-1, a.getAttributeAsInt("name"));
        assertEquals(5, a.getAttributes().getLength());

        final int[] events = new int[1];
        a.addEventListener("attrModified", new EventListener() {
            public void handleEvent(Event e) {
                assertSame(a, e.getTarget());
                events[0]++;
            }
        }, false);
        // Only reading the inline style must leave the document version unchanged.
        int version = doc.version;
        assertEquals(1, a.getStyle().getLength());
        assertEquals(version, doc.version);
        // Setting, removing and replacing an attribute each fire attrModified at a, three events
        // in all, and the version rises.
        a.setAttribute("title", "t");
        a.removeAttribute("class");
        a.setAttribute("style", "color: blue; margin-left: 2px");
        assertEquals("t", a.getTitle());
        assertNull(a.getAttribute("class"));
        assertEquals(2, a.getStyle().getLength());
        assertEquals(3, events[0]);
        assertTrue(doc.version > version);
    }

    /** Script sets the whole inline style, then clears one property with null. */
    @Test
    public void scriptReplacesAndClearsInlineStyle() throws Exception {
        DDocument doc = parse("<div id=d style=\"margin-left: 2px; color: red\">x</div>");
        DStyleDeclaration style = (DStyleDeclaration) ((DElement) doc.getElementById("d")).getStyle();
        style.setCssText("margin-left: 5px");
        assertEquals("5px", style.getPropertyValue("margin-left"));
        assertEquals(1, style.getLength());
        // A camel-case property name with a null value removes the hyphenated property.
        style.setDynamicValue("marginLeft", null, null);
        assertNull(style.getPropertyValue("margin-left"));
    }

    @Test
    public void treeGivesTitleUpperCaseNamesAndLiveElementLists() throws Exception {
        // Only title, ul and div are written, yet html holds HEAD and BODY. The third li stays in
        // its div, outside the ul.
        DDocument doc = parse("<title>Hi</title><ul><li>1<li>2</ul><div><li>3</div>");
        Element html = doc.getDocumentElement();
        assertEquals("HTML", html.getTagName());
        assertEquals("HEAD BODY", names(html));
        assertSame(doc, html.getParentNode());
        assertEquals("Hi", doc.getTitle());
        // Upper-case LI matches the lower-case tags. The list is live, so appending an li under ul
        // later raises its length to 4.
        NodeList items = doc.getElementsByTagName("LI");
        assertEquals(3, items.getLength());
        Element ul = (Element) doc.getElementsByTagName("ul").item(0);
        assertEquals(2, ul.getElementsByTagName("li").getLength());
        ul.appendChild(doc.createElement("li"));
        assertEquals(4, items.getLength());
        assertEquals(0, doc.getElementsByTagName("nosuchtag").getLength());
        assertEquals(doc.getAll().getLength(), doc.getElementsByTagName("*").getLength());

        // a name two elements shared names one element once the other is gone
        Element li = (Element) items.item(0);
        li.setAttribute("name", "n");
        ((Element) items.item(1)).setAttribute("name", "n");
        // With two elements named n, the lookup gives a NodeList; with one left, it gives that
        // element itself.
        assertEquals(2, ((NodeList) doc.getAll().getDynamicValue("n", null)).getLength());
        ul.removeChild(items.item(1));
        assertSame(li, doc.getAll().getDynamicValue("n", null));
    }

    /**
     * %s takes the method. Form elements in order: 0 q, 1 h, 2 c1, 3 c2, 4 and 5 the r radios, 6
     * s, 7 t, 8 go, and 9 the reset button where one is added.
     */
    private static final String FORM = "<form action=\"cgi\" method=%s>"
            + "<input name=q value=\"a b\"><input type=hidden name=h value=1>"
            + "<input type=checkbox name=c1 checked><input type=checkbox name=c2 value=x>"
            + "<input type=radio name=r value=1 checked><input type=radio name=r value=2>"
            + "<select name=s><option>one<option selected value=2>two</select>"
            + "<textarea name=t>text</textarea><input type=submit name=go value=Go></form>";

    @Test
    public void formSubmitsItsDataByGetAndItsResetButtonResetsIt() throws Exception {
        DDocument doc = parse(String.format(FORM, "get").replace("</form>", "<input type=reset></form>"));
        DFormElement form = (DFormElement) doc.getForms().item(0);
        assertEquals(10, form.getLength());
        ((DInputElement) form.item(5)).setChecked(true);
        form.submit(true);
        assertEquals(1, rendered.size());
        // The unchecked c2 is left out, the space in a b becomes +, and the selected option gives
        // its value 2. go is absent because submit(true) was called directly rather than through
        // the button.
        assertEquals("http://127.0.0.1/dir/cgi?q=a+b&h=1&c1=on&r=2&s=2&t=text", rendered.get(0)[0]);
        assertTrue(!((DInputElement) form.item(4)).getChecked());

        // a click from the view on the reset button resets the form
        doc.createDOMEventAndProcess(DOMEvent.CLICK, (DNode) form.item(9));
        assertTrue(((DInputElement) form.item(4)).getChecked());
        // formData(null) names no submit button, so go is left out here too.
        assertEquals("q=a+b&h=1&c1=on&r=1&s=2&t=text", form.formData(null));
    }

    /** A textarea value set by script before anything read the textarea is the one submitted. */
    @Test
    public void textareaValueSetFirstIsSubmitted() throws Exception {
        DDocument doc = parse(String.format(FORM, "get"));
        DFormElement form = (DFormElement) doc.getForms().item(0);
        DTextAreaElement t = (DTextAreaElement) form.item(7);
        // The value set before anything read the textarea replaces its initial text in the data.
        t.setValue("new");
        assertEquals("q=a+b&h=1&c1=on&r=1&s=2&t=new", form.formData(null));
        assertEquals(-1, t.getRows());
    }

    @Test
    public void submitButtonPostsTheDataAsBody() throws Exception {
        DDocument doc = parse(String.format(FORM, "POST"));
        DFormElement form = (DFormElement) doc.getForms().item(0);
        ((DInputElement) form.item(8)).click();
        assertEquals(1, rendered.size());
        ContentLoader loader = (ContentLoader) rendered.get(0)[0];
        assertEquals("http://127.0.0.1/dir/cgi", loader.getLocation());
        assertEquals("q=a+b&h=1&c1=on&r=1&s=2&t=text&go=Go", new String(loader.getPostData(), "UTF-8"));
    }

    /** A script handler that cancels the event it is given cancels the event dispatched. */
    @Test
    public void scriptHandlerCancelsItsEvent() throws Exception {
        // The scripter cancels the event found first in the array passed as evalAsFunction's
        // fourth argument, so running the onload handler cancels the load event and dispatchEvent
        // returns false.
        scripter = (Scripter) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {Scripter.class}, (proxy, m, args) -> {
                    if (m.getName().equals("evalAsFunction")) {
                        ((Event) ((Object[]) args[3])[0]).preventDefault();
                    }
                    return null;
                });
        DDocument doc = parse("<body onload=\"event.preventDefault()\">x</body>");
        assertFalse(((DNode) doc.getBody()).dispatchEvent(doc.createDOMEvent(DOMEvent.LOAD)));
    }

    @Test
    public void cancelledSubmitEventStopsSubmission() throws Exception {
        DDocument doc = parse(String.format(FORM, "get"));
        DFormElement form = (DFormElement) doc.getForms().item(0);
        // The listener cancels submit, so form.submit(true) never calls renderContent.
        form.addEventListener("submit", new EventListener() {
            public void handleEvent(Event e) {
                e.preventDefault();
            }
        }, false);
        form.submit(true);
        assertTrue(rendered.isEmpty());
    }
}
