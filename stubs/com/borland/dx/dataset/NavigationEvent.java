// Stand-in for outside code: the vendor data library's navigation event; its source is the DataSet.
package com.borland.dx.dataset;

import java.util.EventObject;

public class NavigationEvent extends EventObject
{
  public NavigationEvent(DataSet source)
  {
    super(source);
  }
}
