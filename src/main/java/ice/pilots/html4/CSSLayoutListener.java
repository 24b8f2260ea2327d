package ice.pilots.html4;

import java.awt.Image;

/**
 * The view that shows a CSSLayout: takes repaint, reflow and cursor requests and the
 * auto-layout brackets of a running parse.
 */
public interface CSSLayoutListener extends DocumentView {
    void reqRepaint(int x, int y, int width, int height);
    void reqRepaint();
    void reqReflow();
    void reqClear();
    void setCursor(int type);
    void beginAutoLayout();
    void endAutoLayout();
    Image createImage(int width, int height);
}
