package ice.storm;

/*
 * Scripter objects evaluate scripts for pilots and viewports
 */
public interface Scripter
{
  void init(StormBase base);

  void dispose();

  /**
   * lineNumber is the position of the source within url, used for error reports.
   */
  Object eval(Object scopeObject, String source, String url, int lineNumber, Pilot scriptee);

  Object evalAsFunction(Object scopeObject, String source, Object thisObject, Object[] argArray, String url, int lineNumber, Pilot scriptee);

  /**
   * Connects ScriptDriver object to the scripting object
   */
  void addScriptDriver(Pilot pilot);

  /**
   * Disconnects ScriptDriver object from the scripting object
   */
  void removeScriptDriver(Pilot pilot);

  /**
   * Returns the script window object for the given name.
   */
  Object getWindow(String windowName);

  void resume();

  void suspend();

  void addViewport(Viewport viewport);
  void removeViewport(Viewport viewport);

  /**
   * Remove variables from inside viewport
   */
  void clearViewport(Viewport viewport);

}
