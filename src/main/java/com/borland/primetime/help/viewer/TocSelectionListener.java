package com.borland.primetime.help.viewer;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

/**
 * Opens the topic of the contents entry the user selects.
 */
class TocSelectionListener implements TreeSelectionListener
{
  private final TocPanel panel;

  TocSelectionListener(TocPanel panel)
  {
    this.panel = panel;
  }

  public void valueChanged(TreeSelectionEvent e)
  {
    // clearing the selection gives no path
    if (e.getNewLeadSelectionPath() != null)
      panel.showTopic(panel.tocTree.getTopicName(e.getNewLeadSelectionPath()));
  }
}
