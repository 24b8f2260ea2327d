package com.borland.primetime.help.viewer;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Lets the help system forget its viewer frame once the frame is closed.
 */
class ViewerWindowListener extends WindowAdapter
{
  private final HelpSystem helpSystem;

  ViewerWindowListener(HelpSystem helpSystem)
  {
    this.helpSystem = helpSystem;
  }

  public void windowClosed(WindowEvent e)
  {
    // windowClosed comes after the frame is disposed, not when the user asks to close it.
    helpSystem.setViewerFrame(null);
  }
}
