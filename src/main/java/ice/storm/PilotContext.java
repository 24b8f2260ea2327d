package ice.storm;

import java.awt.Container;
import java.net.URL;

/**
 * PilotContext is an interface that provides a Pilot with access to its Viewport and the surrounding Viewport objects.
 */
public interface PilotContext
{
  /**
   * The method should be used by Pilot subclasses to check if any content download and rendering should be stopped.
   */
  public boolean isStopRequested();

  /**
   * The method should be used by Pilot implementations to get a
   * class loader for resource loading from the given codebase.
   */
  public ClassLoader createURLClassLoader(URL[] codebase);

  /** Searches existing viewport hierachy for a Viewport with the given name. */
  public Viewport findViewportByName(String name);

  /**
   * Tests whether the client software supports the given mime type.
   */
  public boolean isMimeTypeEnabled(String mimeType);

  /**
   * Delivers a change fired by the bound pilot.
   */
  public void firePropertyChange(String varName, Object valueOld, Object valueNew);

  /**
   * This method will try to configure the given viewport.
   *
   * @param viewport Viewport to configure.
   * @return true if configuration was successful.
   */
  public boolean configureViewport(Viewport viewport);

  public void becameActive();

  public void refresh();

  /** Clear viewport content. */
  public void clearContent(String contentType, String targetFrameName);

  /** Convenience method to render content. May be used to fetch content from external source by pilot. */
  public void renderContent(ContentLoader contentLoader, String targetFrameName, boolean reload);

  /**
   * Renders the given location and type into the named frame.
   */
  public void renderContent(String localUrl, String contentType, String targetFrameName);

  /**
   * Finds registered Scripter for the given content type.
   */
  public Scripter getScripter(String contentType);

  /**
   * Returns the container object to hold the AWT Components.
   */
  public Container getContainer();

  /**
   * Registers a viewport as a child of this pilot's viewport.
   */
  public void addViewportChild(Viewport vport);

  /** Returns property which is registered on a viewport. */
  public Object getViewportProperty(String propertyName);

  /**
   * Id of the viewport this pilot is bound to.
   */
  public String getViewportId();

}
