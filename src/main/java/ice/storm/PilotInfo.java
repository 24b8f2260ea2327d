package ice.storm;

import java.net.URL;

/**
 * Pilot info objects represent information (resources) about a Pilot. Information refer to properties that
 * define the Pilot in the Pilot cache, and allow Pilot instantiation. Info objects can be populated manually,
 * and added to the Pilot cache.
 */
public class PilotInfo
{
  /**
   * These fields are package-visible so the factory can read them and update the class loader and
   * loaded flag.
   */
  String name;
  String[] supportedContentTypes;
  String version;
  String description;
  String author;
  URL[] codeBaseURLs;
  String className;
  /**
   * Built lazily from the codebase URLs and kept for reuse.
   */
  ClassLoader classLoader;
  boolean enabled;
  /**
   * Set once an instance has been created.
   */
  boolean loaded;

  /** Sets class name for the new PilotInfo object. This property is used to determine class to use when
   * Pilot instance is created. */
  public void setClassName(String className)
  {
    this.className = className;
  }

  /** Sets description for the new PilotInfo object. */
  public void setDescription(String description)
  {
    this.description = description;
  }

  /** Sets enabled property for the new info object. */
  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  /** Sets all CodeBase URLs used to load the Pilot class. */
  public void setCodeBaseURLs(URL[] codeBaseURLs)
  {
    // A null or empty array makes the factory load by class name alone.
    this.codeBaseURLs = codeBaseURLs;
  }

  /** Sets a list of supported mime types. */
  public void setSupportedContentTypes(String[] types)
  {
    this.supportedContentTypes = types;
  }


  /** Sets a name for the new PilotInfo object. */
  public void setName(String name)
  {
    this.name = name;
  }

  /** Sets author for the new PilotInfo object. */
  public void setAuthor(String author)
  {
    this.author = author;
  }

  /** Sets version for the new PilotInfo object. */
  public void setVersion(String version)
  {
    this.version = version;
  }

  public boolean isEnabled() { return this.enabled; }
  public boolean isLoaded() { return this.loaded; }

  public String[] getSupportedContentTypes() { return this.supportedContentTypes; }
  public String getDescription() { return this.description; }
  public String getAuthor() { return this.author; }
  public String getVersion() { return this.version; }
  public String getName() { return this.name; }


  /** Default constructor for PilotInfo. Initializes Pilot enabled by default. You must set info class name in order
   * to make a functional Pilot info object. */
  public PilotInfo()
  {
    enabled = true;
  }

}
