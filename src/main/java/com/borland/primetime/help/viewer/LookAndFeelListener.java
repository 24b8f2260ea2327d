package com.borland.primetime.help.viewer;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.IOException;

import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;

/**
 * Passes a change of the host's look and feel on to the viewer: to the viewer process as a
 * LAF_CHANGE command, or to the viewer frame in this process.
 */
class LookAndFeelListener implements PropertyChangeListener
{
  private final HelpSystem helpSystem;

  LookAndFeelListener(HelpSystem helpSystem)
  {
    this.helpSystem = helpSystem;
  }

  public void propertyChange(PropertyChangeEvent e)
  {
    // Other properties, and a change to no look and feel, are ignored.
    if (!"lookAndFeel".equals(e.getPropertyName()) || e.getNewValue() == null)
      return;
    if (HelpSystem.separateProcess)
    {
      BufferedWriter writer = helpSystem.getWriter();
      if (writer != null)
      {
        try
        {
          // One line: the LAF_CHANGE prefix followed by the look and feel's class name.
          writer.write(ViewerFrame.LAF_CHANGE + ((LookAndFeel)e.getNewValue()).getClass().getName());
          writer.newLine();
          // Flushed so the viewer process gets the command now and not when the buffer fills.
          writer.flush();
        }
        catch (IOException ex)
        {
        }
      }
    }
    else if (helpSystem.getViewerFrame() != null)
    {
      // Without a frame in this process there is nothing to update.
      SwingUtilities.updateComponentTreeUI(helpSystem.getViewerFrame());
    }
  }
}
