package com.borland.primetime.help.viewer;

import ice.pilots.html4.DStyleSheet;
import ice.pilots.html4.Search;
import ice.pilots.html4.ThePilot;
import ice.storm.ContentLoader;
import ice.storm.Hint;
import ice.storm.Pilot;
import ice.storm.StormBase;
import ice.storm.Viewport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.TextComponent;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * The help viewer's browser: a viewport of the browser engine placed in the panel it is given.
 * It reports the page's location, the history states and whether text can be copied back to its
 * BrowserController.
 */
public class HtmlBrowser implements PropertyChangeListener
{
  /**
   * The zoom steps start from this value. Zooming in gives 256, 320, 400, 500. Zooming out gives
   * 256, 204, 163 and so on, down to 64.
   */
  private static final int NORMAL_ZOOM = 256;

  private StormBase base;
  private Viewport viewport;
  private BrowserController controller;

  private volatile String location;
  private volatile String title;
  private volatile String status;
  private int zoom = NORMAL_ZOOM;
  private Font font = new Font("Serif", Font.PLAIN, 12);
  private String encoding;
  private boolean printImage = true;
  private String searchText;
  private Search search;

  /**
   * @param panel the panel that shows the pages
   * @param controller the window told of the browser's state
   */
  public HtmlBrowser(Container panel, BrowserController controller)
  {
    this.controller = controller;
    base = new StormBase()
    {
      // Links in a help page go through the window's HelpViewer, which finds their page in the
      // help archives, also in another book's.
      public void renderContent(String url, String contentType, String target)
      {
        HelpViewer viewer = controller == null ? null : controller.getHelpViewer();
        // Only links aimed at this viewport go through the viewer. Other targets, and all links
        // once close() has cleared the controller, go to the engine.
        if (viewer != null && viewport.getId().equals(target))
          viewer.navigateTo(url, HtmlBrowser.this);
        else
          super.renderContent(url, contentType, target);
      }
    };
    base.addPropertyChangeListener(this);
    // The listener was added before the viewport exists, so the viewport's first events are heard.
    viewport = base.createViewport("help", panel);
  }

  /**
   * Returns the URL of a help page: "jar:file:" for a page inside a help archive, "file:" for a
   * loose one ("*" or no archive).
   */
  static String getPageUrl(String helpBase, String jar, String filePath)
  {
    try
    {
      // "" and "*" both mean a loose file under the help base.
      if (jar == null || jar.equals("") || jar.equals("*"))
        return new File(helpBase + filePath).toURI().toURL().toString();
      // For example, base "/h/", archive "a.jar" and page "x.html" give
      // "jar:file:/h/a.jar!/x.html".
      return "jar:" + new File(helpBase + jar).toURI().toURL() + "!/" + filePath;
    }
    catch (MalformedURLException e)
    {
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  /**
   * Checks that a help page exists: in the given archive under the help base, or, without an
   * archive, where the URL list puts it (archiveDir being its path). Returns the page's URL, or
   * null when it is not there.
   */
  public static String validateJar(String helpBase, String jar, String file, String archiveDir)
  {
    // Makes helpBase + name a path, e.g. "C:\help" becomes "C:/help/".
    helpBase = helpBase.replace('\\', '/');
    if (!helpBase.endsWith("/"))
      helpBase += '/';
    // Without a file name, archiveDir itself is the entry looked for.
    if (file == null)
      file = archiveDir;
    if (jar == null)
      jar = HelpViewer.getArchive(archiveDir);
    if (jar.equals("") || jar.equals("*"))
      return new File(helpBase + file).isFile() ? getPageUrl(helpBase, jar, file) : null;
    try
    {
      // An archive that is missing or cannot be read counts as a missing page: null.
      ZipFile zip = new ZipFile(helpBase + jar);
      try
      {
        return zip.getEntry(file) != null ? getPageUrl(helpBase, jar, file) : null;
      }
      finally
      {
        // Closed in finally, so the archive is released also when getEntry throws.
        zip.close();
      }
    }
    catch (IOException e)
    {
      return null;
    }
  }

  /**
   * Shows a page of a help archive, at the anchor when one is given.
   */
  public void handleJarFile(String helpBase, String jar, String filePath, String anchor)
  {
    String url = getPageUrl(helpBase, jar, filePath);
    if (anchor != null && anchor.length() > 0)
      url += "#" + anchor;
    showDocument(url);
  }

  public void showDocument(String url)
  {
    base.renderContent(new ContentLoader((URL)null, url, null), viewport.getId());
  }

  public void gotoLocation(String url)
  {
    showDocument(url);
  }

  public void goBack()
  {
    base.goBack(viewport.getId());
  }

  public void goForward()
  {
    base.goForward(viewport.getId());
  }

  public void updateControlStates()
  {
    controller.updateControlStates(base.canGoBack(viewport.getId()), base.canGoForward(viewport.getId()));
  }

  public void updateStatus()
  {
    // The status line wins over the location. When neither is known a single space is shown.
    controller.updateStatus(status != null ? status : location != null ? location : " ");
  }

  /**
   * The engine's events come from its loader threads; the window hears of them on the event
   * thread.
   */
  public void propertyChange(final PropertyChangeEvent e)
  {
    // Events of the base itself or of other viewports are ignored.
    if (e.getSource() != viewport)
      return;
    String name = e.getPropertyName();
    if (name.equals("location"))
    {
      location = (String)e.getNewValue();
      // A new page drops the old status and search, so the next search starts on the new page.
      status = null;
      search = null;
    }
    else if (name.equals("title"))
      title = (String)e.getNewValue();
    else if (name.equals("statusLine"))
      status = (String)e.getNewValue();
    else if (name.equals("hint") && ((Hint)e.getNewValue()).getException() != null)
      status = String.valueOf(((Hint)e.getNewValue()).getException());
    else
      return;
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        // close() clears the controller; tasks queued before it then do nothing.
        if (controller == null)
          return;
        if (e.getPropertyName().equals("location"))
        {
          // The zoom kept here is applied to each new page's pilot.
          applyZoom();
          updateControlStates();
          controller.updateCopyMenuState(getTextComponent() != null);
        }
        updateStatus();
      }
    });
  }

  /**
   * Returns the location of the page shown, or null before the first page.
   */
  public String getLocation()
  {
    return location;
  }

  /**
   * Returns the title of the page shown.
   */
  public String getTitle()
  {
    // An empty title falls back to the location, which is null before the first page.
    return (title == null || title.length() == 0) ? location : title;
  }

  public void zoomIn()
  {
    // There is no upper bound, e.g. 256 becomes 320.
    zoom = zoom * 5 / 4;
    applyZoom();
  }

  public void zoomOut()
  {
    // Never below 64, e.g. 66 * 4 / 5 = 52 gives 64.
    zoom = Math.max(64, zoom * 4 / 5);
    applyZoom();
  }

  public void zoomNormal()
  {
    zoom = NORMAL_ZOOM;
    applyZoom();
  }

  private void applyZoom()
  {
    Pilot pilot = getPilot();
    // Before the first page there is no pilot; the zoom is applied at the next location event.
    if (pilot != null && pilot.getZoom() != zoom)
      pilot.setZoom(zoom);
  }

  /**
   * Finds text in an HTML page after the last match, starting again at the top past the last
   * one; null finds the last text again. A beep tells that the page does not hold it.
   */
  public void searchFor(String text)
  {
    if (text != null)
      searchText = text;
    Pilot pilot = getPilot();
    if (searchText == null || !(pilot instanceof ThePilot))
      return;
    // The Search is kept between calls so that a repeated find goes on after the last match; a new
    // location resets it.
    if (search == null)
      search = ((ThePilot)pilot).getSearch();
    if (!search.find(searchText))
      Toolkit.getDefaultToolkit().beep();
  }

  /**
   * Copies the selected text of the page, where the page's pilot shows text in a text component.
   */
  public void copy()
  {
    Component c = getTextComponent();
    String text = null;
    if (c instanceof JTextComponent)
      text = ((JTextComponent)c).getSelectedText();
    else if (c instanceof TextComponent)
      text = ((TextComponent)c).getSelectedText();
    // An empty selection leaves the clipboard as it was.
    if (text != null && text.length() > 0)
    {
      StringSelection selection = new StringSelection(text);
      // The selection is both the content and its owner.
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
    }
  }

  private Component getTextComponent()
  {
    Component c = viewport.getPilotComponent();
    return (c instanceof JTextComponent || c instanceof TextComponent) ? c : null;
  }

  public Font getBrowserFont()
  {
    return font;
  }

  /**
   * The engine takes the size as its base font size, and the name as the font of the pages'
   * body through the user style sheet, for the pages loaded after this.
   */
  public void setBrowserFont(Font font)
  {
    this.font = font;
    // The engine reads this system property, so every viewport in the process is affected.
    System.setProperty("ice.pilots.html4.baseFontSize", Integer.toString(font.getSize()));
    DStyleSheet user = ThePilot.getUserStyleSheet();
    // All user rules are removed first, so repeated calls leave only the one body rule.
    while (user.getCssRules().getLength() > 0)
      user.deleteRule(0);
    user.insertRule("body { font-family: \"" + font.getName() + "\" }", 0);
  }

  public void setProportionalFont(Font font)
  {
    setBrowserFont(font);
  }

  public String getEncoding()
  {
    return encoding;
  }

  /**
   * The engine reads the encoding when it builds the page's view; an HTML page shown takes it
   * for its next load.
   */
  public void setEncoding(String encoding)
  {
    this.encoding = encoding;
    // The viewport property serves later loads; the pilot call serves the page shown now.
    viewport.setProperty("encoding", encoding);
    if (getPilot() instanceof ThePilot)
      ((ThePilot)getPilot()).setEncoding(encoding);
  }

  public boolean getPrintImage()
  {
    return printImage;
  }

  public void setPrintImage(boolean printImage)
  {
    // Only stored here; this class does not read it when printing.
    this.printImage = printImage;
  }

  public Pilot getPilot()
  {
    return viewport.getPilot();
  }

  public BrowserController getBrowserController()
  {
    return controller;
  }

  public void close()
  {
    // The listener is removed before dispose, and the controller is cleared, so late events and
    // queued tasks reach no window.
    base.removePropertyChangeListener(this);
    base.dispose();
    controller = null;
  }
}
