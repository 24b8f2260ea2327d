/*
 * Checks that HTML forms shown with the "swing" toolkit keep their widgets and the DOM in step,
 * and that a form submits what was typed. Each test writes pages to a temporary folder and opens
 * them in a StormBase viewport inside a visible Frame. It then polls until the expected widgets
 * are showing in the DocumentPanel's content panel. Widget changes and mouse events run on the AWT
 * event thread, and the second test reads the submission from a local HttpServer.
 */
package ice.pilots.html4.swing;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import ice.pilots.html4.DNode;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import javax.swing.JList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class SwingFormTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private HttpServer server;
  private Frame frame;
  private StormBase base;
  private Viewport main;
  /**
   * Written by the HttpServer's handler thread and read by the polling test thread, so it is
   * volatile to make the write visible.
   */
  private volatile String query;

  /**
   * Each field stays null when a test never reached the step that creates it, so each dispose or
   * stop is guarded.
   */
  @After public void tearDown() {
    if (base != null) base.dispose();
    if (frame != null) frame.dispose();
    if (server != null) server.stop(0);
  }

  /**
   * Polls up to 200 times, 50 ms apart, so for about ten seconds. It then asserts once more, so a
   * late success still passes and a timeout fails with the given message.
   */
  private static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
    for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(what, cond.getAsBoolean());
  }

  /**
   * Returns null until the viewport's pilot component is a DocumentPanel, which it may not be
   * while the page is loading. Only the content panel's direct children are searched.
   */
  private Component find(Class type) {
    if (!(main.getPilotComponent() instanceof DocumentPanel)) return null;
    Component[] all = ((DocumentPanel) main.getPilotComponent()).contentPanel.getComponents();
    for (int i = 0; i < all.length; i++) {
      // isShowing skips widgets that are added but not displayed, so callers get a widget they can
      // act on.
      if (type.isInstance(all[i]) && all[i].isShowing()) return all[i];
    }
    return null;
  }

  /** Press, release and click at x, y of c, as the mouse gives them. */
  private static void click(Component c, int x, int y) throws Exception {
    // invokeAndWait blocks until all three events have been dispatched on the event thread.
    EventQueue.invokeAndWait(() -> {
      int[] ids = { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED };
      for (int i = 0; i < ids.length; i++) {
        c.dispatchEvent(new MouseEvent(c, ids[i], System.currentTimeMillis(),
            InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
      }
    });
  }

  /** Shows the page in a new frame, in Swing widgets. */
  private void show(String url) {
    // The frame is made visible because find and the link wait need isShowing to be true.
    frame = new Frame();
    Panel panel = new Panel();
    frame.add(panel);
    frame.setSize(400, 300);
    frame.setVisible(true);
    base = new StormBase();
    base.setToolkitName("swing");
    // Loading is asynchronous and renderContent returns before the page is shown, so callers must
    // use waitFor.
    main = base.createViewport("main", panel);
    base.renderContent(url, null, "main");
  }

  /**
   * A list without multiple keeps one choice when another is added; a combo keeps its choice when
   * the chosen option's label changes.
   */
  @Test public void selectsKeepOneChoice() throws Exception {
    show(write("select.html", "<html><body><form><select id=l size=3><option>a<option selected>b"
        + "<option>c</select><select id=c><option>x<option id=y selected>y</select></form>"
        + "</body></html>"));
    // The combo is only used once its box is set, so the wait also covers that.
    waitFor("selects placed", () -> find(SelectListWidget.class) != null
        && find(SelectComboWidget.class) != null
        && ((SelectComboWidget) find(SelectComboWidget.class)).getBox() != null);
    // The JList is the view of the list widget's viewport.
    JList list = (JList) ((SelectListWidget) find(SelectListWidget.class)).getViewport().getView();
    SelectComboWidget combo = (SelectComboWidget) find(SelectComboWidget.class);
    Document doc = ((DocumentPanel) main.getPilotComponent()).pilot.getDocument();
    // Both changes run on the event thread, as Swing requires.
    EventQueue.invokeAndWait(() -> {
      // Index 1 (option b) is already chosen, so adding index 2 without multiple must leave only
      // index 2 selected.
      list.addSelectionInterval(2, 2);
      ((DOptionElement) doc.getElementById("y")).setLabel("why");
    });
    assertArrayEquals(new int[] {2}, list.getSelectedIndices());
    assertEquals(2, ((DSelectElement) doc.getElementById("l")).getSelectedIndex());
    // Relabelling the chosen option y to "why" must leave the combo on index 1.
    assertEquals(1, combo.getSelectedIndex());
    assertEquals(1, ((DSelectElement) doc.getElementById("c")).getSelectedIndex());
  }

  /**
   * A click on a link opens the form page; the form's action is then loaded with the typed text
   * and the pressed button's pair.
   */
  @Test public void linkOpensFormWhoseButtonSubmitsTypedText() throws Exception {
    // Port 0 lets the system pick a free port, which is read back to build the form's action.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/done", ex -> {
      query = ex.getRequestURI().getRawQuery();
      // A 204 status with length -1 sends no body, which is enough for the browser side.
      ex.sendResponseHeaders(204, -1);
      ex.close();
    });
    server.start();
    // The form page is never shown directly: it is reached through the relative href in one.html,
    // which sits in the same folder.
    write("form.html", "<html><body><form action=\"http://127.0.0.1:" + server.getAddress().getPort()
        + "/done\"><input type=text name=who><input type=submit name=go value=Send></form>"
        + "</body></html>");
    String one = write("one.html", "<html><body><p><a id=l href=\"form.html\">the form</a></body></html>");

    show(one);

    Rectangle r = new Rectangle();
    waitFor("link laid out", () -> {
      // findBoundingBox writes into r, so r is cleared on each poll to keep an earlier result from
      // passing the check.
      r.setBounds(0, 0, 0, 0);
      if (!(main.getPilotComponent() instanceof DocumentPanel)) return false;
      DocumentPanel view = (DocumentPanel) main.getPilotComponent();
      DNode link = (DNode) view.pilot.getDocument().getElementById("l");
      if (link != null) view.pilot.getView().findBoundingBox(link, r);
      return r.width > 0 && view.contentPanel.isShowing();
    });
    // The click lands on the middle of the link's box, in content panel coordinates.
    click(((DocumentPanel) main.getPilotComponent()).contentPanel, r.x + r.width / 2, r.y + r.height / 2);

    waitFor("widgets placed", () -> find(TextFieldWidget.class) != null
        && find(InputButton.class) != null && ((InputButton) find(InputButton.class)).getBox() != null);
    TextFieldWidget field = (TextFieldWidget) find(TextFieldWidget.class);
    InputButton button = (InputButton) find(InputButton.class);
    assertEquals("Send", button.getText());
    EventQueue.invokeAndWait(() -> field.setText("Ann Lee"));
    click(button, button.getWidth() / 2, button.getHeight() / 2);

    waitFor("form submitted", () -> query != null);
    // The space is encoded as '+', and the field's pair comes before the pressed button's pair.
    assertEquals("who=Ann+Lee&go=Send", query);
  }

  private String write(String name, String html) throws Exception {
    File f = tmp.newFile(name);
    FileWriter w = new FileWriter(f);
    w.write(html);
    w.close();
    // A file URL string is returned because renderContent and href resolution take a URL.
    return f.toURI().toURL().toExternalForm();
  }
}
