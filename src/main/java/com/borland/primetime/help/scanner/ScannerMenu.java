/*
 * Builds a File menu with an open item and an exit item, installs itself as the frame's menu bar,
 * and handles both items. Exit calls the frame's exitApp. Open asks for a .books file and hands
 * the chosen file to the frame's loadFile.
 */
package com.borland.primetime.help.scanner;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The scanner window's menu bar; it puts itself on the frame it is built for.
 */
public class ScannerMenu extends JMenuBar implements ActionListener {

  private ScannerFrame frame;
  private JMenuItem openItem = new JMenuItem("Open books file...");
  private JMenuItem exitItem = new JMenuItem("Exit");

  public ScannerMenu(ScannerFrame frame) {
    this.frame = frame;
    JMenu fileMenu = new JMenu("File");
    openItem.addActionListener(this);
    exitItem.addActionListener(this);
    fileMenu.add(openItem);
    fileMenu.addSeparator();
    fileMenu.add(exitItem);
    add(fileMenu);
    frame.setJMenuBar(this);
  }

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == exitItem) {
      frame.exitApp();
      return;
    }
    // Any source other than exit is the open item; the chooser starts in the folder the frame's
    // doc root field shows, when that field exists.
    JFileChooser chooser = new JFileChooser(frame.docRootField == null ? "" : frame.docRootField.getText());
    chooser.setFileFilter(new FileNameExtensionFilter("Books files (*.books)", "books"));
    if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
      frame.loadFile(chooser.getSelectedFile());
    }
  }
}
