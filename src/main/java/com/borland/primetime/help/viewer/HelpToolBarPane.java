/*
 * Action toolbar pane for a help viewer that ignores rebuild completion and whose getHelpViewer
 * returns null.
 */
package com.borland.primetime.help.viewer;

import com.borland.primetime.actions.ActionToolBarPane;

public class HelpToolBarPane
    extends ActionToolBarPane
{

    public HelpToolBarPane (HelpViewer viewer)
    {
        super(viewer);
    }
    protected void rebuildComplete(boolean state){}

    public HelpViewer getHelpViewer(){ return null;}
}
