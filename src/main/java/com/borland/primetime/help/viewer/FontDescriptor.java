package com.borland.primetime.help.viewer;

import java.awt.Font;

/**
 * Reads fonts written as "name-STYLE-size", for example "Dialog-PLAIN-12".
 */
public class FontDescriptor
{
  private static final String[] STYLES = { "PLAIN", "BOLD", "ITALIC", "BOLDITALIC" };

  /**
   * Returns the font the description names, or the fallback when it is not well formed.
   */
  public static Font parse(String spec, Font fallback)
  {
    int sizePos = spec.lastIndexOf('-');
    // The last two dashes split the text, so the name may hold dashes: "Sans-Serif-BOLD-10" gives
    // name "Sans-Serif". With fewer than two dashes, or an empty name, stylePos is at most 0.
    int stylePos = spec.lastIndexOf('-', sizePos - 1);
    if (stylePos <= 0)
      return fallback;
    String style = spec.substring(stylePos + 1, sizePos).toUpperCase();
    for (int i = 0; i < STYLES.length; i++)
    {
      if (STYLES[i].equals(style))
      {
        try
        {
          // The index matches Font.PLAIN, BOLD, ITALIC and BOLD|ITALIC, which are 0 to 3.
          return new Font(spec.substring(0, stylePos), i, Integer.parseInt(spec.substring(sizePos + 1)));
        }
        catch (NumberFormatException e)
        {
          // An empty or non-numeric size, as in "Dialog-PLAIN-", gives the fallback.
          return fallback;
        }
      }
    }
    return fallback;
  }
}
