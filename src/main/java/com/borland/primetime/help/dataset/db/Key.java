package com.borland.primetime.help.dataset.db;

import java.util.Arrays;

/**
 * The row buffer of one tree: values are set here before a search or an add, and a search or a
 * cursor move loads the row it lands on back into it.
 */
public class Key {
  public static final int FOUND_EXACT = 0;
  public static final int FOUND_GREATER_THAN = 1;
  /**
   * Returned when every row is below the key or the cursor has passed the last row.
   */
  public static final int FOUND_NOTHING = -1;

  final KeyElement[] layout;
  final Object[] values;

  Key(KeyElement[] layout) {
    this.layout = layout;
    values = new Object[layout.length];
  }

  public void setElement(int index, String value) {
    values[index] = value;
  }

  public void setElement(int index, int value) {
    values[index] = value;
  }

  /**
   * Sets a byte column to the first len bytes of data; without copy the array itself is kept when
   * it has exactly len bytes.
   */
  public void setElement(int index, byte[] data, int len, boolean copy) {
    // A kept array is not copied, so later changes to it show in the key and in any row added from
    // it. A len above data.length pads with zero bytes.
    values[index] = (copy || len != data.length) ? Arrays.copyOf(data, len) : data;
  }

  public int getIntElement(int index) {
    // An unset column throws NullPointerException here on unboxing.
    return (Integer) values[index];
  }

  public String getStringElement(int index) {
    return (String) values[index];
  }

  /**
   * Compares one column of a stored row with this buffer; an unset value sorts first.
   */
  int compare(int index, Object[] row) {
    Object a = row[index];
    Object b = values[index];
    // An unset value sorts before any set one: row null with key set gives -1, row set with key
    // null gives 1, both null give 0. Positive means the row is above the key.
    if (a == null || b == null)
      return (a == null ? 0 : 1) - (b == null ? 0 : 1);
    return layout[index].compare(a, b);
  }

  /**
   * Compares a stored row with this buffer over all columns in order.
   */
  int compareRow(Object[] row) {
    for (int i = 0; i < values.length; i++) {
      int c = compare(i, row);
      if (c != 0)
        return c;
    }
    return 0;
  }
}
