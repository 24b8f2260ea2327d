package ice.storm;

/**
 * ScriptDriver object acts with it's Scripter counterpart to facilitate
 * data exchange between a Pilot and script objects. ScriptDriver can be
 * referred to by multiple script objects.
 */
public interface ScriptDriver
{
	/**
	 * Links a script object to this driver.
	 */
	public void connect(Object scriptObject);

	public void dispose();

	/**
	 * Binds the driver to a pilot.
	 */
	public void init(Pilot pilot);
}
