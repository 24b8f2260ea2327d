package ice.storm;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Does what a host does with the engine: one AWT frame holding one viewport, the page's title as
 * the frame's title, and the JVM ends when the frame is closed. Arguments: the toolkit name
 * ("awt" or "swing") and the URL to show.
 */
public class StormExample
{
  /**
   * Arguments are read by position: args[0] is the toolkit name and args[1] the URL; with fewer
   * than two, the array access throws before any page loads.
   */
  public static void main(String[] args)
  {
    final Frame frame = new Frame();
    frame.setSize(640, 480);
    // Closing the frame ends the JVM; without this the open AWT frame would keep the process
    // running.
    frame.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        System.exit(0);
      }
    });
    StormBase base = new StormBase();
    base.setToolkitName(args[0]);
    // Registered before renderContent, so the page's first title change already reaches the frame.
    base.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equals("title"))
          frame.setTitle(String.valueOf(e.getNewValue()));
      }
    });
    // The viewport name here must match the one given to renderContent.
    base.createViewport("example", frame);
    frame.setVisible(true);
    base.renderContent(args[1], null, "example");
  }
}
