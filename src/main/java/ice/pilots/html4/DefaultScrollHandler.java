/*
 * Moves a DocumentView's scroll position in response to requests: either to bring a point into
 * view, or by a step chosen from a numeric direction code. Every read and write of position and
 * size goes through the view given to the constructor; the handler keeps no scroll state of its
 * own.
 */
package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;

public class DefaultScrollHandler implements ScrollHandler
{

    DocumentView view = null;


    public void scrollRequest(int x, int y)
    {
        // determine if x,y are currently visible in the view
        // if not, then make it visible
        Point p = new Point();
        view.getScrollPosition(p);

        Dimension d = new Dimension();
        view.getViewDimension(d);

        if (!isPointVisible(x, y))
        {
            // Places the point 10 pixels in from the top-left corner instead of exactly on it; a
            // point that is already inside the viewport causes no scroll. For (300, 500) the new
            // position is (290, 490).
            view.setScrollPosition(x-10, y-10);
        }
    }

    public void scrollRequest(int direction)
    {
        Point p = new Point();
        view.getScrollPosition(p);

        Dimension d = new Dimension();
        view.getViewDimension(d);

        switch (direction)
        {
            // Codes 1 to 4 step 20 pixels up, down, left and right. Codes 5 and 6 move by one
            // viewport height, 7 goes to the origin and 8 goes to the document's full width and
            // height. Any other code leaves the position unchanged.
            case 1:
                view.setScrollPosition(p.x, p.y-20);
                break;
            case 2:
                view.setScrollPosition(p.x, p.y+20);
                break;
            case 3:
                view.setScrollPosition(p.x-20, p.y);
                break;
            case 4:
                view.setScrollPosition(p.x+20, p.y);
                break;
            case 5:
                view.setScrollPosition(p.x, p.y-d.height);
                break;
            case 6:
                view.setScrollPosition(p.x, p.y+d.height);
                break;
            case 7:
                view.setScrollPosition(0,0);
                break;
            case 8:
                // Reuses d to hold the document size, replacing the viewport size read above.
                view.getDocumentDimension(d);
                view.setScrollPosition(d.width, d.height);
            default:
                break;
        }


    }

    public void dispose()
    {
    }

    private boolean isPointVisible(int x, int y)
    {
        // determine if x,y are currently visible in the view
        Point p = new Point();
        view.getScrollPosition(p);

        Dimension d = new Dimension();
        view.getViewDimension(d);

        // if not, return false
        if (x < p.x || x > p.x + d.width)
            return false;
        if (y < p.y || y > p.y + d.height)
            return false;

        return true;
    }

    public DefaultScrollHandler(DocumentView view)
    {
        this.view = view;
    }
}
