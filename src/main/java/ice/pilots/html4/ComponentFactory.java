package ice.pilots.html4;

import java.awt.Component;

/**
 * Makes the toolkit's document view, form controls and embedded viewports; loaded by
 * reflection as ice.pilots.html4.<toolkit>.TheFactory.
 */
public interface ComponentFactory {
    String getMedia();
    ObjectPainter createEmbeddedObject(DElement elem, ThePilot pilot, String id);
    ObjectPainter createFormControl(DElement elem);
    /** scrollMode 0 default, 1 always, 2 never. */
    Component createDocView(ThePilot pilot, CSSLayout layout, int scrollMode);
}
