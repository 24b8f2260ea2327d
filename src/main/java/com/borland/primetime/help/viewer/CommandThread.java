package com.borland.primetime.help.viewer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Reads the commands a parent process sends to the viewer, one a line: a URL opens that page and
 * READY is printed once it is shown; TERMINATE closes the viewer; LAF_CHANGE followed by a look
 * and feel class switches to that look.
 */
class CommandThread extends Thread
{
  private BufferedReader in;
  private ViewerFrame viewer;

  CommandThread()
  {
    super("HelpViewerCommands");
    // A daemon, so a readLine blocked on the parent's stream does not keep the JVM alive.
    setDaemon(true);
  }

  void setIn(InputStream in)
  {
    this.in = new BufferedReader(new InputStreamReader(in));
  }

  void setViewer(ViewerFrame viewer)
  {
    this.viewer = viewer;
  }

  public void run()
  {
    try
    {
      String line;
      // Ends when the parent closes the stream.
      while ((line = in.readLine()) != null)
      {
        // Surrounding spaces are dropped and blank lines skipped.
        final String command = line.trim();
        if (command.length() == 0)
          continue;
        if (command.equals(ViewerFrame.TERMINATE))
        {
          SwingUtilities.invokeAndWait(new Runnable()
          {
            public void run()
            {
              viewer.close();
            }
          });
          // Lines after TERMINATE are never read.
          break;
        }
        if (command.startsWith(ViewerFrame.LAF_CHANGE))
        {
          SwingUtilities.invokeAndWait(new Runnable()
          {
            public void run()
            {
              try
              {
                UIManager.setLookAndFeel(command.substring(ViewerFrame.LAF_CHANGE.length()));
                SwingUtilities.updateComponentTreeUI(viewer);
              }
              catch (Exception e)
              {
                // A look that cannot be set is reported and the loop goes on; no READY is printed
                // for LAF_CHANGE.
                e.printStackTrace();
              }
            }
          });
          continue;
        }
        // Any other line is taken as a page to show.
        SwingUtilities.invokeAndWait(new Runnable()
        {
          public void run()
          {
            viewer.show(command);
          }
        });
        // show() queues the page; this waits until the queued tasks have run
        SwingUtilities.invokeAndWait(new Runnable()
        {
          public void run()
          {
          }
        });
        System.out.println(ViewerFrame.READY);
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    catch (Exception e)
    {
      // READY is still printed so a parent waiting for it is not left waiting; the thread then
      // ends. An IOException prints none.
      e.printStackTrace();
      System.out.println(ViewerFrame.READY);
    }
  }
}
