package com.borland.primetime.help.viewer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import ice.util.ClassAliases;

/**
 * The help viewer frame.
 */
public class ViewerFrame extends JFrame implements BrowserController
{

  /**
   * The maximum number of bookmarks to be kept in the menu
   */
  private int maxMenuBookmarks = MAX_MENU_BOOKMARKS;
  /**
   * When this is true, closing the frame ends the JVM before any cleanup runs. Only the viewer
   * that main starts owns its process; a frame made for a host leaves the host running.
   */
  private boolean exitOnClose;

  private NavPanel navPanel;
  private JSplitPane splitPane;
  private JPanel mainPanel;
  private JPanel browserPanel;
  private JLabel statusLabel;
  private HelpMenu helpMenu;

  private BorderLayout layout;

  /**
   * True when the help store could not be opened; close() then skips the parts that were never
   * built, such as navPanel.
   */
  private boolean storeFailed;

  // settings

  private String proportionalFontName = new String();

  private int splitOffset;
  private Dimension size;
  private Point location;
  private Bookmarks bookmarks;

  private String contextPage;
  private String bookList;
  private String helpBase;

  private HelpViewer helpViewer;

  private HtmlBrowser browser;
  private SearchAction searchAction;

  public final static int MAX_MENU_BOOKMARKS = 25;
  public final static String DefaultBookList = new String("jbuilder");

  /**
   * Indicates that the viewer is ready.
   */
  public final static String READY = new String("HelpViewerReady");
  /**
   * Part of the command vocabulary exchanged over the standard streams with the command thread.
   */
  public final static String TERMINATE = new String("::0-0-0-Destruct-0");
  public final static String LAF_CHANGE = new String("::laf:");

  /**
   * The offset is relative to the minimum divider location; for example, a divider at 210 with a
   * minimum of 10 is saved as 200, never below 0.
   */
  private int getSplitOffset()
  {
    return Math.max(0, splitPane.getDividerLocation() - splitPane.getMinimumDividerLocation());
  }

  /**
   * A negative offset is clamped to 0, so corrupt settings put the divider at its minimum.
   */
  private void setSplitOffset(int offset)
  {
    if (offset < 0)
      offset = 0;
    splitPane.setDividerLocation(splitPane.getMinimumDividerLocation() + offset);
  }

  private void setProportionalFont(Font p)
  {
    browser.setProportionalFont(p);
  }

  private void saveSettings()
  {
    ViewerProperties props = ViewerProperties.getProperties();
    size = getSize();
    location = getLocation();
    splitOffset = getSplitOffset();

    // save bounds
    props.setFrameWidth(size.width);
    props.setFrameHeight(size.height);
    props.setFrameX(location.x);
    props.setFrameY(location.y);

    // save split pos
    props.setFrameSplitOffset(splitOffset);

    // save max menu bookmarks
    props.setMaxMenuBookmarks(maxMenuBookmarks);

    // save bookmarks
    props.setBookmarks(bookmarks);

    // save font
    Font font = browser.getBrowserFont();
    // save the user-selected font name, if any
    if (getProportionalFontName() != null)
      props.setFontName(getProportionalFontName());
    props.setFontStyle(font.getStyle());
    props.setFontSize(font.getSize());

    // save encoding
    String encoding = browser.getEncoding();
    if (encoding != null && encoding.trim().length() > 0)
      props.setEncoding(encoding);

    boolean print = false;
    // the browser may lack this method
    try
    {
      print = browser.getPrintImage();
    }
    catch (NoSuchMethodError e)
    {
      System.out.println("ViewerFrame.storeProperties() " + e);
    }
    props.setPrintImage(print);

    // This is the only place where properties are written to storage, which happens when the frame
    // closes.
    ViewerProperties.save();
  }

  private void applySettings()
  {
    ViewerProperties props = ViewerProperties.getProperties();
    String prcFont = props.getFontName();
    int prcStyle = props.getFontStyle();
    int prcSize = props.getFontSize();

    // update font
    Font font = new Font(prcFont, prcStyle, prcSize);
    browser.setBrowserFont(font);
    setProportionalFontName(prcFont);

    // update encoding
    String encoding = props.getEncoding();
    if (encoding != null && encoding.trim().length() > 0)
    {
      browser.setEncoding(encoding);
      helpMenu.selectEncodingMenu(encoding);
    }

    // the browser may lack this method
    try
    {
      browser.setPrintImage(props.isPrintImage());
    }
    catch (NoSuchMethodError e)
    {
      System.out.println("ViewerFrame.init() " + e);
    }
  }

  private void initContent() throws Exception
  {
    helpViewer = new HelpViewer(this);
    searchAction = new SearchAction();
    splitPane.registerKeyboardAction(searchAction, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0),
      JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    helpMenu.setViewerFrame(this);

    // When the store fails to open, an empty panel with the divider at 0 stands in for the
    // navigation panel, so the split pane keeps a valid layout.
    if (helpViewer.openStore())
    {
      // add the navigation panel
      navPanel = new NavPanel(this);
      splitPane.setLeftComponent(navPanel);
      splitPane.setRightComponent(mainPanel);
    }
    else
    {
      splitPane.setDividerLocation(0);
      splitPane.setLeftComponent(new JPanel());
      splitPane.setRightComponent(mainPanel);
      storeFailed = true;
    }

    showStatusBar(true);
  }

  private void createComponents() throws Exception
  {
    // menu
    helpMenu = (HelpMenu)ClassAliases.instantiate(getClass().getClassLoader(),
        HelpMenu.class.getName());

    // create widgets
    splitPane = (JSplitPane)ClassAliases.instantiate(getClass().getClassLoader(),
        JSplitPane.class.getName());
    statusLabel = (JLabel)ClassAliases.instantiate(getClass().getClassLoader(),
        JLabel.class.getName());
    mainPanel = (JPanel)ClassAliases.instantiate(getClass().getClassLoader(),
        JPanel.class.getName());
    browserPanel = (JPanel)ClassAliases.instantiate(getClass().getClassLoader(),
        JPanel.class.getName());
    layout = (BorderLayout)ClassAliases.instantiate(getClass().getClassLoader(),
        BorderLayout.class.getName());

    // configure widgets

    // status panel
    statusLabel.setBorder(BorderFactory.createLoweredBevelBorder());
    statusLabel.setText(" ");

    // main panel
    mainPanel.setLayout(layout);
    mainPanel.setDoubleBuffered(false);
    // The status label is added here and again in showStatusBar; the SOUTH slot holds one
    // component, so it still appears only once.
    mainPanel.add(statusLabel, BorderLayout.SOUTH);
    mainPanel.add(browserPanel, BorderLayout.CENTER);

    // browser panel
    browserPanel.setLayout(layout);
    browserPanel.setDoubleBuffered(false);

    // assemble
    BrowserConfig.setBrowserProperties();
    browser = new HtmlBrowser(browserPanel, this);

    // split pane
    splitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
    splitPane.setDividerSize(3);

    // layout components
    getContentPane().add(splitPane, BorderLayout.CENTER);

    // menu
    setJMenuBar(helpMenu);
  }

  private void loadSettings()
  {
    ViewerProperties props = ViewerProperties.getProperties();

    // load bounds
    size = new Dimension();
    location = new Point();
    size.width = props.getFrameWidth();
    size.height = props.getFrameHeight();
    location.x = props.getFrameX();
    location.y = props.getFrameY();

   // load split pos
   splitOffset = props.getFrameSplitOffset();

   // load max bookmarks
   maxMenuBookmarks = props.getMaxMenuBookmarks();

   // load bookmarks
   bookmarks = props.getBookmarks();
  }

  /**
   * Saves the settings and releases the frame's resources.
   */
  protected void close()
  {
    // save changed content
    saveSettings();

    // close things
    if (exitOnClose)
      System.exit(0);

    // After this point, close() must not run twice, because it calls browser.close() without a
    // null check.
    browser.close();
    // These resources exist only when the store opened successfully.
    if (!storeFailed)
    {
      helpMenu.close();
      helpViewer.closeStores();
      navPanel.release();
      bookmarks.clear();
      mainPanel.removeAll();
      rootPane.removeAll();
      statusLabel.removeAll();
      splitPane.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
      splitPane.setLeftComponent(null);
      splitPane.setRightComponent(null);
      splitPane.removeAll();
    }

    // clear references
    bookList = null;
    bookmarks = null;
    browser = null;
    mainPanel = null;
    helpBase = null;
    helpMenu = null;
    helpViewer = null;
    navPanel = null;
    location = null;
    proportionalFontName = null;
    // The frame is unusable after this; rootPane and the panels are gone.
    rootPane = null;
    searchAction = null;
    size = null;
    statusLabel = null;
    splitPane = null;
    setBackground(null);
    setComponentOrientation(null);
    setForeground(null);
    setFont(null);
    setName(null);
    setTitle(null);
    removeAll();
    dispose();
  }

  /**
   * Displays an HTML page.
   * @param url the URL to go to
   */
  protected void gotoUrl(String url)
  {
    SwingUtilities.invokeLater(new FrameNavigateTask(this, url));
  }

  protected void processWindowEvent(WindowEvent e)
  {
    super.processWindowEvent(e);
    // The superclass handles the event first, so the default close operation has already run
    // before the settings are saved.
    if (e.getID() == WindowEvent.WINDOW_CLOSING)
    {
      close();
    }
  }

  /**
   * Gets the user-selected proportional font name.
   * @return the font name
   */
  protected String getProportionalFontName()
  {
    return proportionalFontName;
  }

  /**
   * Sets the user-selected proportional font name.
   * @param fontName the font name
   */
  protected void setProportionalFontName(String fontName)
  {
    this.proportionalFontName = fontName;
  }

  /**
   * @see com.borland.primetime.help.viewer.BrowserController#updateStatus
   */
  public void updateStatus(String text)
  {
    statusLabel.setText(text);
  }

  /**
   * Shows or hides the status bar.
   * @param show true to show the status bar, false to hide it
   */
  protected void showStatusBar(boolean show)
  {
    if (show)
      mainPanel.add(statusLabel, BorderLayout.SOUTH);
    else
      mainPanel.remove(statusLabel);
    mainPanel.updateUI();
  }


  /**
   * @see com.borland.primetime.help.viewer.BrowserController#updateCopyMenuState
   */
  public void updateCopyMenuState(boolean enable)
  {
    helpMenu.updateCopyMenuState(enable);
  }

  /**
   * @see com.borland.primetime.help.viewer.BrowserController#updateControlStates
   */
  public void updateControlStates(boolean back, boolean forward)
  {
    if (navPanel != null)
    {
      navPanel.setButtonStates(back, forward);
    }
    helpMenu.updateMenuStates(back, forward);
  }

  /**
   * Returns the bookmark list.
   * @return the bookmark list
   */
  protected Bookmarks getBookmarks()
  {
    return bookmarks;
  }

  /**
   * Returns the HelpViewer helper.
   * @return the helper
   */
  public HelpViewer getHelpViewer()
  {
    return helpViewer;
  }

  /**
   * Returns the browser.
   * @return the browser
   */
  protected HtmlBrowser getBrowser()
  {
    return browser;
  }

  /**
   * Sets the JavaDoc book list used in this frame.
   * @param bookList the book list as a comma-delimited string
   */
  protected void setBookList(String bookList)
  {
    this.bookList = bookList;
  }

  /**
   * Returns the JavaDoc book list used in this frame.
   * @return the book list as a comma-delimited string
   */
  protected String getBookList()
  {
    return bookList;
  }

  /**
   * Sets the help base directory of the JavaDocs.
   * @param helpBase the help base directory
   */
  protected void setHelpBase(String helpBase)
  {
    this.helpBase = helpBase.replace('\\', '/');
    if (!this.helpBase.endsWith("/"))
      this.helpBase += '/';
  }

  /**
   * Returns the help base directory used in this frame.
   * @return the help base directory
   */
  protected String getHelpBase()
  {
    return helpBase;
  }

  protected void clearTocSelection()
  {
    navPanel.clearTocSelection();
  }

  /**
   * Returns the class of the first installed look and feel whose name contains the argument,
   * ignoring case; if none matches, the argument itself is treated as a class name.
   */
  private static String findLookAndFeelClass(String name)
  {
    String className = null;
    // check whether the name matches an installed L&F
    UIManager.LookAndFeelInfo[] lnf = UIManager.getInstalledLookAndFeels();
    for (int i = 0; i < lnf.length; i++)
    {
      if (lnf[i].getName().toLowerCase().indexOf(name.toLowerCase()) > -1)
      {
        className = lnf[i].getClassName();
        break;
      }
    }
    if (className == null)
      className = name;
    return className;
  }

  /**
   * Main entry point.
   * @param args command line arguments: look and feel, help base, book list, start page
   */
  public static void main(String[] args)
  {
    Class lookAndFeelClass = null;
    // check for L&F command line arg
    if (args.length > 0)
    {
      String className = findLookAndFeelClass(args[0]);
      try
      {
        // An unknown class name is ignored silently and the default look and feel is kept.
        lookAndFeelClass = ClassAliases.forName(className);
      }
      catch (ClassNotFoundException cnf)
      {}
    }

    if (lookAndFeelClass != null)
    {
      try
      {
        UIManager.setLookAndFeel((LookAndFeel)lookAndFeelClass.newInstance());
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    // assign default arguments
    String helpBase = "";
    String bookList = DefaultBookList;
    String startPage = "qs/shortcuts.html";

    // check for help base argument
    if (args.length > 1)
    {
      helpBase = args[1];
    }

    // check for book list argument
    if (args.length > 2)
    {
      bookList = args[2];
    }

    // check for start page argument
    if (args.length > 3)
    {
      startPage = args[3];
    }

    // allocate the frame
    ViewerFrame frame = new ViewerFrame(null);
    frame.exitOnClose = true;
    frame.setHelpBase(helpBase);
    frame.setBookList(bookList);

    // start listening for commands on standard input
    CommandThread commandThread = new CommandThread();
    commandThread.setIn(System.in);
    commandThread.setViewer(frame);
    commandThread.start();

    // go to the requested page
    int anchor = startPage.indexOf("#");
    if (anchor > 0)
    {
      frame.contextPage = startPage;
      frame.show(frame.contextPage);
    }
    else
    {
      frame.show(startPage);
    }

    // set initial states
    if (frame.navPanel != null)
      frame.navPanel.changeListener.stateChanged(null);

    // report readiness on standard output
    System.out.println(READY);
  }

  /**
   * A utility method for creating a document viewer instance.
   * @param parent The parent of the frame
   * @param helpBase The relative path to the help base of the installation
   * @param bookList A comma-separated list of books to load, if null, loads default book list
   * @return The new document viewer instance
   */
  public static ViewerFrame createViewerFrame(Frame parent,
    String helpBase, String bookList, String startPage)
  {
    if (helpBase == null || helpBase.equals(""))
      helpBase = "";
    if (bookList == null || bookList.equals(""))
      bookList = DefaultBookList;
    if (startPage == null || startPage.equals(""))
      startPage = "qs/shortcuts.html";

    // allocate the frame
     ViewerFrame frame = new ViewerFrame(parent);
    frame.setHelpBase(helpBase);
    frame.setBookList(bookList);

    // go to the requested page
    frame.show(startPage);

    // set initial states
    if (frame.navPanel != null)
      frame.navPanel.changeListener.stateChanged(null);

    return frame;
  }

  public void show(final String url)
  {
    try
    {
      initializeViewer();
      gotoUrl(url);
      splitPane.updateUI();
    }
    finally
    {
      SwingUtilities.invokeLater(new FrameShownTask(this));
    }
  }

  void showWindow()
  {
    super.show();
  }

  /**
   * Constructor
   * @param parent the parent
   */
  public ViewerFrame(Frame parent)
  {
    super();
    setTitle(HelpStrings.getString(45));
    setHelpBase("");
    setBookList(DefaultBookList);

    try
    {
      createComponents();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private void initializeViewer()
  {
    if (helpViewer == null)
    {
      try
      {
        loadSettings();
        initContent();
        applySettings();

        // set bounds
        setSize(size);
        setLocation(location);

        // set split offsets
        setSplitOffset(splitOffset);

        // set max menu bookmarks
        helpMenu.setMaxMenuBookmarks(maxMenuBookmarks);

        // set icon
        ImageIcon icon = new ImageIcon(getClass().getResource("image/help.gif"));
        setIconImage(icon.getImage());

        // show the not-found page if the help store could not be opened
        if (storeFailed)
          browser.gotoLocation("file:///" + getHelpBase() + "HelpNotFound.html");
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  private class SearchAction extends AbstractAction
  {
    public void actionPerformed(ActionEvent e)
    {
      // A null search term is passed on every F3 press.
      browser.searchFor(null);
    }

    SearchAction()
    {
      super("Search");
    }
  }
}
