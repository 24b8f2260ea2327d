// Stand-in for outside code: the host IDE's exception dialog. It prints the exception.
package com.borland.jbuilder.designer;

public class ExceptionDialog
{
  public static void handleException(Exception e)
  {
    e.printStackTrace();
  }
}
