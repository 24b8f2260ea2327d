package ice.storm;

import java.awt.Component;
import java.io.IOException;
import java.net.URL;

/**
 *  Pilot is base class for all Pilots. It provides default implementations, so a Pilot may override only some of
 *  the methods defined in this class.
 */
public abstract class Pilot
{
  protected PilotContext context;

  public void init(PilotContext context, String toolkitName) {
    this.context = context;
  }

  /** Gets the viewport id String of the viewport which this pilot is currently bound to. */
  public final String getViewportId()
  {
    // Throws NullPointerException if called before init.
    return context.getViewportId();
  }

  /**
   *  Suspends this Pilot.
   */
  public void suspend() {}

  /**
   * @return whether this Pilot is detached; false by default
   */
  public boolean isDetached() {
    return false;
  }

  public void resume() {}

  /**
   *  Called when the content of this Pilot has been modified by a script.
   */
  public void modifiedByScript() {}

  /**
   *  Tells the underlying Pilot implementation to parse the data from the given ContentLoader object.
   */
  public void parse(ContentLoader contentLoader) throws IOException {}

  /** The error of a load that gave no stream, as the loader keeps it, to be thrown from parse. */
  protected static IOException loadError(ContentLoader loader) {
    Exception e = loader.getException();
    return e instanceof IOException ? (IOException) e : new IOException("Could not connect to: " + loader.getLocation(), e);
  }

  /**
   * Clear the state of the UI components as well as the pilot state.
   */
  public void clear(String newContentType) {}

  /**
   * @return current zoom value
   */
  public int getZoom() {
    return zoom;
  }

  public void setZoom(int value) {
    zoom = value;
  }
  /**
   * 256 is the default zoom value.
   */
  protected int zoom = 256;

  /** Gets the URL of the current base location that is used to resolve all relative links in this Pilot. */
  public URL getBaseLocation()
  {
    return null;
  }

  /** Get the current local URL bookmark string. */
  public String getCurrentLocation()
  {
    URL url;
    url = getBaseLocation();
    if (url != null)
      return url.toString();
    return null;
  }


  // Place holder
  public Component createComponent() {
    return null;
  }

  public StormPrinter createPrinter() {
    return null;
  }

  /**
   * Create ScriptDriver for scripter
   * @return null if scripting is not supported
   */
  public ScriptDriver createScriptDriver(String language, Scripter scripter, String name) {
    return null;
  }

  public void gotoRef(String ref) {
  }

  public void dispose() {
  }

  /** Must be final. */
  public final PilotContext getPilotContext()
  {
    return this.context;
  }

  /**
   * Fire the property change. The event will be pushed down to the PilotContext object connected to this Pilot.
   * Intended to be used by the Pilot subclasses to dispatch property or state changes through the context object.
   *
   * @param varName the variable that was changed
   * @param valueOld old value of the variable.
   * @param valueNew new value of the variable.
   */
  public final void firePropertyChange(String varName, Object valueOld, Object valueNew) {
    // A pilot that has not been initialised yet fires nothing.
    PilotContext pctx = this.context;
    if (pctx != null)
      pctx.firePropertyChange(varName, valueOld, valueNew);
  }

}
