package com.borland.primetime.help.viewer;

import ice.storm.StormPrinter;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Printable that hands page layout to a StormPrinter and draws each page at half size.
 */
public class HelpPrinter extends JFrame implements Printable {
  private int currentPage = -1;
  private float scale = .5f;
  private HtmlBrowser browser;
  StormPrinter printer;

  public int print(Graphics g, PageFormat pf, int pageIndex) {
    if (pageIndex < 0) {
      return Printable.NO_SUCH_PAGE;
    }
    // The origin is moved to the imageable area and scaled before drawing, so everything printed
    // is shrunk by scale.
    Graphics2D g2 = (Graphics2D)g;
    g2.translate(pf.getImageableX(), pf.getImageableY());
    g2.scale(scale, scale);

    // The print system may call print more than once for the same page index; only a new index
    // advances the layout, so repeated calls redraw the same page.
    if (currentPage != pageIndex) {
      boolean isMorePages = printer.layoutNextPage();
      if (!isMorePages) {
        // Without this reset a second print job would skip layout for page 0 because currentPage
        // would still hold the last index.
        currentPage = -1; // reset to allow multiple printing loops.
        return Printable.NO_SUCH_PAGE;
      }
      currentPage = pageIndex;
    }

    printer.printPage(g);
    return Printable.PAGE_EXISTS;
  }

  public void printDoc() {
    try {

      printer = browser.getPilot().createPrinter();
      if (printer == null) {
        JOptionPane
            .showMessageDialog(
                (JFrame)browser.getBrowserController(),
                HelpStrings.getString(67));
        return;
      }

      PrinterJob printJob = PrinterJob.getPrinterJob();
      boolean isWindows = System.getProperty("os.name").indexOf("Windows") != -1;
      // The print and page dialogs are shown only on Windows; elsewhere the job prints straight
      // away with a default PageFormat.
      if (isWindows && !printJob.printDialog()) {
        return;
      }
      PageFormat pf = new PageFormat();
      if (isWindows) {
        pf = printJob.pageDialog(pf);
      }
      // the job prints on the format the pages are laid out for
      printJob.setPrintable(this, pf);

      setPageFormat(pf);
      printJob.print();
      System.out.println(HelpStrings.getString(68));

    }
    catch (Exception e) {
      System.out.println(HelpStrings.getString(69) + e);
    }
  }

  /**
   * Gives the printer the page's imageable area before print is called.
   */
  void setPageFormat(PageFormat pf) {
    // calculate width and height of a "page".  Take scale into account
    // before calling print on printer.
    printer.setPageSize(((int)((pf.getImageableWidth()) / (scale))),
        ((int)((pf.getImageableHeight()) / scale)));

    // Start before the first page so that page 0 triggers a layout.
    currentPage = -1;
  }

  public HelpPrinter(HtmlBrowser browser) {
    super(HelpStrings.getString(70));
    this.browser = browser;
  }

}
