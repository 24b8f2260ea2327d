package ice.pilots.html4.swing;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SwingFormTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private HttpServer server;
  private Frame frame;
  private StormBase base;
  private volatile String query;

  @After public void tearDown() {
    if (base != null) base.dispose();
    if (frame != null) frame.dispose();
    if (server != null) server.stop(0);
  }

  private static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
    for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(what, cond.getAsBoolean());
  }

  private static Component find(DocumentPanel view, Class type) {
    Component[] all = view.contentPanel.getComponents();
    for (int i = 0; i < all.length; i++) {
      if (type.isInstance(all[i]) && all[i].isShowing()) return all[i];
    }
    return null;
  }

  /** The form's action is loaded with the typed text and the pressed button's pair. */
  @Test public void submitsTypedTextThroughSwingWidgets() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/done", ex -> {
      query = ex.getRequestURI().getRawQuery();
      byte[] b = "<html><body>ok</body></html>".getBytes("UTF-8");
      ex.getResponseHeaders().add("Content-Type", "text/html");
      ex.sendResponseHeaders(200, b.length);
      ex.getResponseBody().write(b);
      ex.close();
    });
    server.start();
    File page = tmp.newFile("form.html");
    FileWriter w = new FileWriter(page);
    w.write("<html><body><form action=\"http://127.0.0.1:" + server.getAddress().getPort()
        + "/done\"><input type=text name=who><input type=submit name=go value=Send></form>"
        + "</body></html>");
    w.close();

    frame = new Frame();
    Panel panel = new Panel();
    frame.add(panel);
    frame.setSize(400, 300);
    frame.setVisible(true);
    base = new StormBase();
    base.setToolkitName("swing");
    Viewport main = base.createViewport("main", panel);
    base.renderContent(page.toURI().toURL().toExternalForm(), null, "main");

    waitFor("swing view", () -> main.getPilotComponent() instanceof DocumentPanel);
    DocumentPanel view = (DocumentPanel) main.getPilotComponent();
    waitFor("widgets placed", () -> find(view, TextFieldWidget.class) != null
        && find(view, InputButton.class) != null
        && ((InputButton) find(view, InputButton.class)).getBox() != null);
    TextFieldWidget field = (TextFieldWidget) find(view, TextFieldWidget.class);
    InputButton button = (InputButton) find(view, InputButton.class);
    assertEquals("Send", button.getText());

    EventQueue.invokeAndWait(() -> {
      field.setText("Ann Lee");
      int x = button.getWidth() / 2;
      int y = button.getHeight() / 2;
      int[] ids = { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED };
      for (int i = 0; i < ids.length; i++) {
        button.dispatchEvent(new MouseEvent(button, ids[i], System.currentTimeMillis(),
            InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
      }
    });

    waitFor("form submitted", () -> query != null);
    assertEquals("who=Ann+Lee&go=Send", query);
  }
}
