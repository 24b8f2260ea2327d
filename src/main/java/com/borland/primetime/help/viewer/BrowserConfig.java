package com.borland.primetime.help.viewer;

/**
 * Sets the browser engine's system properties; the engine reads them when it is built and when it
 * loads a page.
 */
class BrowserConfig
{
  /**
   * Overwrites these properties each time it is called, including any given on the command line.
   */
  static void setBrowserProperties()
  {
    System.setProperty("ice.pilots.html4.baseFontSize", "12");
    System.setProperty("ice.pilots.html4.minFontSize", "8");
    // The engine's default encoding is the JVM's own file.encoding.
    System.setProperty("ice.pilots.html4.defaultEncoding", System.getProperty("file.encoding"));
    System.setProperty("ice.pilots.html4.imageAnimation", "true");
    System.setProperty("ice.pilots.html4.cssCursor", "true");
    System.setProperty("ice.pilots.html4.selectButton", "left");
    System.setProperty("ice.pilots.html4.scrollButton", "none");
    System.setProperty("ice.browser.scroll", "smooth");
  }
}
