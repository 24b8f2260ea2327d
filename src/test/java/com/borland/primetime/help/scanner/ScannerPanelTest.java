/*
 * Loads a sample doc tree into a scanner frame, clicks scan, and checks the book table, output
 * files, URL list and log. Frame work goes through invokeAndWait on the event thread. The scan
 * runs on the panel's scanThread, which the test joins before reading results.
 */
package com.borland.primetime.help.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.borland.primetime.help.helpdb.DbUrlList;

import java.io.File;
import java.util.Locale;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScannerPanelTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void scanButtonScansTheLoadedBooks() throws Exception {
    Locale.setDefault(Locale.ENGLISH);
    final File books = HelpScannerTest.makeDocTree(tmp.getRoot());
    final ScannerFrame[] frame = new ScannerFrame[1];
    SwingUtilities.invokeAndWait(() -> {
      frame[0] = new ScannerFrame();
      frame[0].loadFile(books);
    });
    ScannerPanel panel = frame[0].scannerPanel;
    try {
      assertEquals(2, panel.bookTable.getRowCount());
      assertEquals("Reference", panel.bookTable.getValueAt(1, 0));
      assertEquals("*", panel.bookTable.getValueAt(1, 3));
      SwingUtilities.invokeAndWait(() -> frame[0].scanButton.doClick());
      // join gives up after 20 seconds even if the scan is still running, and the checks below
      // then run against whatever has been written.
      panel.scanThread.join(20000);
      for (String output : ScannerPanel.OUTPUTS)
        assertTrue(output, new File(tmp.getRoot(), "help" + output).exists());
      DbUrlList urls = new DbUrlList(null);
      urls.open(tmp.getRoot().getPath() + "/", "help");
      assertEquals(4, urls.idTree.getCount());
      // An empty task on the event thread returns only after the tasks queued before it, so log
      // text posted there by then is shown.
      SwingUtilities.invokeAndWait(() -> { });
      assertTrue(panel.log.getText(), panel.log.getText().contains("Files parsed: 4"));
    } finally {
      frame[0].dispose();
    }
  }
}
