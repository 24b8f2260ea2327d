package com.borland.primetime.help.dataset.db;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One file holding several named trees: the number of trees, then for each its name and its
 * saved rows. The file is read whole when opened and, when opened for writing, written whole on
 * close.
 */
public class Storage {
  private final String path;
  private final boolean write;
  /**
   * Keeps trees in the order they were first read or put; replacing a tree keeps its place in the
   * file.
   */
  private final Map<String, byte[]> trees = new LinkedHashMap<String, byte[]>();

  /**
   * The second argument (always 4) is taken for the callers; this format has no use for it.
   * With create the file starts empty, otherwise its trees are read.
   */
  public Storage(String path, int n, boolean create, boolean write) throws IOException {
    this.path = path;
    this.write = write;
    if (!create) {
      // A missing file throws here unless create is set.
      DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
      try {
        for (int count = in.readInt(); count > 0; count--) {
          String name = in.readUTF();
          // Each tree is its name, the length of its data, then the data as BTree.save produced
          // it.
          byte[] data = new byte[in.readInt()];
          in.readFully(data);
          trees.put(name, data);
        }
      } finally {
        in.close();
      }
    }
  }

  byte[] getTree(String name) {
    return trees.get(name);
  }

  void putTree(String name, byte[] data) {
    trees.put(name, data);
  }

  public void close() throws IOException {
    // A storage not opened for writing writes nothing; trees put into it are lost.
    if (!write)
      return;
    // The file is replaced whole on each close.
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
    try {
      out.writeInt(trees.size());
      for (Map.Entry<String, byte[]> tree : trees.entrySet()) {
        // writeUTF fails for a name over 65535 encoded bytes.
        out.writeUTF(tree.getKey());
        out.writeInt(tree.getValue().length);
        out.write(tree.getValue());
      }
    } finally {
      out.close();
    }
  }

  public String toString() {
    return path;
  }
}
