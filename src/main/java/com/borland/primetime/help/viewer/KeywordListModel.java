package com.borland.primetime.help.viewer;

import javax.swing.AbstractListModel;

/**
 * The search tab's word list: the tokens of the panel's data set, in its row order.
 */
class KeywordListModel extends AbstractListModel
{
  private final SearchPanel panel;

  KeywordListModel(SearchPanel panel)
  {
    this.panel = panel;
  }

  public int getSize()
  {
    // Size and elements are read from the data set on each call; no copy is held.
    return panel.getDataSet().getRowCount();
  }

  public Object getElementAt(int index)
  {
    return panel.getDataSet().getObject(index, "key1");
  }
}
