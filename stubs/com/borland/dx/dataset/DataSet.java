// Stand-in for outside code: a small working replacement of the vendor data library's DataSet,
// with only the members the help viewer uses. It keeps a current row, locates a typed value on a
// named column and tells its navigation listeners when the current row moves.
package com.borland.dx.dataset;

import java.util.Vector;

public abstract class DataSet
{
  private final Vector listeners = new Vector();
  private int row = -1;
  private boolean open;

  public abstract int getRowCount();

  /**
   * Returns the value of the named column in the given row.
   */
  public abstract Object getObject(int row, String column);

  /**
   * Fills the rows; called by open.
   */
  protected void openData()
  {
  }

  public void open()
  {
    if (open)
      return;
    open = true;
    openData();
    if (getRowCount() > 0)
      goToRow(0);
  }

  public void close()
  {
    open = false;
    row = -1;
  }

  public int getRow()
  {
    return row;
  }

  /**
   * Makes the given row current and tells the listeners when it changed.
   */
  public boolean goToRow(int newRow)
  {
    if (newRow < 0 || newRow >= getRowCount())
      return false;
    if (newRow != row)
    {
      row = newRow;
      NavigationEvent event = new NavigationEvent(this);
      Vector copy = (Vector)listeners.clone();
      for (int i = 0; i < copy.size(); i++)
        ((NavigationListener)copy.elementAt(i)).navigated(event);
    }
    return true;
  }

  public void addNavigationListener(NavigationListener listener)
  {
    listeners.addElement(listener);
  }

  public void removeNavigationListener(NavigationListener listener)
  {
    listeners.removeElement(listener);
  }

  /**
   * Moves the current row as the user types: option 2 goes to the next row, 4 to the previous one;
   * otherwise the first row whose column value is not below the value becomes current (the rows
   * are in the column's order).
   * @param value the typed text
   * @param column the column searched
   * @param options locate options
   * @param enter true when the key was Enter
   * @return true when the current row is set
   */
  public boolean interactiveLocate(String value, String column, int options, boolean enter)
  {
    if ((options & 2) != 0)
      return goToRow(row + 1);
    if ((options & 4) != 0)
      return goToRow(row - 1);
    int count = getRowCount();
    for (int i = 0; i < count; i++)
    {
      if (compareValue(getObject(i, column), value) >= 0)
        return goToRow(i);
    }
    return false;
  }

  /**
   * Compares a column value with a located value.
   */
  protected int compareValue(Object columnValue, String value)
  {
    return String.valueOf(columnValue).compareTo(value);
  }
}
