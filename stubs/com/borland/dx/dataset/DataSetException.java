// Stand-in for outside code: the vendor data library's exception.
package com.borland.dx.dataset;

public class DataSetException extends RuntimeException
{
  public DataSetException(String message)
  {
    super(message);
  }
}
