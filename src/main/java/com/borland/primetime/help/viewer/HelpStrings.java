package com.borland.primetime.help.viewer;

/**
 * The viewer's string table. Its texts are not part of this source: each index gives a marker
 * made from the index, such as "#45".
 */
public class HelpStrings
{
  public static String getString(int index)
  {
    // Any int gives its marker, e.g. 45 gives "#45" and -1 gives "#-1".
    return "#" + index;
  }
}
