package ice.pilots.html4;

/**
 * Scrolls a DocumentView to show a point, or by a step: 1 up, 2 down, 3 left, 4 right,
 * 5 page up, 6 page down, 7 home, 8 end.
 */
public interface ScrollHandler {
    /**
     * x and y are a document point to bring into view.
     */
    void scrollRequest(int x, int y);
    void scrollRequest(int direction);
    void dispose();
}
