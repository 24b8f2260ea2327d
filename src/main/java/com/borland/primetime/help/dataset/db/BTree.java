package com.borland.primetime.help.dataset.db;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A named tree of a Storage: rows kept in order over all their columns, one shared Key buffer and
 * a cursor. Searches look at column 0 only and land on the first row not below the key.
 */
public class BTree {
  private final Storage storage;
  private final String name;
  private final KeyElement[] layout;
  private final Key key;
  private final ArrayList<Object[]> rows = new ArrayList<Object[]>();
  /**
   * -1 until the first search; nextKey from here starts at the first row.
   */
  private int cursor = -1;
  // column 0 of the last search; nextKey reports against it
  private Object searched;

  public BTree(Storage storage, String name, KeyElement[] layout, boolean create) throws IOException {
    this.storage = storage;
    this.name = name;
    this.layout = layout;
    key = new Key(layout);
    if (!create)
      read(storage.getTree(name));
  }

  public Key getKey() {
    return key;
  }

  public int getCount() {
    return rows.size();
  }

  /**
   * Finds the first row whose column 0 is not below the key's. Only an exact match (or any row,
   * when column 0 of the key was never set) is loaded into the key, so a caller can add the key
   * it looked for when it is missing.
   */
  public int findKey() {
    int found = seek();
    if (found == Key.FOUND_EXACT)
      load();
    return found;
  }

  /**
   * Like findKey, but loads the row found even when it is greater than the key; returns its
   * position, or -1 when every row is below the key.
   */
  public int findKeyPosition() {
    if (seek() == Key.FOUND_NOTHING)
      return -1;
    load();
    return cursor;
  }

  /**
   * Moves the cursor to the next row and loads it; FOUND_EXACT while its column 0 equals that of
   * the last search.
   */
  public int nextKey() {
    // The cursor stops at rows.size(), so further calls keep returning FOUND_NOTHING.
    if (cursor < rows.size())
      cursor++;
    if (cursor == rows.size())
      return Key.FOUND_NOTHING;
    load();
    return state(rows.get(cursor));
  }

  /**
   * Adds the key's values as a row in its place; a row equal in every column is kept once.
   */
  public void addKey() {
    int lo = 0;
    int hi = rows.size();
    // Rows stay sorted ascending over all columns; c < 0 means the row at mid is below the key.
    while (lo < hi) {
      int mid = (lo + hi) >>> 1;
      int c = key.compareRow(rows.get(mid));
      if (c == 0)
        return;
      if (c < 0)
        lo = mid + 1;
      else
        hi = mid;
    }
    // The buffer is shared and reused, so the row gets its own array; the values in it are the
    // same objects, not copies.
    rows.add(lo, key.values.clone());
  }

  /**
   * Hands the rows to the storage, which writes them when it is closed.
   */
  public void save() throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // Format: the row count, then for each column a presence flag and, when present, the value as
    // its element writes it.
    out.writeInt(rows.size());
    for (Object[] row : rows) {
      for (int i = 0; i < layout.length; i++) {
        out.writeBoolean(row[i] != null);
        if (row[i] != null)
          layout[i].write(out, row[i]);
      }
    }
    out.flush();
    storage.putTree(name, bytes.toByteArray());
  }

  private void read(byte[] data) throws IOException {
    if (data == null)
      throw new IOException("No tree " + name + " in " + storage);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    // A count of zero or less gives an empty tree.
    for (int n = in.readInt(); n > 0; n--) {
      Object[] row = new Object[layout.length];
      for (int i = 0; i < layout.length; i++) {
        if (in.readBoolean())
          row[i] = layout[i].read(in);
      }
      rows.add(row);
    }
  }

  private int seek() {
    // Recorded before the search, so later nextKey calls report against this value even if the key
    // changes in between.
    searched = key.values[0];
    int lo = 0;
    int hi = rows.size();
    while (lo < hi) {
      int mid = (lo + hi) >>> 1;
      // Lower bound on column 0: rows sorted on all columns are also sorted on column 0. With
      // column 0 of the key unset no row compares below it, and the search lands on row 0.
      if (key.compare(0, rows.get(mid)) < 0)
        lo = mid + 1;
      else
        hi = mid;
    }
    cursor = lo;
    return lo == rows.size() ? Key.FOUND_NOTHING : state(rows.get(lo));
  }

  private int state(Object[] row) {
    // With no value searched, every row counts as an exact match.
    return (searched == null || layout[0].compare(row[0], searched) == 0) ? Key.FOUND_EXACT : Key.FOUND_GREATER_THAN;
  }

  private void load() {
    // Copies references only, so a byte array loaded into the key is the stored row's own array.
    System.arraycopy(rows.get(cursor), 0, key.values, 0, layout.length);
  }
}
