package ice.storm;

/**
 * A class loader for script- or applet-defined classes that carries the security context
 * (the URL the classes came from) the security manager checks against.
 */
public abstract class ScriptClassLoader extends ClassLoader
{
  /**
   * The security manager compares this value; its type is left to implementers.
   */
  public abstract Object getSecurityContext();
}
