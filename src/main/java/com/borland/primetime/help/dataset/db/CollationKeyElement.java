package com.borland.primetime.help.dataset.db;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A column holding the bytes of a CollationKey, compared as unsigned bytes, which orders them as
 * the collator orders their texts.
 */
public class CollationKeyElement extends KeyElement {

  int compare(Object a, Object b) {
    byte[] x = (byte[]) a;
    byte[] y = (byte[]) b;
    int n = Math.min(x.length, y.length);
    for (int i = 0; i < n; i++) {
      // Unsigned, so byte 0xFF is greater than 0x01 (difference 254), as in the collation key
      // order.
      int d = (x[i] & 0xff) - (y[i] & 0xff);
      if (d != 0)
        return d;
    }
    // A key that is a prefix of the other sorts first.
    return x.length - y.length;
  }

  void write(DataOutputStream out, Object value) throws IOException {
    byte[] data = (byte[]) value;
    // Length-prefixed, so read knows how many bytes to take back.
    out.writeInt(data.length);
    out.write(data);
  }

  Object read(DataInputStream in) throws IOException {
    byte[] data = new byte[in.readInt()];
    in.readFully(data);
    return data;
  }
}
