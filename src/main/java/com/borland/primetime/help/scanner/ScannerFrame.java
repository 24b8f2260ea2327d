/*
 * Swing window for the help scanner, with a doc-root row (text field and Browse button) at the
 * top, a ScannerPanel in the center, and Scan and Cancel buttons at the bottom. main installs a
 * look and feel and creates the frame; the constructor builds the components in init, sizes the
 * window to 60% of the screen, centers it and shows it. The frame listens to its own buttons: Scan
 * switches the panel's selector to the scan page, while Cancel and Browse return without acting.
 * loadFile builds a Books from a file and hands it to the panel, and closing the window ends the
 * process.
 */
package com.borland.primetime.help.scanner;

import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class ScannerFrame extends JFrame implements ActionListener {

    Books books;
    String bookFileName;
    String docRootText = "";
    JTextField docRootField;
    JButton browseButton;
    JButton cancelButton;
    JButton scanButton;
    ScannerPanel scannerPanel;
    ScannerMenu scannerMenu;

    static public void main(String[] args) {
        try {
            // If the look and feel cannot be set, the error is printed and the frame is still
            // created with the default one.
            UIManager.setLookAndFeel(new WindowsLookAndFeel());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        new ScannerFrame().setVisible(true);
    }

    void exitApp() {
        System.exit(0);
    }

    /**
     * After the normal handling, a closing window exits the JVM through exitApp.
     */
    protected void processWindowEvent(WindowEvent e) {
        super.processWindowEvent(e);
        if (e.getID() == WindowEvent.WINDOW_CLOSING) {
            exitApp();
        }
    }

    /**
     * Replaces the current Books and reloads the panel from it; it needs scannerPanel, so it works
     * only after init has run.
     */
    public void loadFile(File f) {
        books = new Books(f);
        scannerPanel.loadData(this.books);
        return;
    }

    public void actionPerformed(ActionEvent e) {

        Object source = e.getSource();

        if (source == scanButton) {
            scannerPanel.selector.setSelectedIndex(ScannerPanel.SCAN_PAGE);
            return;
        }

        if (source == cancelButton || source == browseButton) {
            return;
        }
    }


    /**
     * The doc-root label and field take columns 0 and 1 of one GridBag row, with the Browse button
     * in column 2; the field and the button share the extra width. The field starts with
     * docRootText as it stands when init runs.
     */
    public void init() {
        try {
            scannerMenu = new ScannerMenu(this);

            JPanel rootPanel = new JPanel(new GridBagLayout());
            browseButton = new JButton("Browse");
            browseButton.addActionListener(this);
            docRootField = new JTextField(docRootText, 30);
            rootPanel.add(new JLabel("Doc Root"),
                             new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 5, 3, 5), 0, 0));

            rootPanel.add(docRootField,
                             new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 3, 5), 0, 0));


            rootPanel.add(browseButton,
                              new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 3, 5), 0, 0));
            JPanel feedPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            feedPanel.add(rootPanel);


            scannerPanel = new ScannerPanel(this);

            JPanel buttonsPanel = new JPanel(new GridLayout(1, 0, 10, 0));
            scanButton = new JButton("Scan");
            scanButton.addActionListener(this);
            cancelButton = new JButton("Cancel");
            cancelButton.addActionListener(this);
            buttonsPanel.add(scanButton);
            buttonsPanel.add(cancelButton);
            JPanel buttonFeedPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
            buttonFeedPanel.add(buttonsPanel);

            getContentPane().add(feedPanel, BorderLayout.NORTH);
            getContentPane().add(scannerPanel, BorderLayout.CENTER);
            getContentPane().add(buttonFeedPanel, BorderLayout.SOUTH);

        }

        catch (Exception ex) {
        }
    }

    public ScannerFrame() {
        try {
            setTitle("JBuilder Help Scanner");
            init();
            pack();
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            // Example: a 1920 x 1080 screen gives a 1152 x 648 window, centered at (384, 216).
            setSize(Math.round((float)(d.width * 0.6)), Math.round((float)(d.height * 0.6)));
            Dimension s = this.getSize();
            this.setLocation((d.width - s.width) / 2, (d.height - s.height) / 2);
            show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
