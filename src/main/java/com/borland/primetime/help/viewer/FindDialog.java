/*
 * A non-modal dialog with a text field and a Find button, placed over the viewer frame and shown
 * as soon as it is built. Pressing Enter in the field or clicking the button passes the field's
 * text to the frame's browser searchFor.
 */
package com.borland.primetime.help.viewer;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Finds text in the page the viewer frame shows; F3 in the frame finds it again.
 */
class FindDialog extends JDialog implements ActionListener
{
  private final ViewerFrame frame;
  private final JTextField textField = new JTextField(20);
  private final JButton findButton = new JButton("Find");

  FindDialog(ViewerFrame frame)
  {
    super(frame, "Find", false);
    this.frame = frame;
    JPanel panel = new JPanel(new BorderLayout(4, 4));
    panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    panel.add(textField, BorderLayout.CENTER);
    panel.add(findButton, BorderLayout.EAST);
    getContentPane().add(panel);
    textField.addActionListener(this);
    findButton.addActionListener(this);
    getRootPane().setDefaultButton(findButton);
    pack();
    setLocationRelativeTo(frame);
    // Showing happens in the constructor, so building a FindDialog is enough to open it.
    setVisible(true);
  }

  public void actionPerformed(ActionEvent e)
  {
    // Empty text is ignored.
    if (textField.getText().length() > 0)
      frame.getBrowser().searchFor(textField.getText());
  }
}
