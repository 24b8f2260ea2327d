package com.borland.primetime.help.dataset.db;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The type of one column of a tree: how two values compare and how a value is written to and read
 * from the storage file.
 */
public abstract class KeyElement {

  /**
   * Negative when a is below b; this order must be the one the rows are stored in.
   */
  abstract int compare(Object a, Object b);

  abstract void write(DataOutputStream out, Object value) throws IOException;

  /**
   * Must read back exactly what write wrote; the tree format has no per-value length of its own.
   */
  abstract Object read(DataInputStream in) throws IOException;
}
