/*
 * Prints a page of 60 coloured blocks through HelpPrinter onto small in-memory pages and checks
 * that the pages together show every block once and in order. Each block's colour encodes its
 * number, so blocksOn reads back the blocks a page holds by sampling one pixel column. The test
 * waits until the browser has parsed the page down to its last element, then prints page indexes
 * until the printer answers NO_SUCH_PAGE.
 */
package com.borland.primetime.help.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ice.pilots.html4.ThePilot;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class HelpPrinterTest
{
  /**
   * Numbers the blocks a printed page shows from top to bottom: block i has the background
   * colour 0xc8ii64.
   */
  private static List<Integer> blocksOn(BufferedImage page)
  {
    List<Integer> blocks = new ArrayList<Integer>();
    for (int y = 0; y < page.getHeight(); y++)
    {
      // On the 300-wide test page the column sits at x = 280, inside the imageable area that runs
      // from 10 to 290. Masking drops the alpha byte.
      int rgb = page.getRGB(page.getWidth() - 20, y) & 0xffffff;
      // Example: block 5 has colour 0xc80564, whose top byte is 0xc8 and low byte 0x64, giving
      // middle byte 5. White paper, 0xffffff, fails the test and gives null.
      Integer block = (rgb >> 16) == 0xc8 && (rgb & 0xff) == 0x64 ? (rgb >> 8) & 0xff : null;
      // Rows of the same block collapse into one entry, so a block counts once per page however
      // many rows it covers.
      if (block != null && (blocks.isEmpty() || !blocks.get(blocks.size() - 1).equals(block)))
        blocks.add(block);
    }
    return blocks;
  }

  private static BufferedImage print(HelpPrinter printer, PageFormat pf, int index, int[] result)
  {
    BufferedImage page = new BufferedImage((int)pf.getWidth(), (int)pf.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = page.createGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, page.getWidth(), page.getHeight());
    result[0] = printer.print(g, pf, index);
    g.dispose();
    return page;
  }

  @Test
  public void longPagePrintsOnSeveralPagesEachStartingWhereTheLastEnded() throws Exception
  {
    HelpBase.open();
    StringBuilder html = new StringBuilder("<HTML><BODY style='margin:0'>");
    List<Integer> all = new ArrayList<Integer>();
    for (int i = 1; i <= 60; i++)
    {
      // %02x puts i as two hex digits in the green byte; for example 60 gives #c83c64.
      html.append(String.format("<DIV style='background-color:#c8%02x64'>Line %d</DIV>", i, i));
      all.add(i);
    }
    html.append("<P id=end>end</P></BODY></HTML>");
    File file = new File(HelpBase.base + "long.html");
    Files.write(file.toPath(), html.toString().getBytes("ISO-8859-1"));
    HelpBase.browser.showDocument(file.toURI().toURL().toString());
    HelpBase.waitForLocation(HelpBase.browser, "long.html");
    // The final element with id end appears in the document only once parsing has reached the end
    // of the body, so printing starts on the whole page.
    for (int i = 0; i < 400 && !(HelpBase.browser.getPilot() instanceof ThePilot
        && ((ThePilot)HelpBase.browser.getPilot()).getDocument().getElementById("end") != null); i++)
      Thread.sleep(50);

    PageFormat pf = new PageFormat();
    Paper paper = new Paper();
    paper.setSize(300, 200);
    // A 180-point-high printable area holds far fewer than 60 lines, so the output must span
    // several pages; at least 3 are required below.
    paper.setImageableArea(10, 10, 280, 180);
    pf.setPaper(paper);
    HelpPrinter printer = new HelpPrinter(HelpBase.browser);
    printer.printer = HelpBase.browser.getPilot().createPrinter();
    printer.setPageFormat(pf);
    List<Integer> printed = new ArrayList<Integer>();
    int[] result = new int[1];
    int pages = 0;
    for (; ; pages++)
    {
      BufferedImage page = print(printer, pf, pages, result);
      if (result[0] == Printable.NO_SUCH_PAGE)
        break;
      // the print system may ask for a page again
      assertEquals(blocksOn(page), blocksOn(print(printer, pf, pages, result)));
      printed.addAll(blocksOn(page));
    }
    assertTrue(pages >= 3);
    // no block is left out, cut in two or printed twice
    assertEquals(all, printed);
    printer.dispose();
  }
}
