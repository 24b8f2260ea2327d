package com.borland.primetime.help.viewer;

/**
 * The window that holds an HtmlBrowser; the browser reports its state back through it.
 */
public interface BrowserController
{
  /**
   * Shows a status text, such as the page's location.
   */
  public void updateStatus(String text);

  /**
   * Enables or disables copying, depending on whether text is selected.
   */
  public void updateCopyMenuState(boolean enable);

  /**
   * Enables or disables going back and forward in the history.
   */
  public void updateControlStates(boolean back, boolean forward);

  /**
   * Returns the helper that resolves help links for this window.
   */
  public HelpViewer getHelpViewer();
}
