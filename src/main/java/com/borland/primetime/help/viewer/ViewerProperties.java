/*
 * Loads the viewer's settings lazily into one shared instance, from helpviewer.properties under
 * the settings root. Every value set through it goes into two tables: values, which the getters
 * read, and changed, which holds only what this process set. save rereads the file, lays the
 * changed entries over it, writes the result and empties changed. Settings that another process
 * stored after this one loaded therefore survive, unless this one set the same keys. Typed getters
 * fall back to a default when a key is missing or not a number. Bookmarks are kept as a count plus
 * numbered title and url keys.
 */
package com.borland.primetime.help.viewer;

import com.borland.primetime.properties.PropertyManager;

import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The viewer's settings, kept between runs in "helpviewer.properties" in the settings folder.
 * Only the settings changed in this process are written, so a help system and the viewer process
 * it drives do not overwrite each other's settings.
 */
class ViewerProperties
{
  /**
   * Created and loaded on the first getProperties call; getProperties and save both synchronize on
   * the class.
   */
  private static ViewerProperties instance;

  /**
   * values holds the file's contents plus every change; changed holds only the keys set since the
   * last successful save.
   */
  private final Properties values = new Properties();
  private final Properties changed = new Properties();

  static synchronized ViewerProperties getProperties()
  {
    if (instance == null)
    {
      instance = new ViewerProperties();
      instance.load();
    }
    return instance;
  }

  /**
   * Writes the changed settings.
   */
  static synchronized void save()
  {
    // Nothing is written when the settings were never loaded or nothing changed, so the file stays
    // untouched.
    if (instance == null || instance.changed.isEmpty())
      return;
    File file = getFile();
    Properties stored = new Properties();
    try
    {
      // Example: another process stored font.size=14 after this one loaded, and this one set only
      // frame.x. The file then keeps font.size=14 and gets the new frame.x.
      readFile(file, stored);
      stored.putAll(instance.changed);
      // Creates the settings folder when it does not exist yet, so the stream below can open the
      // file.
      file.getParentFile().mkdirs();
      OutputStream out = new FileOutputStream(file);
      try
      {
        stored.store(out, null);
      }
      finally
      {
        out.close();
      }
      // changed is cleared only after a successful write, so a failed save keeps the changes for
      // the next call.
      instance.changed.clear();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  static File getFile()
  {
    return new File(PropertyManager.getSettingsRootUrl().getFile(), "helpviewer.properties");
  }

  private static void readFile(File file, Properties into) throws IOException
  {
    // A missing file is not an error: the table stays empty and every getter returns its default.
    if (!file.exists())
      return;
    InputStream in = new FileInputStream(file);
    try
    {
      into.load(in);
    }
    finally
    {
      in.close();
    }
  }

  private void load()
  {
    try
    {
      readFile(getFile(), values);
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  private void set(String name, String value)
  {
    values.setProperty(name, value);
    changed.setProperty(name, value);
  }

  private int getInt(String name, int defaultValue)
  {
    try
    {
      // A missing key yields "", which fails to parse and so gives the default. Surrounding spaces
      // are trimmed, so " 640 " gives 640.
      return Integer.parseInt(values.getProperty(name, "").trim());
    }
    catch (NumberFormatException e)
    {
      return defaultValue;
    }
  }

  private void setInt(String name, int value)
  {
    set(name, Integer.toString(value));
  }

  int getFrameWidth() { return getInt("frame.width", 800); }
  void setFrameWidth(int value) { setInt("frame.width", value); }
  int getFrameHeight() { return getInt("frame.height", 600); }
  void setFrameHeight(int value) { setInt("frame.height", value); }
  int getFrameX() { return getInt("frame.x", 50); }
  void setFrameX(int value) { setInt("frame.x", value); }
  int getFrameY() { return getInt("frame.y", 50); }
  void setFrameY(int value) { setInt("frame.y", value); }
  int getFrameSplitOffset() { return getInt("frame.splitOffset", 220); }
  void setFrameSplitOffset(int value) { setInt("frame.splitOffset", value); }
  int getMaxMenuBookmarks() { return getInt("bookmarks.max", ViewerFrame.MAX_MENU_BOOKMARKS); }
  void setMaxMenuBookmarks(int value) { setInt("bookmarks.max", value); }

  int getDialogWidth() { return getInt("dialog.width", 600); }
  void setDialogWidth(int value) { setInt("dialog.width", value); }
  int getDialogHeight() { return getInt("dialog.height", 450); }
  void setDialogHeight(int value) { setInt("dialog.height", value); }
  int getDialogX() { return getInt("dialog.x", 100); }
  void setDialogX(int value) { setInt("dialog.x", value); }
  int getDialogY() { return getInt("dialog.y", 100); }
  void setDialogY(int value) { setInt("dialog.y", value); }

  String getFontName() { return values.getProperty("font.name", "SansSerif"); }
  void setFontName(String value) { set("font.name", value); }
  int getFontStyle() { return getInt("font.style", Font.PLAIN); }
  void setFontStyle(int value) { setInt("font.style", value); }
  int getFontSize() { return getInt("font.size", 12); }
  void setFontSize(int value) { setInt("font.size", value); }

  String getEncoding() { return values.getProperty("encoding"); }
  void setEncoding(String value) { set("encoding", value); }

  /**
   * Any value other than exactly "false", including a missing one, counts as true.
   */
  boolean isPrintImage() { return !"false".equals(values.getProperty("print.image")); }
  void setPrintImage(boolean value) { set("print.image", String.valueOf(value)); }

  Bookmarks getBookmarks()
  {
    Bookmarks bookmarks = new Bookmarks();
    // A title or url missing for an index below the count comes back as an empty string.
    int count = getInt("bookmarks.count", 0);
    for (int i = 0; i < count; i++)
      bookmarks.add(values.getProperty("bookmark." + i + ".title", ""), values.getProperty("bookmark." + i + ".url", ""));
    return bookmarks;
  }

  void setBookmarks(Bookmarks bookmarks)
  {
    // entries beyond the count are not read
    setInt("bookmarks.count", bookmarks.size());
    for (int i = 0; i < bookmarks.size(); i++)
    {
      set("bookmark." + i + ".title", bookmarks.getTitle(i));
      set("bookmark." + i + ".url", bookmarks.getUrl(i));
    }
  }
}
