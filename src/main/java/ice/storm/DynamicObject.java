/*
 * Gets, sets and tests values addressed by a name and a key.
 */
package ice.storm;

public interface DynamicObject
{
  public boolean setDynamicValue(String name, Object key, Object value);
  public Object getDynamicValue(String name, Object key);
  public boolean hasDynamicValue(String name, Object key);
}
