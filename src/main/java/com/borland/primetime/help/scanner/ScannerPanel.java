package com.borland.primetime.help.scanner;

import java.awt.BorderLayout;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The centre of the scanner window. Its selector holds five pages: the books, the files of the
 * selected book, the locale the scan uses, the files the scan writes, and the scan log; selecting
 * the last page runs the scan.
 */
public class ScannerPanel extends JPanel {

  /**
   * The index of the Scan tab: tabs are added in this order in the constructor.
   */
  static final int SCAN_PAGE = 4;
  static final String[] COLUMNS = {"Title", "Path", "Bfl", "Jar", "Toc", "Index", "Search"};
  /**
   * Appended to the books file's name without its extension, in the same folder: "help.books"
   * gives "help_url.dat".
   */
  static final String[] OUTPUTS = {"_url.dat", "_toc.dat", "_index.dat", "_search.dat"};

  // the frame's Scan button selects the scan page, so selecting it again scans again
  JTabbedPane selector = new JTabbedPane() {
    public void setSelectedIndex(int index) {
      // Read before super changes it; a plain JTabbedPane fires no change when the index stays the
      // same.
      boolean again = index == getSelectedIndex();
      super.setSelectedIndex(index);
      if (again)
        pageSelected();
    }
  };
  JTable bookTable = new JTable();
  JList fileList = new JList();
  JTextArea localeText = new JTextArea();
  JList outputList = new JList();
  JTextArea log = new JTextArea();
  Books books;
  Thread scanThread;
  private ScannerFrame frame;

  public ScannerPanel(ScannerFrame frame) {
    super(new BorderLayout());
    this.frame = frame;
    bookTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    bookTable.getSelectionModel().addListSelectionListener(e -> showFiles());
    localeText.setEditable(false);
    log.setEditable(false);
    selector.addTab("Books", new JScrollPane(bookTable));
    selector.addTab("Files", new JScrollPane(fileList));
    selector.addTab("Locale", new JScrollPane(localeText));
    selector.addTab("Output", new JScrollPane(outputList));
    selector.addTab("Scan", new JScrollPane(log));
    selector.addChangeListener(e -> pageSelected());
    add(selector, BorderLayout.CENTER);
  }

  /**
   * Shows the books in the table, one row each, in the columns of BookEntry.
   */
  public void loadData(Books books) {
    this.books = books;
    bookTable.setModel(new DefaultTableModel(books, new Vector(java.util.Arrays.asList(COLUMNS))) {
      public boolean isCellEditable(int row, int column) {
        return false;
      }
    });
    // A new model has no selected book, so the old book's files are cleared.
    fileList.setListData(new Vector());
    if (frame != null && frame.docRootField != null && books.getFile() != null)
      frame.docRootField.setText(books.getFile().getParent());
    selector.setSelectedIndex(0);
  }

  private void showFiles() {
    int row = bookTable.getSelectedRow();
    // With no row selected the list keeps what it shows.
    if (books != null && row >= 0)
      fileList.setListData(((BookEntry) books.elementAt(row)).getBookFileList());
  }

  private void pageSelected() {
    switch (selector.getSelectedIndex()) {
      case 2:
        // the scanner takes the JVM's default locale; English keys need no collator
        Locale locale = Locale.getDefault();
        localeText.setText("Locale: " + locale + "\nCollator: " + (locale.getLanguage().equals("en") ? "none" : "RuleBasedCollator"));
        break;
      case 3:
        showOutputs();
        break;
      case SCAN_PAGE:
        scan();
        break;
    }
  }

  private void showOutputs() {
    Vector names = new Vector();
    if (books != null && books.getFile() != null) {
      String base = books.getFile().getName();
      // Only the last extension is cut: "a.b.books" gives "a.b".
      if (base.lastIndexOf('.') != -1)
        base = base.substring(0, base.lastIndexOf('.'));
      for (String output : OUTPUTS) {
        File file = new File(books.getFile().getParentFile(), base + output);
        names.addElement(file + (file.exists() ? "  (" + file.length() + " bytes)" : "  (not written yet)"));
      }
    }
    outputList.setListData(names);
  }

  /**
   * Scans the loaded books on a thread of its own, as HelpScanner does from the command line,
   * and shows what the scanner prints in the log.
   */
  void scan() {
    // One scan at a time; selecting the page during a scan leaves its log as it is.
    if (scanThread != null && scanThread.isAlive())
      return;
    log.setText("");
    if (books == null || books.getFile() == null) {
      log.setText("Open a books file first.\n");
      return;
    }
    // The scan keeps the books it started with, even if another file is loaded meanwhile.
    final Books scanned = books;
    scanThread = new Thread("scanner") {
      public void run() {
        PrintStream console = System.out;
        // System.out is replaced for the whole JVM while the scan runs, so output of other threads
        // also reaches the log. Auto-flush pushes each line out as it is printed.
        System.setOut(new PrintStream(new LogStream(console), true));
        try {
          HtmlParser parser = new HtmlParser(new HelpScanner(scanned));
          for (Object book : scanned)
            parser.parse((BookEntry) book);
          parser.stats();
          parser.saveData();
        } finally {
          // Restored even when the scan throws.
          System.setOut(console);
        }
      }
    };
    scanThread.start();
  }

  /**
   * Copies what is printed to the console and to the log.
   */
  private class LogStream extends OutputStream {
    private PrintStream console;

    LogStream(PrintStream console) {
      this.console = console;
    }

    public void write(int b) {
      write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) {
      console.write(b, off, len);
      final String text = new String(b, off, len);
      // Appended on the event thread, since writes come from the scan thread.
      SwingUtilities.invokeLater(() -> log.append(text));
    }
  }
}
