package com.borland.primetime.help.viewer;

import java.util.Vector;

/**
 * The user's bookmarks: pairs of page title and URL, in the order they were added.
 */
class Bookmarks
{
  /**
   * The two vectors always have the same length; index i of both is one bookmark. Duplicates are
   * kept.
   */
  private final Vector titles = new Vector();
  private final Vector urls = new Vector();

  void add(String title, String url)
  {
    titles.addElement(title);
    urls.addElement(url);
  }

  int size()
  {
    return urls.size();
  }

  String getTitle(int index)
  {
    return (String)titles.elementAt(index);
  }

  String getUrl(int index)
  {
    return (String)urls.elementAt(index);
  }

  void clear()
  {
    titles.removeAllElements();
    urls.removeAllElements();
  }
}
