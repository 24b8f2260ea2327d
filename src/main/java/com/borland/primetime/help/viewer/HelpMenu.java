/*
 * Builds the viewer frame's File, Edit, View and Bookmarks menus and routes every item through one
 * actionPerformed to the frame, its HtmlBrowser or its HelpViewer. setViewerFrame has to come
 * before any item is used, because actionPerformed and the File menu listener read the frame
 * without checking it. Public methods let the frame set the copy, back and forward states and the
 * checked encoding. The Bookmarks menu is rebuilt from the frame's Bookmarks after each add or
 * clear. close empties the bar and drops the frame.
 */
package com.borland.primetime.help.viewer;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The viewer frame's menus: print, close, copy, find, back and forward, zoom, status bar, font,
 * encoding and bookmarks.
 */
public class HelpMenu extends JMenuBar implements ActionListener
{
  /**
   * Texts of the Encoding items; a clicked item's text goes to the browser's setEncoding as it is.
   */
  private static final String[] ENCODINGS = { "ISO-8859-1", "UTF-8", "windows-1252", "Shift_JIS",
    "EUC-JP", "ISO-2022-JP", "GB2312", "Big5", "EUC-KR" };

  private ViewerFrame frame;
  /**
   * How many of the latest bookmarks the menu lists; changed by setMaxMenuBookmarks, which
   * rebuilds the menu.
   */
  private int maxMenuBookmarks = ViewerFrame.MAX_MENU_BOOKMARKS;

  private final JMenuItem printItem = new JMenuItem("Print");
  private final JCheckBoxMenuItem printImageItem = new JCheckBoxMenuItem("Print images");
  private final JMenuItem closeItem = new JMenuItem("Close");
  private final JMenuItem copyItem = new JMenuItem("Copy");
  private final JMenuItem findItem = new JMenuItem("Find...");
  private final JMenuItem backItem = new JMenuItem("Back");
  private final JMenuItem forwardItem = new JMenuItem("Forward");
  private final JMenuItem zoomInItem = new JMenuItem("Zoom in");
  private final JMenuItem zoomOutItem = new JMenuItem("Zoom out");
  private final JMenuItem zoomNormalItem = new JMenuItem("Normal size");
  private final JCheckBoxMenuItem statusBarItem = new JCheckBoxMenuItem("Status bar", true);
  private final JMenuItem fontItem = new JMenuItem("Font...");
  private final JMenu encodingMenu = new JMenu("Encoding");
  private final ButtonGroup encodingGroup = new ButtonGroup();
  private final JMenu bookmarkMenu = new JMenu("Bookmarks");
  private final JMenuItem addBookmarkItem = new JMenuItem("Add bookmark");
  private final JMenuItem clearBookmarksItem = new JMenuItem("Clear bookmarks");

  public HelpMenu()
  {
    JMenu file = new JMenu("File");
    addItem(file, printItem, KeyEvent.VK_P);
    addItem(file, printImageItem, 0);
    file.addSeparator();
    addItem(file, closeItem, KeyEvent.VK_W);
    add(file);
    // the check shows the browser's setting, which the frame takes from the stored settings
    file.addMenuListener(new MenuListener()
    {
      public void menuSelected(MenuEvent e)
      {
        // Read each time the File menu opens, so the check follows the browser's current setting.
        printImageItem.setSelected(frame.getBrowser().getPrintImage());
      }
      public void menuDeselected(MenuEvent e) {}
      public void menuCanceled(MenuEvent e) {}
    });

    JMenu edit = new JMenu("Edit");
    addItem(edit, copyItem, KeyEvent.VK_C);
    addItem(edit, findItem, KeyEvent.VK_F);
    add(edit);

    JMenu view = new JMenu("View");
    addItem(view, backItem, 0);
    addItem(view, forwardItem, 0);
    // Back and forward use Alt with the arrow keys rather than addItem's Ctrl, so they are added
    // with key 0 and given accelerators here.
    backItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK));
    forwardItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK));
    view.addSeparator();
    // Ctrl with the keypad plus and minus keys, and Ctrl+0 for normal size.
    addItem(view, zoomInItem, KeyEvent.VK_ADD);
    addItem(view, zoomOutItem, KeyEvent.VK_SUBTRACT);
    addItem(view, zoomNormalItem, KeyEvent.VK_0);
    view.addSeparator();
    addItem(view, statusBarItem, 0);
    addItem(view, fontItem, 0);
    for (int i = 0; i < ENCODINGS.length; i++)
    {
      JRadioButtonMenuItem item = new JRadioButtonMenuItem(ENCODINGS[i]);
      // One ButtonGroup, so checking an encoding unchecks the others; none is checked until a
      // click or selectEncodingMenu.
      encodingGroup.add(item);
      addItem(encodingMenu, item, 0);
    }
    view.add(encodingMenu);
    add(view);

    add(bookmarkMenu);
    // Back and forward start disabled until the frame reports history.
    updateMenuStates(false, false);
  }

  private void addItem(JMenu menu, JMenuItem item, int key)
  {
    // A key of 0 means no accelerator; any other key gets Ctrl.
    if (key != 0)
      item.setAccelerator(KeyStroke.getKeyStroke(key, InputEvent.CTRL_DOWN_MASK));
    item.addActionListener(this);
    menu.add(item);
  }

  public void setViewerFrame(ViewerFrame frame)
  {
    this.frame = frame;
    // The bookmark menu needs the frame, so it is first filled here; until then it is empty.
    rebuildBookmarkMenu();
  }

  public void setMaxMenuBookmarks(int max)
  {
    maxMenuBookmarks = max;
    rebuildBookmarkMenu();
  }

  /**
   * Shows the most recent bookmarks, at most maxMenuBookmarks of them.
   */
  private void rebuildBookmarkMenu()
  {
    bookmarkMenu.removeAll();
    bookmarkMenu.add(addBookmarkItem);
    bookmarkMenu.add(clearBookmarksItem);
    // Removing before adding keeps exactly one listener on each fixed item however often the menu
    // is rebuilt; removeAll takes items off the menu, not their listeners.
    addBookmarkItem.removeActionListener(this);
    clearBookmarksItem.removeActionListener(this);
    addBookmarkItem.addActionListener(this);
    clearBookmarksItem.addActionListener(this);
    Bookmarks bookmarks = frame == null ? null : frame.getBookmarks();
    if (bookmarks == null || bookmarks.size() == 0)
      return;
    bookmarkMenu.addSeparator();
    // Starts at size minus the limit, not below 0: with 12 bookmarks and a limit of 10, entries 2
    // to 11 show, oldest first.
    for (int i = Math.max(0, bookmarks.size() - maxMenuBookmarks); i < bookmarks.size(); i++)
    {
      JMenuItem item = new JMenuItem(bookmarks.getTitle(i));
      // The URL travels in the action command; the last branch of actionPerformed navigates to it.
      item.setActionCommand(bookmarks.getUrl(i));
      item.addActionListener(this);
      bookmarkMenu.add(item);
    }
  }

  public void selectEncodingMenu(String encoding)
  {
    for (int i = 0; i < encodingMenu.getItemCount(); i++)
    {
      JMenuItem item = encodingMenu.getItem(i);
      // Case is ignored, so "utf-8" checks UTF-8; a name not listed changes nothing.
      if (item.getText().equalsIgnoreCase(encoding))
        item.setSelected(true);
    }
  }

  public void updateCopyMenuState(boolean enable)
  {
    copyItem.setEnabled(enable);
  }

  public void updateMenuStates(boolean back, boolean forward)
  {
    backItem.setEnabled(back);
    forwardItem.setEnabled(forward);
  }

  public void actionPerformed(ActionEvent e)
  {
    Object source = e.getSource();
    HtmlBrowser browser = frame.getBrowser();
    HelpViewer viewer = frame.getHelpViewer();
    // Items are told apart by identity; bookmark entries match none of the fields and reach the
    // final branch.
    if (source == printItem)
      new HelpPrinter(browser).printDoc();
    else if (source == printImageItem)
      browser.setPrintImage(printImageItem.isSelected());
    else if (source == closeItem)
      frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
    else if (source == copyItem)
      browser.copy();
    else if (source == findItem)
      viewer.showFindDialog();
    else if (source == backItem)
      viewer.goBack();
    else if (source == forwardItem)
      viewer.goForward();
    else if (source == zoomInItem)
      viewer.zoomIn();
    else if (source == zoomOutItem)
      viewer.zoomOut();
    else if (source == zoomNormalItem)
      viewer.resetZoom();
    else if (source == statusBarItem)
      frame.showStatusBar(statusBarItem.isSelected());
    else if (source == fontItem)
      chooseFont(browser);
    else if (source == addBookmarkItem)
    {
      // A page without a location adds nothing.
      if (browser.getLocation() != null)
      {
        frame.getBookmarks().add(browser.getTitle(), browser.getLocation());
        rebuildBookmarkMenu();
      }
    }
    else if (source == clearBookmarksItem)
    {
      frame.getBookmarks().clear();
      rebuildBookmarkMenu();
    }
    else if (((JMenuItem)source).getParent() == encodingMenu.getPopupMenu())
    {
      // Encoding items have no fields and are recognised by their popup; the reload makes the new
      // encoding show.
      browser.setEncoding(((JMenuItem)source).getText());
      reload(browser);
    }
    else
      viewer.navigateTo(e.getActionCommand());
  }

  /**
   * Loads the page again, so that a new font or encoding shows.
   */
  private void reload(HtmlBrowser browser)
  {
    // Without a location nothing is reloaded and the setting waits for the next page.
    if (browser.getLocation() != null)
      browser.showDocument(browser.getLocation());
  }

  private void chooseFont(HtmlBrowser browser)
  {
    String[] names = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
    // Offers every installed font family with the frame's stored proportional font preselected;
    // Cancel gives null.
    Object name = JOptionPane.showInputDialog(frame, null, fontItem.getText(),
      JOptionPane.PLAIN_MESSAGE, null, names, frame.getProportionalFontName());
    if (name != null)
    {
      Font font = browser.getBrowserFont();
      // Only the family changes; style and size come from the browser's current font, and the name
      // is kept on the frame too.
      frame.setProportionalFontName((String)name);
      browser.setProportionalFont(new Font((String)name, font.getStyle(), font.getSize()));
      reload(browser);
    }
  }

  public void close()
  {
    bookmarkMenu.removeAll();
    removeAll();
    frame = null;
  }
}
