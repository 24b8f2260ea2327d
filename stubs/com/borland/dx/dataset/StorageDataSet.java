// Stand-in for outside code: the vendor data library's StorageDataSet, reduced to a DataSet that
// holds its rows in memory.
package com.borland.dx.dataset;

import java.util.Vector;

public class StorageDataSet extends DataSet
{
  private String[] columns = new String[0];
  private final Vector rows = new Vector();

  protected void setColumnNames(String[] names)
  {
    columns = names;
  }

  protected void addRow(Object[] values)
  {
    rows.addElement(values);
  }

  /**
   * Rows are only added by the subclass that provides them, so the data set is read-only anyway.
   */
  public void setReadOnly(boolean readOnly)
  {
  }

  public int getRowCount()
  {
    return rows.size();
  }

  public Object getObject(int row, String column)
  {
    for (int i = 0; i < columns.length; i++)
    {
      if (columns[i].equals(column))
        return ((Object[])rows.elementAt(row))[i];
    }
    throw new DataSetException("no column " + column);
  }

  public void close()
  {
    super.close();
    rows.removeAllElements();
  }
}
