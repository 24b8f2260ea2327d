package com.borland.primetime.help.viewer;

/**
 * Opens a help page in the viewer dialog; queued on the event thread by ViewerDialog.gotoUrl.
 */
class DialogNavigateTask implements Runnable
{
  private final ViewerDialog dialog;
  private final String url;

  DialogNavigateTask(ViewerDialog dialog, String url)
  {
    this.dialog = dialog;
    this.url = url;
  }

  public void run()
  {
    // Runs on the event thread, where the help viewer and its browser are used.
    dialog.getHelpViewer().navigateTo(url);
  }
}
