package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * Scrolls a DocumentView like DefaultScrollHandler, but glides there: a timer moves the view a
 * third of the remaining distance every 20 ms until it reaches the target. Chosen with
 * -Dice.browser.scroll=smooth.
 */
public class SmoothScrollHandler implements ScrollHandler, ActionListener
{
    DocumentView view;
    private Timer timer;
    private int targetX, targetY;

    /**
     * A point outside the view is brought to 10 pixels in from the top left.
     */
    public void scrollRequest(int x, int y)
    {
        Point p = view.getScrollPosition(new Point());
        Dimension d = view.getViewDimension(new Dimension());
        // A point already in view causes no scroll.
        if (x < p.x || x > p.x + d.width || y < p.y || y > p.y + d.height)
            scrollTo(x-10, y-10);
    }

    /**
     * The same steps as DefaultScrollHandler. While a glide runs, steps add to its target, so
     * repeated keys go on from where the view is heading.
     */
    public void scrollRequest(int direction)
    {
        Point p = view.getScrollPosition(new Point());
        // While a glide runs, the step starts from its target, not from where the view is now.
        if (timer.isRunning())
            p.setLocation(targetX, targetY);
        Dimension d = view.getViewDimension(new Dimension());

        switch (direction)
        {
            case 1: scrollTo(p.x, p.y-20); break;
            case 2: scrollTo(p.x, p.y+20); break;
            case 3: scrollTo(p.x-20, p.y); break;
            case 4: scrollTo(p.x+20, p.y); break;
            case 5: scrollTo(p.x, p.y-d.height); break;
            case 6: scrollTo(p.x, p.y+d.height); break;
            case 7: scrollTo(0, 0); break;
            case 8:
                view.getDocumentDimension(d);
                // scrollTo clamps this, so the view ends with the document's bottom right corner
                // in sight.
                scrollTo(d.width, d.height);
                break;
            default:
                break;
        }
    }

    /** The target is kept inside the document so the glide can reach it. */
    private void scrollTo(int x, int y)
    {
        Dimension doc = view.getDocumentDimension(new Dimension());
        Dimension d = view.getViewDimension(new Dimension());
        // A 1000 tall document in a 400 tall view gives targets 0 to 600. A document smaller than
        // the view gives 0.
        targetX = Math.max(0, Math.min(x, doc.width - d.width));
        targetY = Math.max(0, Math.min(y, doc.height - d.height));
        if (!timer.isRunning())
            timer.start();
    }

    /** One step; the glide stops at the target or when the view no longer moves. */
    public void actionPerformed(ActionEvent e)
    {
        Point p = view.getScrollPosition(new Point());
        int dx = step(targetX - p.x);
        int dy = step(targetY - p.y);
        if (dx != 0 || dy != 0)
            view.setScrollPosition(p.x+dx, p.y+dy);
        // The timer stops once a tick leaves the position unchanged, either at the target or
        // because the view would not move.
        if (p.equals(view.getScrollPosition(new Point())))
            timer.stop();
    }

    /** A third of the distance, at least one pixel. */
    private static int step(int distance)
    {
        // 10 goes in steps of 3, 2, 1, 1, 1, 1, 1. Distances of 1 and 2 move a single pixel, in
        // either direction.
        int s = distance / 3;
        if (s == 0)
            s = Integer.signum(distance);
        return s;
    }

    public void dispose()
    {
        // A later scroll request starts the timer again.
        timer.stop();
    }

    public SmoothScrollHandler(DocumentView view)
    {
        this.view = view;
        // Each tick calls actionPerformed on the Swing event thread. The timer is not started
        // until a scroll is requested.
        timer = new Timer(20, this);
    }
}
