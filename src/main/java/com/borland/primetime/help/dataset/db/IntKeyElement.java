/*
 * Stores an int column of a tree as a boxed Integer, ordered numerically and written as the four
 * bytes of DataOutputStream.writeInt.
 */
package com.borland.primetime.help.dataset.db;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An int column.
 */
public class IntKeyElement extends KeyElement {

  int compare(Object a, Object b) {
    return Integer.compare((Integer) a, (Integer) b);
  }

  void write(DataOutputStream out, Object value) throws IOException {
    out.writeInt((Integer) value);
  }

  Object read(DataInputStream in) throws IOException {
    // Autoboxed to Integer, the type that compare and Key.getIntElement cast to.
    return in.readInt();
  }
}
