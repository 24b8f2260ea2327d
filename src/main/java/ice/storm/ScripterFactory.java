/*
 * Declares lookup of scripter metadata and scripter creation by language name.
 */
package ice.storm;

import java.util.Enumeration;

public interface ScripterFactory {
	public ScripterInfo getScripterInfo(String lang);
	public Scripter createScripter(String lang);
	public Enumeration getAllScripterInfos();
}
