package com.borland.primetime.help.viewer;

/**
 * Shows the viewer dialog once the queued page load has run.
 */
class DialogShownTask implements Runnable
{
  private final ViewerDialog dialog;

  DialogShownTask(ViewerDialog dialog)
  {
    this.dialog = dialog;
  }

  public void run()
  {
    // Queued after the navigate task; the event queue runs tasks in order.
    dialog.showDialog();
  }
}
