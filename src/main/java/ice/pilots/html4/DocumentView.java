/*
 * Lists what the scroll and focus code needs from a rendered view: repaint control, on-screen
 * tests, document and viewport sizes, scroll position and a replaceable scroll handler.
 */
package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;

public interface DocumentView
{
    public boolean doesAutoRepaint();
    public void setAutoRepaint(boolean flag);
    public boolean isVisibleOnScreen(int x, int y);
    public Dimension getDocumentDimension(Dimension d);
    public Dimension getViewDimension(Dimension d);
    public Point getScrollPosition(Point p);
    public void setScrollPosition(int x, int y);
    public ScrollHandler getScrollHandler();
    public void setScrollHandler(ScrollHandler s);


}
