// Stand-in for outside code: the vendor data library's navigation listener.
package com.borland.dx.dataset;

import java.util.EventListener;

public interface NavigationListener extends EventListener
{
  /**
   * The current row of the event's DataSet has moved.
   */
  void navigated(NavigationEvent event);
}
