/*
 * Builds one help base per JVM for the viewer tests. It writes the pages into a fresh temporary
 * folder, copies the Reference page into ref.jar and scans the result with HelpScanner. It then
 * opens a HelpViewer on that base and connects an HtmlBrowser whose controller ignores status and
 * menu updates. The static base, viewer and browser are shared by every test class that calls
 * open, and waitForLocation lets them wait for the browser to reach a page.
 */
package com.borland.primetime.help.viewer;

import com.borland.primetime.help.scanner.HelpScanner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JPanel;

/**
 * A help base scanned from a small doc tree, shared by the viewer tests: a loose book "Guide" with
 * a file list, and a book "Reference" in ref.jar without one. Pages are numbered 0 (intro),
 * 1 (layout), 2 (String).
 */
class HelpBase
{
  static String base;
  static HelpViewer viewer;
  static HtmlBrowser browser;

  static synchronized void open() throws Exception
  {
    // A set base marks the work as done. Because open is synchronized, the tree is built and
    // scanned only once however many classes call it.
    if (base != null)
      return;
    File dir = Files.createTempDirectory("helpbase").toFile();
    // Backslashes become slashes and a trailing slash is added, so names can be appended directly,
    // as in base + "ref.jar", whatever the platform's separator.
    base = dir.getPath().replace('\\', '/') + "/";
    write(ViewerFrame.DefaultBookList + ".books", "Guide|guide/|guide.bfl|*|t|t|t\nReference|ref/|ref.bfl|ref.jar|t|t|t\n");
    write("guide/guide.bfl", "intro.html\nlayout.html\n");
    write("guide/intro.html", "<HTML><HEAD><TITLE>Introduction</TITLE></HEAD><BODY>\n<H1>Getting started</H1>\n"
      + "Welcome to the swing viewer, with frames and windows.\n<A NAME=\"more\"></A><H2>More things</H2>\n"
      + "Text about menus.\n</BODY></HTML>\n");
    write("guide/layout.html", "<HTML><HEAD><TITLE>Layout</TITLE></HEAD><BODY>\n<H1>Layout managers</H1>\n"
      + "Layout of swing panels and frames.\n</BODY></HTML>\n");
    write("ref/String.html", "<HTML><HEAD><TITLE>Class String</TITLE></HEAD><BODY>\n<H1>String</H1>\n"
      + "The string class holds characters.\n<A NAME=\"length\"></A><H2>length</H2>\nReturns the length.\n"
      + "</BODY></HTML>\n");
    ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(base + "ref.jar"));
    jar.putNextEntry(new ZipEntry("ref/String.html"));
    // The jar entry takes the loose file's bytes, so ref/String.html exists both in the folder and
    // inside ref.jar.
    jar.write(Files.readAllBytes(new File(base + "ref/String.html").toPath()));
    jar.close();
    Locale.setDefault(Locale.ENGLISH);
    new HelpScanner(base, ViewerFrame.DefaultBookList + ".books");

    viewer = new HelpViewer(base, ViewerFrame.DefaultBookList);
    viewer.openStore();
    browser = new HtmlBrowser(new JPanel(), new BrowserController()
    {
      public void updateStatus(String text) {}
      public void updateCopyMenuState(boolean enable) {}
      public void updateControlStates(boolean back, boolean forward) {}
      public HelpViewer getHelpViewer() { return viewer; }
    });
    viewer.setBrowser(browser);
  }

  private static void write(String name, String text) throws IOException
  {
    File file = new File(base + name);
    // Creates folders such as guide and ref before the file is written.
    file.getParentFile().mkdirs();
    FileWriter out = new FileWriter(file);
    out.write(text);
    out.close();
  }

  /**
   * Waits until the browser shows a location ending in the given text, and returns the location.
   */
  static String waitForLocation(HtmlBrowser browser, String end)
  {
    try
    {
      // Polls up to 400 times at 50 ms, about 20 seconds. On timeout it returns whatever location
      // is showing, possibly null, and leaves the failure to the caller's assertion.
      for (int i = 0; i < 400 && (browser.getLocation() == null || !browser.getLocation().endsWith(end)); i++)
        Thread.sleep(50);
    }
    catch (InterruptedException e)
    {
      // Interruption becomes an AssertionError so the waiting test fails instead of going on.
      throw new AssertionError(e);
    }
    return browser.getLocation();
  }
}
