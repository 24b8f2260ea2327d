package com.borland.primetime.help.dataset;

import com.borland.dx.dataset.StorageDataSet;
import com.borland.primetime.help.dataset.db.BTree;
import com.borland.primetime.help.dataset.db.Key;

import java.text.RuleBasedCollator;

/**
 * The rows of a search token tree as a data set, for the search tab's word list. Its columns are
 * "key0" (the sort key: the lower-cased token, or the token's collation key with a collator),
 * "key1" (the token) and "key2" (the token id); the rows keep the tree's order.
 */
public class HelpDataSet extends StorageDataSet
{
  private BTree tree;
  private RuleBasedCollator collator;

  public HelpDataSet(BTree tree, RuleBasedCollator collator)
  {
    this.tree = tree;
    this.collator = collator;
    // The order of these names is the order of the values each addRow passes.
    setColumnNames(new String[] { "key0", "key1", "key2" });
  }

  /**
   * Reads the tree from its first row to its last.
   */
  protected void openData()
  {
    Key key = tree.getKey();
    // With column 0 unset the search starts at the first row, and every row then reports
    // FOUND_EXACT, so the loop reads all rows until FOUND_NOTHING.
    key.setElement(0, (String)null);
    int result = tree.findKey();
    while (result != Key.FOUND_NOTHING)
    {
      String token = key.getStringElement(1);
      // With a collator the sort key comes from the token, not from column 0 of the tree.
      Object sortKey = (collator == null) ? key.getStringElement(0)
                                          : collator.getCollationKey(token).toByteArray();
      addRow(new Object[] { sortKey, token, Integer.valueOf(key.getIntElement(2)) });
      result = tree.nextKey();
    }
  }

  /**
   * A located value is turned into a sort key as the tree's are.
   */
  protected int compareValue(Object columnValue, String value)
  {
    if (collator == null)
      return ((String)columnValue).compareTo(value);
    byte[] a = (byte[])columnValue;
    byte[] b = collator.getCollationKey(value).toByteArray();
    // Bytes are compared unsigned, as CollationKeyElement does: 0x80 sorts after 0x7f, though it
    // is negative as a Java byte.
    for (int i = 0; i < a.length && i < b.length; i++)
    {
      if (a[i] != b[i])
        return (a[i] & 0xff) - (b[i] & 0xff);
    }
    // When one key is a prefix of the other, the shorter sorts first.
    return a.length - b.length;
  }
}
