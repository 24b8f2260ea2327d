package com.borland.primetime.help.viewer;

/**
 * Watches the viewer process; when it has ended, the help system waiting for it is released.
 */
class MonitorThread extends Thread
{
  private final HelpSystem helpSystem;
  private volatile boolean expired;

  MonitorThread(HelpSystem helpSystem)
  {
    super("HelpViewerMonitor");
    setDaemon(true);
    this.helpSystem = helpSystem;
  }

  void expire()
  {
    expired = true;
  }

  public void run()
  {
    while (!expired)
    {
      // Polled every 500 ms. A process that has ended releases the waiting help system also when
      // it never sent READY.
      if (!helpSystem.isProcessAlive())
      {
        helpSystem.setReady(true);
        return;
      }
      try
      {
        Thread.sleep(500);
      }
      catch (InterruptedException e)
      {
        // An interrupt ends the watch without releasing the help system.
        return;
      }
    }
  }
}
