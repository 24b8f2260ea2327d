/*
 * Builds the viewer frame's navigation side from the frame's HelpViewer. A toolbar with back and
 * forward buttons sits above a tabbed pane holding a contents panel and a search panel. Picking a
 * tab calls that panel's initialize, and picking search also moves focus to its field. Button
 * clicks are forwarded to the viewer's goBack or goForward, and the caller enables the buttons
 * through setButtonStates. release detaches the tab listener and releases both panels.
 */
package com.borland.primetime.help.viewer;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The viewer frame's navigation side: back and forward buttons over the contents and search tabs.
 * A tab is built the first time it is shown.
 */
class NavPanel extends JPanel implements ActionListener
{
  private final HelpViewer viewer;
  private final JTabbedPane tabs = new JTabbedPane();
  private final TocPanel tocPanel;
  private final SearchPanel searchPanel;
  private final JButton backButton;
  private final JButton forwardButton;

  /**
   * Builds the tab shown, when it was not built yet.
   */
  ChangeListener changeListener = new ChangeListener()
  {
    public void stateChanged(ChangeEvent e)
    {
      // Any tab other than the contents tab is taken as the search tab, since the constructor adds
      // only these two.
      if (tabs.getSelectedComponent() == tocPanel)
        tocPanel.initialize();
      else
      {
        searchPanel.initialize();
        searchPanel.setSearchFocus();
      }
    }
  };

  NavPanel(ViewerFrame frame)
  {
    super(new BorderLayout());
    viewer = frame.getHelpViewer();
    tocPanel = new TocPanel(viewer);
    searchPanel = new SearchPanel(viewer);
    tabs.addTab("Contents", tocPanel);
    tabs.addTab("Search", searchPanel);
    tabs.addChangeListener(changeListener);

    JToolBar toolBar = new JToolBar();
    toolBar.setFloatable(false);
    backButton = new JButton("Back", new ImageIcon(getClass().getResource("image/back.gif")));
    forwardButton = new JButton("Forward", new ImageIcon(getClass().getResource("image/forward.gif")));
    toolBar.add(backButton);
    toolBar.add(forwardButton);
    backButton.addActionListener(this);
    forwardButton.addActionListener(this);
    // Both buttons start disabled until setButtonStates reports history to move through.
    setButtonStates(false, false);

    add(toolBar, BorderLayout.NORTH);
    add(tabs, BorderLayout.CENTER);
  }

  public void actionPerformed(ActionEvent e)
  {
    // Any other source is taken as the forward button, as only these two buttons have this
    // listener.
    if (e.getSource() == backButton)
      viewer.goBack();
    else
      viewer.goForward();
  }

  void setButtonStates(boolean back, boolean forward)
  {
    backButton.setEnabled(back);
    forwardButton.setEnabled(forward);
  }

  void clearTocSelection()
  {
    // The contents panel's selection is cleared only once its init flag is set, so a panel not yet
    // built is left alone.
    if (tocPanel.init)
      tocPanel.clearTocSelection();
  }

  void release()
  {
    // The tab listener is detached first, so no later tab change calls initialize on a released
    // panel.
    tabs.removeChangeListener(changeListener);
    tocPanel.release();
    searchPanel.release();
  }
}
