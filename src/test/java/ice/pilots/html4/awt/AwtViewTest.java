/*
 * End-to-end tests of the AWT view that show pages in a real frame through a StormBase viewport.
 * Each test polls until the page is laid out or its controls are placed, then drives the page with
 * synthetic mouse and key events run on the AWT event thread. Pages are written as files in a
 * temporary folder, so relative links such as two.html resolve next to them. Results are read from
 * the viewport's location, from focus state, or from the query string that a local HttpServer
 * records when a link or form asks for a URL.
 */
package ice.pilots.html4.awt;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import ice.pilots.html4.DNode;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.ObjectPainter;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AwtViewTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private Frame frame;
  private StormBase base;
  private Viewport main;
  private HttpServer server;
  /**
   * Written by the HttpServer's handler thread and polled by the test thread, hence volatile. It
   * stays null until the first request arrives.
   */
  private volatile String query;

  /**
   * Each test gets a new visible 400 by 300 frame and a new StormBase with one viewport named
   * "main" on the frame's panel. Every renderContent call targets that name.
   */
  @Before public void setUp() {
    frame = new Frame();
    Panel panel = new Panel();
    frame.add(panel);
    frame.setSize(400, 300);
    frame.setVisible(true);
    base = new StormBase();
    main = base.createViewport("main", panel);
  }

  @After public void tearDown() throws Exception {
    // on the event thread, as a window closes, so a page still coming in is not set meanwhile
    EventQueue.invokeAndWait(base::dispose);
    // The server is stopped with no delay, and only when a test started one through serve().
    frame.dispose();
    if (server != null) server.stop(0);
  }

  /**
   * Polls up to 200 times at 50 ms, about ten seconds, then checks once more so a timeout fails
   * with the given message.
   */
  private static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
    for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(what, cond.getAsBoolean());
  }

  /**
   * Writes the html to a file of that name in the temporary folder and returns its file URL in
   * external form. That string is what the tests compare with main.getLocation().
   */
  private String load(String name, String html) throws Exception {
    File f = new File(tmp.getRoot(), name);
    FileWriter w = new FileWriter(f);
    w.write(html);
    w.close();
    return f.toURI().toURL().toExternalForm();
  }

  private DocumentPanel view() throws InterruptedException {
    // The viewport's component becomes a DocumentPanel only some time after renderContent, so this
    // waits for it before casting.
    waitFor("awt view", () -> main.getPilotComponent() instanceof DocumentPanel);
    return (DocumentPanel) main.getPilotComponent();
  }

  /** A press and release at the same point of c, as the mouse gives them. */
  private static void click(Component c, int x, int y) throws Exception {
    // Both events are dispatched in one event-thread task so they arrive back to back. The press
    // carries BUTTON1_DOWN_MASK and the release carries no modifiers.
    EventQueue.invokeAndWait(() -> {
      c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
          InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
      c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(),
          0, x, y, 1, false, MouseEvent.BUTTON1));
    });
  }

  @Test public void clickOnLinkOpensItsPage() throws Exception {
    String two = load("two.html", "<html><body>two</body></html>");
    base.renderContent(load("one.html", "<html><body><p><a id=l href=\"two.html\">next page</a>"
        + "</body></html>"), null, "main");
    DocumentPanel view = view();
    Rectangle r = new Rectangle();
    // r is reset on each poll so bounds from an earlier look do not count. The wait ends once the
    // link has a non-empty box and the panel is on screen.
    waitFor("link laid out", () -> {
      DNode link = (DNode) view.pilot.getDocument().getElementById("l");
      r.setBounds(0, 0, 0, 0);
      if (link != null) view.pilot.getView().findBoundingBox(link, r);
      return r.width > 0 && view.panel.isShowing();
    });

    // Clicks the middle of the link's bounding box; for a box at (10, 20) of 60 by 14, that is
    // (40, 27).
    click(view.panel, r.x + r.width / 2, r.y + r.height / 2);
    waitFor("two.html shown", () -> two.equals(main.getLocation()));
  }

  /** The page taken out and put back at once keeps one layout thread. */
  @Test public void pagePutBackKeepsOneLayoutThread() throws Exception {
    base.renderContent(load("one.html", "<html><body>one</body></html>"), null, "main");
    DocumentPanel view = view();
    waitFor("page shown", () -> view.panel.isShowing());
    // Removing and re-adding the panel in one event-thread task takes the page out and puts it
    // straight back.
    EventQueue.invokeAndWait(() -> {
      view.remove(view.panel);
      view.add(view.panel);
    });
    // Counts live threads named "html4-awt" across the whole JVM, and exactly one must remain.
    waitFor("one layout thread", () -> Thread.getAllStackTraces().keySet().stream()
        .filter(t -> t.getName().equals("html4-awt")).count() == 1);
  }

  /** The bounds of the element with the given id, once it is laid out and shown, and stays put. */
  private static Rectangle laidOut(DocumentPanel view, String id) throws Exception {
    Rectangle r = new Rectangle();
    Rectangle before = new Rectangle();
    // before holds the previous poll's bounds, so the wait ends only when two polls in a row give
    // the same non-empty box while the panel is showing.
    waitFor(id + " laid out", () -> {
      before.setBounds(r);
      DNode node = (DNode) view.pilot.getDocument().getElementById(id);
      if (node != null) view.pilot.getView().findBoundingBox(node, r);
      return r.width > 0 && r.equals(before) && view.panel.isShowing();
    });
    return r;
  }

  @Test public void clickInImageMapAreaOpensItsPage() throws Exception {
    String two = load("two.html", "<html><body>two</body></html>");
    base.renderContent(load("map.html", "<html><body><img id=i src=none.png usemap=#m width=60 "
        + "height=40 border=0><map name=m><area coords=\"0,0,30,40\" href=\"two.html\"></map>"
        + "</body></html>"), null, "main");
    DocumentPanel view = view();
    Rectangle r = laidOut(view, "i");

    String[] status = new String[1];
    base.addPropertyChangeListener(e -> {
      if (e.getPropertyName().equals("statusLine")) status[0] = (String) e.getNewValue();
    });
    // Moves the mouse to x offsets 4, 5 and 6 inside the area's 0..30 by 0..40 rectangle. The last
    // statusLine value seen must be the area's link as a full URL.
    for (int x = 4; x < 7; x++) {
      int at = r.x + x;
      EventQueue.invokeAndWait(() -> view.panel.dispatchEvent(new MouseEvent(view.panel,
          MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, at, r.y + 5, 0, false)));
    }
    assertEquals("status line over the area", two, status[0]);
    click(view.panel, r.x + 5, r.y + 5);
    waitFor("two.html shown", () -> two.equals(main.getLocation()));
  }

  /** Starts a server that keeps the query of each request; returns its URL. */
  private String serve() throws Exception {
    // Port 0 lets the system choose a free port. The handler records the raw query and answers 204
    // with length -1, which sends no body.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      query = ex.getRequestURI().getRawQuery();
      ex.sendResponseHeaders(204, -1);
      ex.close();
    });
    server.start();
    // The context "/" catches the /done path, so any link or form action built from this URL is
    // recorded.
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/done";
  }

  /** A click on a server-side map image asks for its link with the point as ?x,y. */
  @Test public void clickInServerSideMapSendsXThenY() throws Exception {
    base.renderContent(load("ismap.html", "<html><body><a href=\"" + serve() + "\"><img id=i "
        + "src=none.png ismap width=60 height=40 border=0></a></body></html>"), null, "main");
    DocumentPanel view = view();
    Rectangle r = laidOut(view, "i");
    // The click is 9 and 12 pixels into the image, and the request must carry exactly those
    // offsets, x first.
    click(view.panel, r.x + 9, r.y + 12);
    waitFor("map link asked for", () -> query != null);
    assertEquals("9,12", query);
  }

  /** Enter, straight to the field's listeners: a posted key event would go to the display's focus owner. */
  private static void enter(Component field) throws Exception {
    // Calls each key listener's keyPressed directly on the event thread instead of posting the
    // event.
    EventQueue.invokeAndWait(() -> {
      KeyEvent enter = new KeyEvent(field, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
          KeyEvent.VK_ENTER, '\n');
      KeyListener[] ls = field.getKeyListeners();
      for (int i = 0; i < ls.length; i++) ls[i].keyPressed(enter);
    });
  }

  /** Enter in a text field, after a press has focused it, submits the form with its fields. */
  @Test public void enterInTextFieldSubmitsTheForm() throws Exception {
    String action = serve();
    base.renderContent(load("form.html", "<html><body><form action=\"" + action + "\">"
        + "<input type=text name=q><input type=checkbox name=c value=y checked>"
        + "<input type=checkbox name=d value=n>"
        + "<input type=submit name=s value=Go></form></body></html>"), null, "main");
    DocumentPanel view = view();
    TextFieldControl[] field = new TextFieldControl[1];
    waitFor("text field placed", () -> {
      Component[] all = view.panel.getComponents();
      for (int i = 0; i < all.length; i++) {
        if (all[i] instanceof TextFieldControl && all[i].isVisible()
            && ((TextFieldControl) all[i]).getBox() != null) field[0] = (TextFieldControl) all[i];
      }
      return field[0] != null;
    });

    // The text is set first; the click then gives the field focus, which must hold before Enter is
    // sent.
    EventQueue.invokeAndWait(() -> field[0].setText("a b"));
    click(field[0], 3, 3);
    waitFor("field has the keyboard", () -> field[0].isFocusOwner());
    enter(field[0]);
    waitFor("form submitted", () -> query != null);
    // The space is encoded as '+', the unchecked box d is left out, and the submit button's s=Go
    // is not sent because Enter rather than the button submitted the form.
    assertEquals("q=a+b&c=y", query);
  }

  /** An input with no type is a text input: Enter in it submits the form. */
  @Test public void enterInUntypedFieldSubmitsTheForm() throws Exception {
    base.renderContent(load("form.html", "<html><body><form action=\"" + serve() + "\">"
        + "<input name=q value=ab></form></body></html>"), null, "main");
    Component field = placed(view(), TextFieldControl.class, 1)[0];
    click(field, 3, 3);
    waitFor("field has the keyboard", () -> field.isFocusOwner());
    enter(field);
    waitFor("form submitted", () -> query != null);
    assertEquals("q=ab", query);
  }

  /** Tab goes to the page's focus manager: first the link, then the text field. */
  @Test public void tabMovesFocusThroughLinksAndControls() throws Exception {
    base.renderContent(load("tab.html", "<html><body><p><a id=l href=\"x.html\">link</a> "
        + "<input type=text name=q></body></html>"), null, "main");
    DocumentPanel view = view();
    TextFieldControl[] field = new TextFieldControl[1];
    waitFor("text field placed", () -> {
      Component[] all = view.panel.getComponents();
      for (int i = 0; i < all.length; i++) {
        if (all[i] instanceof TextFieldControl && ((TextFieldControl) all[i]).getBox() != null) {
          field[0] = (TextFieldControl) all[i];
        }
      }
      return field[0] != null && field[0].isShowing() && view.panel.isShowing();
    });
    // A click on an empty point of the page gives the panel keyboard focus before Tab is sent.
    click(view.panel, 300, 200);
    waitFor("page has the keyboard", () -> view.panel.isFocusOwner());
    Runnable tab = () -> view.panel.dispatchEvent(new KeyEvent(view.panel, KeyEvent.KEY_PRESSED,
        System.currentTimeMillis(), 0, KeyEvent.VK_TAB, '\t'));
    // The first Tab is checked right after the task ends: the page's focus manager must hold the
    // link. The second Tab must move AWT focus into the text field.
    EventQueue.invokeAndWait(tab);
    assertSame(view.pilot.getDocument().getElementById("l"),
               view.cssLayout.getFocusManager().getFocusedElement());
    EventQueue.invokeAndWait(tab);
    waitFor("field has the keyboard", () -> field[0].isFocusOwner());
  }

  /** The controls of a type placed on the page, in page order, once there are n of them. */
  private Component[] placed(DocumentPanel view, Class<?> type, int n) throws Exception {
    java.util.List<Component> found = new java.util.ArrayList<>();
    waitFor(n + " placed", () -> {
      // found is cleared on each poll, so the count reflects a single scan of the panel's
      // components.
      found.clear();
      for (Component c : view.panel.getComponents()) {
        if (type.isInstance(c) && ((ObjectPainter) c).getBox() != null && c.isShowing()) {
          found.add(c);
        }
      }
      return found.size() == n;
    });
    return found.toArray(new Component[n]);
  }

  /** A choice and a list keep showing the chosen option when script changes its label. */
  @Test public void selectsKeepTheirChoiceWhenItsLabelChanges() throws Exception {
    base.renderContent(load("choice.html", "<html><body><form><select><option>x"
        + "<option id=y selected>y</select><select size=3><option>a<option id=b selected>b"
        + "</select></form></body></html>"), null, "main");
    DocumentPanel view = view();
    ChoiceControl choice = (ChoiceControl) placed(view, ChoiceControl.class, 1)[0];
    ListControl list = (ListControl) placed(view, ListControl.class, 1)[0];
    // The labels change on the event thread, and both controls are read after that task has
    // finished.
    EventQueue.invokeAndWait(() -> {
      ((DOptionElement) view.pilot.getDocument().getElementById("y")).setLabel("why");
      ((DOptionElement) view.pilot.getDocument().getElementById("b")).setLabel("bee");
    });
    assertEquals("why", choice.getSelectedItem());
    assertEquals("bee", list.getSelectedItem());
  }

  private static void choose(CheckboxControl radio) throws Exception {
    EventQueue.invokeAndWait(() -> {
      // Checkbox.setState fires no item event, so itemStateChanged is called directly, with a null
      // event.
      radio.setState(true);
      radio.itemStateChanged(null);
    });
  }

  /** A page shown again starts new radio groups: its CHECKED radio shows checked. */
  @Test public void radioCheckedAgainWhenPageShownAgain() throws Exception {
    String action = serve();
    String form = load("form.html", "<html><body><form action=\"" + action + "\">"
        + "<input type=radio name=size value=small><input type=radio name=size value=large checked>"
        + "<input type=submit value=Order></form></body></html>");
    base.renderContent(form, null, "main");
    // The first radio, small, is chosen before leaving the page, so the later check shows that
    // showing the page again restores the CHECKED one.
    choose((CheckboxControl) placed(view(), CheckboxControl.class, 2)[0]);
    base.renderContent(load("other.html", "<html><body>other</body></html>"), null, "main");
    // String.valueOf keeps the poll from failing while the location is still null.
    waitFor("other shown", () -> String.valueOf(main.getLocation()).endsWith("other.html"));
    base.renderContent(form, null, "main");
    DocumentPanel view = view();
    Component[] radio = placed(view, CheckboxControl.class, 2);
    assertTrue("large shown checked", ((CheckboxControl) radio[1]).getState());
    assertFalse(((CheckboxControl) radio[0]).getState());

    choose((CheckboxControl) radio[0]);
    assertFalse("one name, one choice", ((CheckboxControl) radio[1]).getState());
    // The submit button has no name, so only the radio's pair is sent; choosing small must have
    // unchecked large.
    click(placed(view, InputButton.class, 1)[0], 3, 3);
    waitFor("form submitted", () -> query != null);
    assertEquals("size=small", query);
  }
}
