package com.borland.primetime.help.scanner;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * GridBagConstraints built in one call, with the arguments in the order of GridBagConstraints'
 * own full constructor.
 */
public class GridConstraints extends GridBagConstraints {

  public GridConstraints(int gridx, int gridy, int gridwidth, int gridheight, double weightx, double weighty,
                         int anchor, int fill, Insets insets, int ipadx, int ipady) {
    super(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill, insets, ipadx, ipady);
  }
}
