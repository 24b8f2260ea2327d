package com.borland.primetime.help.viewer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Reads the viewer process's output: READY releases the help system waiting for it, other lines
 * are passed on to this process's output.
 */
class ReaderThread extends Thread
{
  private final HelpSystem helpSystem;
  private final Process process;
  private volatile boolean expired;

  ReaderThread(HelpSystem helpSystem)
  {
    super("HelpViewerReader");
    setDaemon(true);
    this.helpSystem = helpSystem;
    // The process is taken once, here; the thread keeps reading this one only.
    this.process = HelpSystem.getProcess();
  }

  void expire()
  {
    expired = true;
  }

  public void run()
  {
    // the error output is drained as well, so that the viewer never blocks on a full pipe
    final InputStream err = process.getErrorStream();
    Thread errorCopier = new Thread("HelpViewerErrors")
    {
      public void run()
      {
        // Error lines go to this process's error output; READY there also releases the help
        // system.
        copyLines(err, System.err);
      }
    };
    errorCopier.setDaemon(true);
    errorCopier.start();
    copyLines(process.getInputStream(), System.out);
  }

  private void copyLines(InputStream stream, PrintStream out)
  {
    try
    {
      BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
      String line;
      // expire() is seen only after the next line. A blocked readLine ends only when the stream
      // ends.
      while ((line = reader.readLine()) != null && !expired)
      {
        // The READY line is consumed and not passed on.
        if (line.equals(ViewerFrame.READY))
          helpSystem.setReady(true);
        else
          out.println(line);
      }
    }
    catch (IOException e)
    {
    }
  }
}
