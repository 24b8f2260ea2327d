package com.borland.primetime.help.viewer;

/**
 * Shows the viewer frame once the queued page load has run.
 */
class FrameShownTask implements Runnable
{
  private final ViewerFrame frame;

  FrameShownTask(ViewerFrame frame)
  {
    this.frame = frame;
  }

  public void run()
  {
    // Queued after the navigate task; the event queue runs tasks in order.
    frame.showWindow();
  }
}
