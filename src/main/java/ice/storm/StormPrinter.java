package ice.storm;

import java.awt.Graphics;

/**
 * Paged printing of a laid-out document: the page size is set first, then each
 * layoutNextPage that answers true is followed by one printPage.
 */
public interface StormPrinter
{
  /** Sets the printable width and height of one page. */
  void setPageSize(int width, int height);

  /** Lays out the next page; false when no page is left. */
  boolean layoutNextPage();

  /** Paints the page laid out last. */
  void printPage(Graphics g);
}
