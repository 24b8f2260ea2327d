package ice.storm;

/**
 * Bridge from a script-visible object to the real object behind it.
 */
public interface Trampoline
{
  /**
   * Returns the object that calls through this bridge reach.
   */
  Object getActualObject();

  /**
   * Replaces the object the bridge forwards to.
   */
  void setActualObject(Object actual);
}
