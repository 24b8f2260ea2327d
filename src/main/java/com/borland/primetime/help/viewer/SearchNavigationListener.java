package com.borland.primetime.help.viewer;

import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;

/**
 * Selects in the word list the row the data set has moved to.
 */
class SearchNavigationListener implements NavigationListener
{
  private final SearchPanel panel;

  SearchNavigationListener(SearchPanel panel)
  {
    this.panel = panel;
  }

  public void navigated(NavigationEvent event)
  {
    // The word list shows the rows in data set order, so the row number is also the list index.
    panel.getKeywordList().setSelectedIndex(((DataSet)event.getSource()).getRow());
  }
}
