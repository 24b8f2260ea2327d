package com.borland.primetime.help.viewer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ViewerFrame$SearchAction extends AbstractAction {

  final ViewerFrame frame;

  public void actionPerformed(ActionEvent e)
  {
    // A null search term is passed on every F3 press.
    ViewerFrame.getBrowserOf(frame).searchFor(null);
  }

  
ViewerFrame$SearchAction(ViewerFrame frame) {
    super("Search");

    this.frame = frame;
  }

}
