package com.borland.primetime.help.dataset.db;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A String column, compared char by char (the callers lower-case keys that should ignore case).
 */
public class StringKeyElement extends KeyElement {

  int compare(Object a, Object b) {
    // Compares UTF-16 chars, so "Z" sorts before "a".
    return ((String) a).compareTo((String) b);
  }

  void write(DataOutputStream out, Object value) throws IOException {
    // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
    out.writeUTF((String) value);
  }

  Object read(DataInputStream in) throws IOException {
    return in.readUTF();
  }
}
