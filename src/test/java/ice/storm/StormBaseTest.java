/*
 * Integration tests of StormBase loading documents into a "main" Viewport over a Panel. setUp
 * writes a text file and a 7 by 5 GIF, and it records every PropertyChangeEvent the base fires.
 * Loads are asynchronous, so each test polls with waitFor on the pilot's type, the shown text or
 * the recorded events. The tests cover history, fragment navigation, zoom, failed loads, applets,
 * framesets, grid layout and disposal. tearDown disposes the base before the frame.
 */
package ice.storm;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.Panel;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StormBaseTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private Frame frame;
  private Panel panel;
  private StormBase base;
  private Viewport main;
  /**
   * Vector's methods are synchronized, so events added from whatever thread fires them can be read
   * by the polling test thread.
   */
  private final Vector events = new Vector(); // PropertyChangeEvent
  private String txt, gif;

  @Before public void setUp() throws Exception {
    File t = tmp.newFile("a.txt");
    FileWriter w = new FileWriter(t);
    w.write("hello storm\n");
    w.close();
    txt = t.toURI().toURL().toExternalForm();
    File g = tmp.newFile("b.gif");
    // The image is blank; only its 7 by 5 size matters, and showsGif checks for it.
    ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "gif", g);
    gif = g.toURI().toURL().toExternalForm();

    frame = new Frame();
    panel = new Panel();
    frame.add(panel);
    frame.setSize(300, 200);
    base = new StormBase();
    base.addPropertyChangeListener(e -> events.addElement(e));
    main = base.createViewport("main", panel);
  }

  @After public void tearDown() {
    base.dispose();
    frame.dispose();
  }

  /**
   * Polls for about ten seconds, 200 times 50 ms, and then asserts once more with the message.
   */
  private static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
    for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
      Thread.sleep(50);
    }
    assertTrue(what, cond.getAsBoolean());
  }

  private String shownText() {
    return shownText(main);
  }

  private String shownText(Viewport v) {
    // null while the event thread is between setting the pilot and adding its component
    java.awt.Component c = v == null ? null : v.getPilotComponent();
    // Any component other than a TextArea, or none, yields null, so polls simply retry.
    return c instanceof java.awt.TextArea ? ((java.awt.TextArea) c).getText() : null;
  }

  private boolean showsGif() {
    return showsGif(main);
  }

  /** Shown once parsed, so after the load is in the history. */
  private boolean showsGif(Viewport v) {
    Pilot p = v == null ? null : v.getPilot();
    // Checking the size as well as the pilot type waits for the image to be decoded, not just for
    // the pilot to be set.
    return p instanceof ice.pilots.image.ThePilot
        && ((LPilot) p).getWidth() == 7 && ((LPilot) p).getHeight() == 5;
  }

  private boolean hasEvent(String name, Object value) {
    for (int i = 0; i < events.size(); i++) {
      PropertyChangeEvent e = (PropertyChangeEvent) events.elementAt(i);
      // A null value matches the property with any new value.
      if (e.getPropertyName().equals(name) && (value == null || value.equals(e.getNewValue()))) {
        return true;
      }
    }
    return false;
  }

  @Test public void rendersTextImageAndBlankAndMovesThroughHistory() throws Exception {
    base.renderContent(txt, null, "main");
    waitFor("text shown", () -> main.getPilot() instanceof ice.pilots.text.ThePilot
            && "hello storm\n".equals(shownText()));
    assertSame(main.getPilotComponent(), panel.getComponent(0));
    assertTrue(hasEvent("location", txt));

    base.renderContent(gif, null, main.getId());
    waitFor("gif shown", this::showsGif);
    // The image pilot's component replaces the text one, so the panel still holds one child.
    assertEquals(1, panel.getComponentCount());

    base.renderContent("about:blank", null, "main");
    waitFor("about:blank shown", () -> hasEvent("location", "about:blank")
            && main.getPilot() instanceof ice.pilots.html4.ThePilot);

    // The history holds text, gif and blank, and the viewport sits at the newest entry.
    assertTrue(base.canGoBack("main"));
    assertFalse(base.canGoForward("main"));
    base.goBack("main");
    waitFor("back to gif", this::showsGif);
    base.goBack("main");
    waitFor("back to text", () -> main.getPilot() instanceof ice.pilots.text.ThePilot
            && "hello storm\n".equals(shownText()));
    assertFalse(base.canGoBack("main"));
    assertTrue(base.canGoForward("main"));
    base.goForward("main");
    waitFor("forward to gif", this::showsGif);
    // From gif, going forward can still reach about:blank.
    assertTrue(base.canGoForward("main"));

    base.dispose();
    // dispose removes the pilot's component and unregisters the named viewport.
    assertEquals(0, panel.getComponentCount());
    assertNull(base.findViewportByName("main"));
  }

  @Test public void refInShownPageKeepsPilotAndAddsHistory() throws Exception {
    base.renderContent(txt, null, "main");
    waitFor("text shown", () -> "hello storm\n".equals(main.getPilot() == null ? null : shownText()));
    Pilot pilot = main.getPilot();
    // A fragment on the shown document is expected to keep the same pilot and fire only a location
    // event. The plain URL goes onto the back history.
    base.renderContent(txt + "#part", null, "main");
    waitFor("ref location", () -> hasEvent("location", txt + "#part"));
    assertSame(pilot, main.getPilot());
    assertEquals(txt, base.getHistoryManager().getBackHistory(main.getId())[0]);

    // renderContentFully loads the page again
    base.renderContentFully(new ContentLoader(null, txt + "#part", null), "main");
    waitFor("reloaded", () -> hasEvent("title", txt + "#part"));
  }

  /** Zoom scales text and image pages from their own size, so 256 brings that size back. */
  @Test public void textAndImagePagesZoomFromTheirOwnSize() throws Exception {
    base.renderContent(txt, null, "main");
    waitFor("text shown", () -> shownText() != null);
    // 256 means unscaled, so the 12-point font becomes 24 at 512 and 36 at 768. 36 shows each zoom
    // starts from the original size: compounding the two steps would give 72.
    main.getPilot().setZoom(512);
    main.getPilot().setZoom(768);
    assertEquals(36, main.getPilotComponent().getFont().getSize());
    main.getPilot().setZoom(256);
    assertEquals(12, main.getPilotComponent().getFont().getSize());

    base.renderContent(gif, null, "main");
    waitFor("gif shown", this::showsGif);
    LPilot image = (LPilot) main.getPilot();
    image.setZoom(512);
    assertEquals(512, image.getZoom());
    // 7 pixels at zoom 512 (twice 256) gives 14.
    assertEquals(14, image.getWidth());
  }

  @Test public void failedLoadFiresHintAndKeepsPage() throws Exception {
    base.renderContent(txt, null, "main");
    waitFor("text shown", () -> main.getPilot() instanceof ice.pilots.text.ThePilot);
    Pilot pilot = main.getPilot();
    String missing = new File(tmp.getRoot(), "missing.txt").toURI().toURL().toExternalForm();
    base.renderContent(missing, null, "main");
    // The missing file must fire a hint with main as its source and an exception. The shown pilot
    // stays, and the failed load is not added to the history.
    waitFor("hint", () -> hasEvent("hint", null));
    PropertyChangeEvent e = lastHint();
    assertSame(main, e.getSource());
    assertNotNull(((Hint) e.getNewValue()).getException());
    assertSame(pilot, main.getPilot());
    assertFalse(base.canGoBack("main"));
  }

  private PropertyChangeEvent lastHint() {
    // Returns the latest hint in the recorded events, or null if there is none.
    PropertyChangeEvent e = null;
    for (int i = 0; i < events.size(); i++) {
      if (((PropertyChangeEvent) events.elementAt(i)).getPropertyName().equals("hint")) {
        e = (PropertyChangeEvent) events.elementAt(i);
      }
    }
    return e;
  }

  /** With the type given the stream is opened in parse, and the load's own error is the hint's. */
  @Test public void failedTypedLoadHintsTheLoadError() throws Exception {
    String missing = new File(tmp.getRoot(), "missing").toURI().toURL().toExternalForm();
    base.renderContent(missing, "text/plain", "main");
    waitFor("text hint", () -> hasEvent("hint", null));
    Exception text = ((Hint) lastHint().getNewValue()).getException();
    assertTrue(String.valueOf(text), text instanceof java.io.FileNotFoundException);
    // Cleared so that hasEvent and lastHint see only the image load's hint.
    events.clear();
    base.renderContent(missing, "image/gif", "main");
    waitFor("image hint", () -> hasEvent("hint", null));
    Exception image = ((Hint) lastHint().getNewValue()).getException();
    assertTrue(String.valueOf(image), image instanceof java.io.FileNotFoundException);
  }

  @Test public void appletPilotLoadsAndStartsTheApplet() throws Exception {
    File src = new File(tmp.getRoot(), "Hello.java");
    FileWriter w = new FileWriter(src);
    w.write("public class Hello extends java.applet.Applet {"
            + " public void init() { showStatus(\"hello \" + getCodeBase()); } }");
    w.close();
    // The system compiler's output is swallowed by a byte stream, and 0 means Hello.class was
    // written next to the source.
    assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler()
                 .run(null, null, new java.io.ByteArrayOutputStream(), src.getPath()));
    URL cls = new File(tmp.getRoot(), "Hello.class").toURI().toURL();
    base.renderContent(new ContentLoader(cls, "application/java"), "main");
    waitFor("started", () -> hasEvent("statusLine", "Applet <Hello> started."));
    // The applet's code base is expected to be the temporary folder that holds the class.
    assertTrue(hasEvent("statusLine", "hello " + tmp.getRoot().toURI().toURL()));
    assertEquals("Hello", ((ice.pilots.applet.ThePilot) main.getPilot()).getApplet().getClass().getName());
  }

  @Test public void framesetChildrenGetTheirOwnLoads() throws Exception {
    Viewport prepared = new Viewport();
    // Read the way the grid test reads these arrays, this gives two columns of 30 and 70 percent
    // and one full row.
    prepared.beginFrameset(new int[] {30, 70}, new int[] {1, 1}, new int[] {100}, new int[] {1});
    Viewport left = new Viewport("left");
    Viewport right = new Viewport("right");
    prepared.addChild(left);
    prepared.addChild(right);
    prepared.endFrameset();
    // Attaching the prepared viewport under main makes its frames reachable by name from the base.
    assertTrue(base.configureViewport(prepared, main.getId()));
    assertSame(main, left.getParent());
    assertSame(right, base.findViewportByName("right"));

    base.renderContent(txt, null, "left");
    base.renderContent(gif, null, "right");
    waitFor("frames loaded", () -> left.getPilot() instanceof ice.pilots.text.ThePilot
            && right.getPilot() instanceof ice.pilots.image.ThePilot);
    // setPilot adds the component in the same event-thread task that set the pilot
    java.awt.EventQueue.invokeAndWait(() -> { });
    assertEquals(2, panel.getComponentCount());

    // a document in the frameset's own viewport replaces the frames
    base.renderContent(txt, null, "main");
    // A document loaded into main replaces the frames and drops their names.
    waitFor("frames gone", () -> main.getPilot() != null && base.findViewportByName("left") == null);
    waitFor("one component", () -> panel.getComponentCount() == 1);
  }

  /** A frameset begun after the outermost one closed is dropped, as are the frames added then. */
  @Test public void framesetAfterTheOutermostOneIsDropped() {
    Viewport prepared = new Viewport();
    prepared.beginFrameset(new int[] {100}, new int[] {1}, new int[] {100}, new int[] {1});
    prepared.addChild(new Viewport("first"));
    prepared.endFrameset();
    // The outermost frameset already ended, so this second one and its "late" child are dropped.
    prepared.beginFrameset(new int[] {100}, new int[] {1}, new int[] {100}, new int[] {1});
    prepared.addChild(new Viewport("late"));
    prepared.endFrameset();
    assertNull(prepared.findViewportByName("late"));
    assertNotNull(prepared.findViewportByName("first"));
  }

  /** ROWS="80,50%,50%" in 600 pixels: the percent rows split the 520 left in equal halves. */
  @Test public void percentRowsSplitWhatIsLeftInProportion() {
    Vector heights = new Vector();
    // 600 minus the fixed 80 pixels leaves 520, and each 50% row gets half of that, 260.
    GridLayout grid = new GridLayout(new int[] {100}, new int[] {1}, new int[] {80, 50, 50}, new int[] {0, 1, 1});
    for (int i = 0; i < 3; i++) {
      // Each child records the height it is laid out with, in order.
      grid.addViewport(new Viewport() {
        public void viewportLayout(int x, int y, int w, int h) { heights.addElement(h); }
      });
    }
    grid.layoutChildren(0, 0, 500, 600);
    assertEquals("[80, 260, 260]", heights.toString());
  }

  /** A history whose only name is of a viewport that is gone has nothing to go back to. */
  @Test public void historyOfAViewportThatIsGoneIsPassedOver() {
    // Only a viewport named "__gone", which does not exist, is recorded, so main has nothing to go
    // back to.
    base.getHistoryManager().goingSomewhere(txt, "text/plain", "__gone");
    assertFalse(base.canGoBack("main"));
  }

  /** Back, Back past a frameset and Forward to it again keep the frame's Forward to its link. */
  @Test public void frameHistoryComesBackWithItsFrameset() throws Exception {
    File f = tmp.newFile("frames.html");
    FileWriter w = new FileWriter(f);
    // Both frames load a.txt relative to the frameset file in the same folder.
    w.write("<FRAMESET COLS=\"*,*\"><FRAME NAME=\"left\" SRC=\"a.txt\"><FRAME NAME=\"right\" SRC=\"a.txt\"></FRAMESET>");
    w.close();
    base.renderContent(gif, null, "main");
    waitFor("gif shown", this::showsGif);
    base.renderContent(f.toURI().toURL().toExternalForm(), null, "main");
    // the text is shown once parsed, after its load went into the history
    BooleanSupplier framesShown = () -> "hello storm\n".equals(shownText(base.findViewportByName("left")))
        && "hello storm\n".equals(shownText(base.findViewportByName("right")));
    waitFor("frames shown", framesShown);
    // The history is now gif, frames, and the right frame's gif link. The two Back steps undo the
    // link and then the frameset.
    base.renderContent(gif, null, "right");
    waitFor("link shown", () -> showsGif(base.findViewportByName("right")));
    base.goBack("main");
    waitFor("frame back", () -> "hello storm\n".equals(shownText(base.findViewportByName("right"))));
    base.goBack("main");
    waitFor("back to gif", this::showsGif);
    base.goForward("main");
    // asked at once, as the viewer does, while the frameset is still on its way
    assertTrue(base.canGoForward("main"));
    waitFor("frames again", framesShown);
    base.goForward("main");
    waitFor("link again", () -> showsGif(base.findViewportByName("right")));
  }

  /** A window closed while an image is still loading disposes a pilot that parsed nothing. */
  @Test public void imagePilotDisposesBeforeAnyParse() {
    // The pilot is disposed without any content ever being parsed; the test only needs this not to
    // throw.
    new ice.pilots.image.ThePilot().dispose();
  }
}
