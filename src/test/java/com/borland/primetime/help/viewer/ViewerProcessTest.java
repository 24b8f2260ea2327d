package com.borland.primetime.help.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The commands a host sends to the viewer over its standard input, and the READY it answers.
 */
public class ViewerProcessTest
{
  @BeforeClass
  public static void open() throws Exception
  {
    HelpBase.open();
  }

  @Test
  public void urlOnStandardInputOpensPageAndAnswersReady() throws Exception
  {
    final ViewerFrame[] frame = new ViewerFrame[1];
    // The frame is built on the event thread; the array carries it out of the lambda.
    SwingUtilities.invokeAndWait(() -> frame[0] =
      ViewerFrame.createViewerFrame(null, HelpBase.base, ViewerFrame.DefaultBookList, "guide/intro.html"));
    PipedOutputStream commands = new PipedOutputStream();
    CommandThread thread = new CommandThread();
    thread.setIn(new PipedInputStream(commands));
    thread.setViewer(frame[0]);
    PrintStream out = System.out;
    ByteArrayOutputStream answers = new ByteArrayOutputStream();
    // Auto-flush puts READY in the buffer as soon as it is printed, which the polling loop below
    // depends on.
    System.setOut(new PrintStream(answers, true));
    try
    {
      thread.start();
      commands.write("String.html#length\n".getBytes());
      commands.flush();
      // Polls up to 400 × 50 ms = 20 s for the first answer.
      for (int i = 0; i < 400 && answers.size() == 0; i++)
        Thread.sleep(50);
    }
    finally
    {
      // Restored in finally so a failure does not leave the test runner's output captured.
      System.setOut(out);
    }
    assertEquals(ViewerFrame.READY, answers.toString().trim());
    HtmlBrowser browser = frame[0].getBrowser();
    assertTrue(HelpBase.waitForLocation(browser, "#length").endsWith("ref.jar!/ref/String.html#length"));
    commands.close();
    frame[0].dispose();
  }

  @Test
  public void startPageOpensAtItsAnchor() throws Exception
  {
    // Gives main an empty standard input instead of the runner's own.
    System.setIn(new ByteArrayInputStream(new byte[0]));
    ViewerFrame.main(new String[] {"metal", HelpBase.base, ViewerFrame.DefaultBookList, "guide/intro.html#more"});
    Frame[] frames = Frame.getFrames();
    // The newest frame is taken to be the one main opened.
    ViewerFrame frame = (ViewerFrame)frames[frames.length - 1];
    assertTrue(HelpBase.waitForLocation(frame.getBrowser(), "#more").endsWith("guide/intro.html#more"));
    SwingUtilities.invokeAndWait(frame::dispose);
  }

  /**
   * A viewer frame made for a host closes without ending the host's process.
   */
  @Test
  public void closingViewerFrameOfHostKeepsHostRunning() throws Exception
  {
    String home = System.getProperty("user.home");
    // A fresh user.home keeps settings written on close out of the real home folder; it is
    // restored in finally.
    System.setProperty("user.home", Files.createTempDirectory("viewerhome").toString());
    final ViewerFrame[] frame = new ViewerFrame[1];
    try
    {
      SwingUtilities.invokeAndWait(() -> frame[0] =
        ViewerFrame.createViewerFrame(null, HelpBase.base, ViewerFrame.DefaultBookList, "guide/intro.html"));
      SwingUtilities.invokeAndWait(() -> frame[0].dispatchEvent(new WindowEvent(frame[0], WindowEvent.WINDOW_CLOSING)));
    }
    finally
    {
      System.setProperty("user.home", home);
    }
    // The frame is gone while this JVM keeps running, so closing it did not end the process.
    assertFalse(frame[0].isDisplayable());
  }

  /**
   * The example host starts the viewer in a child process, sends it a second page and ends it;
   * the viewer saves its settings as it ends.
   */
  @Test(timeout = 60000)
  public void helpSystemDrivesViewerProcess() throws Exception
  {
    File home = Files.createTempDirectory("viewerhome").toFile();
    // Runs the example host in its own JVM on the same class path. Its arguments are the help
    // base, the start page and the page sent next.
    ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
      "-cp", System.getProperty("java.class.path"), HelpSystemExample.class.getName(),
      HelpBase.base, "guide/intro.html", "String.html");
    // the viewer process inherits the settings folder through the environment
    builder.environment().put("JAVA_TOOL_OPTIONS", "-Duser.home=" + home);
    // Output goes to a file so a full pipe cannot stall the child.
    builder.redirectErrorStream(true).redirectOutput(new File(home, "out.txt"));
    Process host = builder.start();
    // 50 s leaves room inside the 60 s test timeout.
    assertTrue(host.waitFor(50, TimeUnit.SECONDS));
    assertEquals(0, host.exitValue());
    File settings = new File(home, ".primetime/helpviewer.properties");
    // The viewer may write its settings after the host has exited, so this polls up to 10 s.
    for (int i = 0; i < 100 && !settings.exists(); i++)
      Thread.sleep(100);
    assertTrue(new String(Files.readAllBytes(settings.toPath())).contains("frame.width="));
  }

  /**
   * The help system run on its own keeps its viewer process until the viewer ends, and hands the
   * viewer each argument whole: a help base whose path has a space, and no start page when none
   * is asked for.
   */
  @Test(timeout = 60000)
  public void standaloneHelpSystemWaitsForItsViewer() throws Exception
  {
    File home = Files.createTempDirectory("viewerhome").toFile();
    File base = new File(home, "help base");
    // A link named with a space gives the base a path containing a space without copying the help
    // files.
    Files.createSymbolicLink(base.toPath(), new File(HelpBase.base).toPath());
    ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
      "-cp", System.getProperty("java.class.path"), HelpSystem.class.getName(), base + "/");
    builder.environment().put("JAVA_TOOL_OPTIONS", "-Duser.home=" + home);
    builder.redirectErrorStream(true).redirectOutput(new File(home, "out.txt"));
    Process host = builder.start();
    // Waits up to 10 s for the viewer child to appear, then gives it ten more seconds to run
    // before its command line is read.
    for (int i = 0; i < 100 && host.children().count() == 0; i++)
      Thread.sleep(100);
    Thread.sleep(10000);
    ProcessHandle viewer = host.children().findFirst().get();
    List<String> args = Arrays.asList(viewer.info().arguments().get());
    // The base with a space stays one argument, and the command line ends with the book list
    // because no start page was asked for.
    assertEquals(Arrays.asList(base + "/", ViewerFrame.DefaultBookList), args.subList(args.size() - 2, args.size()));
    viewer.destroy();
    // Ending the viewer must let the host exit as well.
    assertTrue(host.waitFor(20, TimeUnit.SECONDS));
  }
}
