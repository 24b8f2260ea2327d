package com.borland.primetime.help.viewer;

/**
 * Opens a help page in the viewer frame; queued on the event thread by ViewerFrame.gotoUrl.
 */
class FrameNavigateTask implements Runnable
{
  private final ViewerFrame frame;
  private final String url;

  FrameNavigateTask(ViewerFrame frame, String url)
  {
    this.frame = frame;
    this.url = url;
  }

  public void run()
  {
    // Runs on the event thread, where the help viewer and its browser are used.
    frame.getHelpViewer().navigateTo(url);
  }
}
