// Stand-in for outside code: the host IDE's tool bar pane. Only the members HelpToolBarPane uses.
package com.borland.primetime.actions;

import javax.swing.JToolBar;

public class ActionToolBarPane extends JToolBar
{
  /**
   * @param context the object whose actions the pane shows
   */
  public ActionToolBarPane(Object context)
  {
    rebuildComplete(true);
  }

  /**
   * Called after the pane has (re)built its tool bars.
   */
  protected void rebuildComplete(boolean state)
  {
  }
}
