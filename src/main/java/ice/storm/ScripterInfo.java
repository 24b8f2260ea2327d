/*
 * Holds a scripter's descriptive metadata and loading details in package-visible fields, set
 * through setters and read through getters. Any field that is not set stays null.
 */
package ice.storm;

import java.net.URL;

public class ScripterInfo {
    String className;
    /**
     * setCodeBaseURLs keeps the caller's array itself, not a copy.
     */
    URL[] codeBaseURLs;
    ClassLoader classLoader;
    String[] aliases;
    String description;
    String author;
    String version;
    String name;
    // Set if we should even try it.
    boolean enabled;
    // Is it loaded?
    boolean loaded = false;

    public void setClassName(String value) {
    	className = value;
    }
    public void setCodeBaseURLs(URL[] urls) {
    	codeBaseURLs = urls;
    }
    public void setAliases(String[] aliases) {
    	this.aliases = aliases;
    }
    public void setDescription(String description) {
    	this.description = description;
    }
    public void setAuthor(String author) {
    	this.author = author;
    }
    public void setVersion(String version) {
    	this.version = version;
    }
    public void setName(String name) {
    	this.name = name;
    }
    public void setEnabled(boolean enabled) {
    	this.enabled = enabled;
    }
    
    public boolean isEnabled()
    {
    	return enabled;
    }
    
    public boolean isLoaded()
    {
    	return loaded;
    }
    /**
     * Returns the stored array itself, the same one passed to setAliases, so changes made through
     * either reference are shared.
     */
    public String[] getAliases() {
    	return aliases;
    }
    public String getDescription() {
    	return description;
    }
    public String getAuthor() {
    	return author;
    }
    public String getVersion() {
    	return version;
    }
    public String getName() {
    	return name;
    }
    /**
     * New instances start enabled, so a scripter is tried unless setEnabled(false) is called;
     * loaded starts false.
     */
    public ScripterInfo()
    {
    	enabled = true;
    }
}
