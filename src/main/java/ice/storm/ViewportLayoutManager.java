package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

/**
 * A layout manager that lays out a Viewport to fill the container
 * area.
 */
public class ViewportLayoutManager implements LayoutManager {

    private Viewport viewport;

    public void layoutContainer(Container parent) {
        // The AWT tree lock is held while bounds change. The viewport fills the whole container
        // from the origin, with insets ignored.
        synchronized (parent.getTreeLock()) {

            Dimension dim = parent.getSize();
            viewport.viewportLayout(0, 0, dim.width, dim.height);
        }
    }

    public Dimension minimumLayoutSize(Container parent) {
        // Fixed size, independent of content.
        return new Dimension(100, 100);
    }

    public Dimension preferredLayoutSize(Container parent) {
        return new Dimension(100, 100);
    }

    public void removeLayoutComponent(Component comp) {}

    public void addLayoutComponent(String name, Component comp) {}

    /**
     * Construct a ViewportLayoutManager for the passed Viewport.
     */
    public ViewportLayoutManager(Viewport viewport) {
        this.viewport = viewport;
    }
}
