package com.borland.primetime.help.viewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import ice.util.ClassAliases;

/**
 * The help viewer dialog.
 */
public class ViewerDialog extends JDialog implements BrowserController, ActionListener
{

  /**
   * Set once by openViewer and then never cleared, so a non-null value means the dialog is already
   * initialized and later show calls skip setup.
   */
  private HelpViewer helpViewer;

  private JPanel mainPanel;
  private JPanel browserPanel;
  private JLabel statusLabel;
  private JToolBar toolBar;

  private BorderLayout layout;

  // settings
  private String bookList;
  private String helpBase;
  private String fontName = new String();

  private Dimension size;
  private Point location;

  private JButton backButton;
  private JButton forwardButton;

  private HtmlBrowser browser;

  private boolean showNotFound;

  /**
   * One HelpViewer is shared by every ViewerDialog; the first dialog to open it fixes the help
   * base and book list used by all the later ones.
   */
  private static HelpViewer sharedHelpViewer;

  public void actionPerformed(ActionEvent event)
  {
    Object source = event.getSource();
    if (source == backButton)
      helpViewer.goBack();
    else if (source == forwardButton)
      helpViewer.goForward();
  }

  private void addToolButton(JButton button)
  {
    toolBar.add(button);
    button.setMargin(new Insets(0, 2, 0, 2));
    button.setBorderPainted(false);
    button.addActionListener(this);
  }

  private void setFontName(String aFontName)
  {
    this.fontName = aFontName;
  }

  /**
   * Only records the bounds in the properties object; nothing is written to disk here.
   */
  private void saveDialogBounds()
  {
    ViewerProperties props = ViewerProperties.getProperties();
    size = getSize();
    location = getLocation();

    props.setDialogWidth(size.width);
    props.setDialogHeight(size.height);
    props.setDialogX(location.x);
    props.setDialogY(location.y);
  }

  private void applyBrowserSettings()
  {
    ViewerProperties props = ViewerProperties.getProperties();
    String prcFont = props.getFontName();
    int prcStyle = props.getFontStyle();
    int prcSize = props.getFontSize();

    // update font
    Font font = new Font(prcFont, prcStyle, prcSize);
    browser.setBrowserFont(font);
    setFontName(prcFont);

    // update encoding
    String encoding = props.getEncoding();
    // A null or blank encoding leaves the browser's current encoding as it is.
    if (encoding != null && encoding.trim().length() > 0)
      browser.setEncoding(encoding);
    // the browser may lack this method
    try
    {
      // NoSuchMethodError is caught so that the viewer still opens when the browser has no
      // print-image support.
      browser.setPrintImage(props.isPrintImage());
    }
    catch (NoSuchMethodError e)
    {
      System.out.println("ViewerFrame.init() " + e);
    }
  }

  private void createToolBar()
  {
    toolBar = new JToolBar();
    toolBar.setFloatable(false);
    // An empty-titled border is used only to draw a frame around the tool bar.
    toolBar.setBorder(BorderFactory.createTitledBorder(""));
    toolBar.setMargin(new Insets(0, 0, 0, 0));

    // back button
    backButton = new JButton(new ImageIcon(this.getClass().getResource("image/back.gif")));
    addToolButton(backButton);
    backButton.setToolTipText(HelpStrings.getString(2));

    // forward button
    forwardButton = new JButton(new ImageIcon(this.getClass().getResource("image/forward.gif")));
    forwardButton.setToolTipText(HelpStrings.getString(32));

    addToolButton(forwardButton);

    // Both buttons start disabled and are enabled only through updateControlStates as history
    // becomes available.
    backButton.setEnabled(false);
    forwardButton.setEnabled(false);
  }

  private void initViewer() throws Exception
  {
    helpViewer = ensureHelpViewer();
    helpViewer.setBrowser(browser);

    // always show status bar
    showStatusBar(true);
  }

  /**
   * The store is opened only when the shared viewer is first created, so closing one dialog never
   * reopens it for the others.
   */
  private HelpViewer ensureHelpViewer()
  {
    if (sharedHelpViewer == null)
    {
      sharedHelpViewer = new HelpViewer(getHelpBase(), getBookList());
      sharedHelpViewer.openStore();
    }
    return sharedHelpViewer;
  }

  void createComponents() throws Exception
  {
    // create widgets
    statusLabel = (JLabel)ClassAliases.instantiate(getClass().getClassLoader(),
        JLabel.class.getName());
    browserPanel = (JPanel)ClassAliases.instantiate(getClass().getClassLoader(),
        JPanel.class.getName());
    mainPanel = (JPanel)ClassAliases.instantiate(getClass().getClassLoader(),
        JPanel.class.getName());
    // This single BorderLayout instance is installed on both mainPanel and browserPanel.
    layout = (BorderLayout)ClassAliases.instantiate(getClass().getClassLoader(),
        BorderLayout.class.getName());

    // configure widgets
    // status panel
    statusLabel.setBorder(BorderFactory.createLoweredBevelBorder());
    statusLabel.setText(" ");

    // main panel
    layout.setVgap(0);
    mainPanel.setLayout(layout);
    mainPanel.setDoubleBuffered(false);
    mainPanel.add(browserPanel, BorderLayout.CENTER);

    // browser panel
    browserPanel.setLayout(layout);
    browserPanel.setDoubleBuffered(false);

    // assemble, but don't display the status bar yet
    BrowserConfig.setBrowserProperties();
    // The browser properties must be set before the HtmlBrowser is built, since the browser is
    // constructed right after this call.
    browser = new HtmlBrowser(browserPanel, this);

    // layout components
    getContentPane().add(mainPanel, BorderLayout.CENTER);

    // add a toolbar
    createToolBar();
    getContentPane().add(toolBar, BorderLayout.NORTH);
  }

  /**
   * Returns the help viewer that manages this browser.
   * @return The help viewer instance.
   */
  public HelpViewer getHelpViewer()
  {
    return helpViewer;
  }

  /**
   * @see com.borland.primetime.help.viewer.BrowserController#updateStatus
   */
  public void updateStatus(String text)
  {
    statusLabel.setText(text);
  }

  /**
   * @see com.borland.primetime.help.viewer.BrowserController#updateCopyMenuState
   */
  public void updateCopyMenuState(boolean canCopy)
  {}

  /**
   * @see com.borland.primetime.help.viewer.BrowserController#updateControlStates
   */
  public void updateControlStates(boolean canBack, boolean canForward)
  {
   backButton.setEnabled(canBack);
   forwardButton.setEnabled(canForward);
  }

  /**
   * Show or hide the status bar.
   * @param show true to show the status bar, false to hide it.
   */
  protected void showStatusBar(boolean show)
  {
    // Adding again at SOUTH replaces whatever is there, so repeated calls to show the bar do not
    // stack labels.
    if (show)
      mainPanel.add(statusLabel, BorderLayout.SOUTH);
    else
      mainPanel.remove(statusLabel);
    mainPanel.updateUI();
  }

  /**
   * Displays an HTML page.
   * @param url the URL to go to
   */
  protected void gotoUrl(String url)
  {
    // Navigation is queued on the event thread, so the page loads after the caller returns.
    SwingUtilities.invokeLater(new DialogNavigateTask(this, url));
  }

  protected void close()
  {
    // save changed content
    saveDialogBounds();

    // The browser is non-null only until the first close, so a second close only saves the bounds
    // again and skips the rest.
    if (browser != null)
    {
      // dispose of browser
      browser.close();
      browser = null;
      mainPanel = null;

      // clear reference in help system
      HelpSystem.getInstance().clearViewerDialog();
    }
  }

  /**
   * Closes the dialog
   */
  public void dispose()
  {
    // close() runs before super.dispose(), so the bounds are read while the window still has its
    // size and location.
    close();
    removeAll();
    super.dispose();
  }

  /**
   * Opens the dialog to display a given URL.
   * @param url the URL to go to
   */
  private void openViewer(String url)
  {
    // Setup runs only once; an exception is printed and helpViewer may stay null, in which case
    // the next show tries again.
    if (helpViewer == null)
    {
      try
      {
        loadDialogBounds();
        initViewer();
        applyBrowserSettings();
        // The size and location come from loadDialogBounds, so they must be loaded before this
        // point.
        setSize(size);
        setLocation(location);

          // show the not-found page when requested
          if (showNotFound)
            browser.gotoLocation("file:///" + getHelpBase() +
                "HelpNotFound.html");

      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * The stored bounds are applied as they are, with no check against the screen size.
   */
  private void loadDialogBounds()
  {
    ViewerProperties props = ViewerProperties.getProperties();
    size = new Dimension();
    location = new Point();
    size.width = props.getDialogWidth();
    size.height = props.getDialogHeight();
    location.x = props.getDialogX();
    location.y = props.getDialogY();
  }

 /**
  * Displays an HTML page in the viewer dialog.
  * @param url the URL to go to
  */
  public void show(final String url)
  {
    try
    {
      openViewer(url);
      gotoUrl(url);
      // mainPanel becomes null after close(), so show must not be called on a closed dialog.
      mainPanel.updateUI();
    }
    finally
    {
      // The dialog is always made visible later on the event thread, even when opening fails.
      SwingUtilities.invokeLater(new DialogShownTask(this));
    }
  }

  void showDialog()
  {
    super.show();
  }

  /**
   * Sets the JavaDoc book list used in this dialog.
   * @param bookList the book list as a comma-delimited string
   */
  protected void setBookList(String bookList)
  {
    this.bookList = bookList;
  }

  /**
   * Sets the help base directory of the JavaDocs.
   * @param helpBase the help base directory
   */
  protected void setHelpBase(String helpBase)
  {
    // For example "C:\help" becomes "C:/help/", so file URLs can simply append page names to it.
    this.helpBase = helpBase.replace('\\', '/');
    if (!this.helpBase.endsWith("/"))
      this.helpBase += '/';
  }

  /**
   * Returns the JavaDoc book list used in this dialog.
   * @return the book list as a comma-delimited string
   */
  protected String getBookList()
  {
    return bookList;
  }

  /**
   * Returns the help base directory used in this dialog.
   * @return the help base directory
   */
  protected String getHelpBase()
  {
    return helpBase;
  }

  /**
   * A utility method for creating a document viewer dialog.
   * @param parent The parent of the dialog
   * @param helpBase The relative path to the help base of the installation
   * @param bookList A comma-separated list of books to load, if null, loads default book list
   * @return The new document viewer instance
   */
  public static ViewerDialog createViewerDialog(JDialog parent, String helpBase,
    String bookList, String startPage, String title)
  {
    // Null is turned into "", which setHelpBase then turns into "/".
    if (helpBase == null || helpBase.equals(""))
      helpBase = "";
    if (bookList == null || bookList.equals(""))
      bookList = ViewerFrame.DefaultBookList;
    if (startPage == null || startPage.equals(""))
      startPage = "qs/shortcuts.html";

    ViewerDialog dialog;
    if (title == null)
      dialog = new ViewerDialog(parent);
    else
      dialog = new ViewerDialog(parent, title);

    dialog.setHelpBase(helpBase);
    dialog.setBookList(bookList);
    dialog.show(startPage);

    return dialog;
  }

  /**
   * A utility method for creating a document viewer dialog.
   * @param parent The parent of the dialog
   * @param helpBase The relative path to the help base of the installation
   * @param bookList A comma-separated list of books to load, if null, loads default book list
   * @return The new document viewer instance
   */
  public static ViewerDialog createViewerDialog(JDialog parent, String helpBase,
    String bookList, String startPage)
  {
    return createViewerDialog(parent, helpBase,bookList, startPage, null);
  }

  /**
   * Constructor
   * @param parent the parent of the dialog
   */
  public ViewerDialog(JDialog parent, String title)
  {
    this(parent);
    setTitle(getTitle() + " - " + title);
  }

  /**
   * Constructor
   * @param parent the parent of the dialog
   */
  public ViewerDialog(JDialog parent)
  {
    // The dialog is modeless, so the caller keeps running while the help is open.
    super(parent, "", false);
    setTitle(HelpStrings.getString(45));
    setHelpBase("");
    setBookList(ViewerFrame.DefaultBookList);

    try
    {
      createComponents();
      pack();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

}
