/*
 * Tests BTree through the one Key object each tree exposes, because searches and moves write the
 * row they land on back into that same key. The helpers build a tree with a string column and an
 * int column, add a row by filling the key and calling addKey, and walk every row from the first.
 * The tests cover lower-bound search, row order and duplicate rows, unsigned byte collation, and
 * reading saved trees back from a reopened storage file.
 */
package com.borland.primetime.help.dataset.db;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BTreeTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  static BTree tree(Storage storage, String name, boolean create) throws IOException {
    return new BTree(storage, name, new KeyElement[] {new StringKeyElement(), new IntKeyElement()}, create);
  }

  static void add(BTree tree, String s, int i) {
    tree.getKey().setElement(0, s);
    tree.getKey().setElement(1, i);
    tree.addKey();
  }

  /** Column 1 of every row, first to last. */
  static List<Integer> column1(BTree tree) {
    List<Integer> values = new ArrayList<Integer>();
    tree.getKey().setElement(0, "");
    // findKeyPosition gives -1 when no row sorts at or after the key, as in an empty tree, so the
    // do-while only runs on a hit and stops once nextKey reports FOUND_NOTHING.
    if (tree.findKeyPosition() != -1) {
      do
        values.add(tree.getKey().getIntElement(1));
      while (tree.nextKey() != Key.FOUND_NOTHING);
    }
    return values;
  }

  @Test
  public void searchFindsLowerBoundOnFirstColumn() throws IOException {
    BTree tree = tree(new Storage(tmp.newFile().getPath(), 4, true, true), "t", true);
    add(tree, "b", 2);
    add(tree, "d", 3);
    add(tree, "b", 1);
    Key key = tree.getKey();
    key.setElement(0, "a");
    key.setElement(1, 9);
    // a miss leaves the key as set, so the caller can add it
    assertEquals(Key.FOUND_GREATER_THAN, tree.findKey());
    assertEquals("a", key.getStringElement(0));
    assertEquals(9, key.getIntElement(1));
    // Position 0 is the lower bound of "a", and the row found there, ("b", 1), is loaded into the
    // key.
    assertEquals(0, tree.findKeyPosition());
    assertEquals("b", key.getStringElement(0));
    key.setElement(0, "b");
    assertEquals(Key.FOUND_EXACT, tree.findKey());
    assertEquals(1, key.getIntElement(1));
    // nextKey answers FOUND_EXACT while the row still matches the searched "b", FOUND_GREATER_THAN
    // once it moves past it to ("d", 3), and FOUND_NOTHING after the last row.
    assertEquals(Key.FOUND_EXACT, tree.nextKey());
    assertEquals(2, key.getIntElement(1));
    assertEquals(Key.FOUND_GREATER_THAN, tree.nextKey());
    assertEquals("d", key.getStringElement(0));
    assertEquals(Key.FOUND_NOTHING, tree.nextKey());
    key.setElement(0, "e");
    // "e" sorts after every row, so both kinds of search miss.
    assertEquals(Key.FOUND_NOTHING, tree.findKey());
    assertEquals(-1, tree.findKeyPosition());
  }

  @Test
  public void rowsKeepOrderOverAllColumnsAndRepeatsAreKeptOnce() throws IOException {
    BTree tree = tree(new Storage(tmp.newFile().getPath(), 4, true, true), "t", true);
    add(tree, "x", 5);
    add(tree, "x", -1);
    add(tree, "x", 3);
    add(tree, "x", 3);
    add(tree, "w", 7);
    // The second ("x", 3) is not stored again, so five adds leave four rows.
    assertEquals(4, tree.getCount());
    // Rows sort on the string, then on the int compared with its sign: ("w",7), ("x",-1), ("x",3),
    // ("x",5).
    assertEquals(Arrays.asList(7, -1, 3, 5), column1(tree));
  }

  @Test
  public void collationBytesCompareUnsigned() throws IOException {
    BTree tree = new BTree(new Storage(tmp.newFile().getPath(), 4, true, true), "c",
        new KeyElement[] {new CollationKeyElement(), new IntKeyElement()}, true);
    // Compared unsigned, 0x01 0x00 < 0x7f < 0x80, giving insertion indexes 2, 1, 0. Signed bytes
    // would put 0x80 first.
    byte[][] keys = {{(byte) 0x80}, {0x7f}, {0x01, 0x00}};
    for (int i = 0; i < keys.length; i++) {
      tree.getKey().setElement(0, keys[i], keys[i].length, true);
      tree.getKey().setElement(1, i);
      tree.addKey();
    }
    // A zero-length key sorts before every stored key, so the walk starts at the first row.
    tree.getKey().setElement(0, new byte[0], 0, true);
    List<Integer> order = new ArrayList<Integer>();
    tree.findKeyPosition();
    do
      order.add(tree.getKey().getIntElement(1));
    while (tree.nextKey() != Key.FOUND_NOTHING);
    assertEquals(Arrays.asList(2, 1, 0), order);
  }

  @Test
  public void treesReadBackAfterCloseAndReopen() throws IOException {
    String path = new File(tmp.getRoot(), "x.dat").getPath();
    Storage storage = new Storage(path, 4, true, true);
    // Two trees under different names share one storage file.
    BTree first = tree(storage, "first", true);
    BTree second = tree(storage, "second", true);
    add(first, "a", 1);
    add(first, "b", 2);
    add(second, "c", 3);
    // Both trees are saved before the storage is closed, and they are read back under the same
    // names.
    first.save();
    second.save();
    storage.close();

    storage = new Storage(path, 4, false, false);
    first = tree(storage, "first", false);
    // a key never set finds the first row
    assertEquals(Key.FOUND_EXACT, first.findKey());
    assertEquals("a", first.getKey().getStringElement(0));
    assertEquals(Arrays.asList(1, 2), column1(first));
    assertEquals(Arrays.asList(3), column1(tree(storage, "second", false)));
    // With create false, a name that was never created throws IOException instead of making an
    // empty tree.
    try {
      tree(storage, "third", false);
      throw new AssertionError("a missing tree must not open");
    } catch (IOException expected) {
    }
  }
}
