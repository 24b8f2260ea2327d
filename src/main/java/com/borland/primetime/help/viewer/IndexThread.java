package com.borland.primetime.help.viewer;

import com.borland.primetime.help.dataset.db.BTree;
import com.borland.primetime.help.dataset.db.Key;

/**
 * Reads the keyword index once in the background, from its first entry to its last.
 */
class IndexThread extends Thread
{
  private final HelpViewer viewer;

  IndexThread(HelpViewer viewer)
  {
    super("HelpIndex");
    // As a daemon it does not keep the VM alive. Its minimum priority yields to the user
    // interface.
    setDaemon(true);
    setPriority(Thread.MIN_PRIORITY);
    this.viewer = viewer;
  }

  public void run()
  {
    if (viewer.index == null || viewer.index.indexTree == null)
      return;
    BTree tree = viewer.index.indexTree;
    Key key = tree.getKey();
    // A null first element positions findKey at the first entry.
    key.setElement(0, (String)null);
    int result = tree.findKey();
    while (result != Key.FOUND_NOTHING)
    {
      // Reads each entry's second element. The loop ends when nextKey returns FOUND_NOTHING.
      key.getStringElement(1);
      result = tree.nextKey();
    }
  }
}
