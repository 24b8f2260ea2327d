package ice.storm;

import java.net.URL;

/**
 * Creates the class loaders for applets and plug-ins.
 */
public interface URLClassLoaderFactory
{
  /**
   * Called with the URLs searched for one applet's or plug-in's classes.
   */
  ClassLoader createURLClassLoader(URL[] urls);
}
