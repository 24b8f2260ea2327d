package ice.storm;

/**
 * Lets script code get, set and test values by name and key.
 */
public interface DynamicObject
{
  public boolean setDynamicValue(String s, Object key, Object value);
  public Object getDynamicValue(String s, Object key);
  public boolean hasDynamicValue(String s, Object key);
}
