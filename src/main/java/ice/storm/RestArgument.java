package ice.storm;

/**
 * Holds the remaining arguments of a function call.
 */
public class RestArgument
{
  /**
   * Null until the arguments are set.
   */
  public Object[] arguments = null;
}
