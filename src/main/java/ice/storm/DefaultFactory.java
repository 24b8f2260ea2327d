package ice.storm;

import java.util.Enumeration;

import ice.util.ClassAliases;

/**
 * PilotFactory and ScripterFactory using InfoCache
 */
public class DefaultFactory implements ScripterFactory, PilotFactory
{
  protected InfoCache cache;

  public boolean isContentTypeSupported(Pilot pilot, ContentLoader cntldr, String contentType) {
    return cache.isContentTypeSupported(pilot, cntldr, contentType);
  }

  /**
   * Tries each info in order and returns the first pilot that instantiates, or null if all fail.
   */
  private Pilot createPilotFromInfos(PilotInfo[] pilotInfos) {
    Pilot pilot = null;
    int i=0;
    while (i < pilotInfos.length && pilot == null) {
      PilotInfo pinfo = pilotInfos[i];
      try {
        // The class loader is built once from the codebase and kept on the info for later calls.
        if (pinfo.classLoader == null && pinfo.codeBaseURLs != null && pinfo.codeBaseURLs.length > 0) {
          pinfo.classLoader = ProjectClassLoaderFactory.createClassLoader(pinfo.codeBaseURLs);
        }
        if (pinfo.classLoader != null)
          pilot = (Pilot) pinfo.classLoader.loadClass(pinfo.className).newInstance();
        else
          pilot = (Pilot) ClassAliases.forName(pinfo.className).newInstance();

        pinfo.loaded = true;
      } catch(Throwable t) {
        // If the pilot cannot be loaded, remove it from cache
        cache.removePilotInfo(pinfo);
      }
      i++;
    }
    return pilot;
  }


  /**
   * Create new Pilot object for the given content. Uses InfoCache resource cache to determine which one to create.
   * InfoCache can be populated with PilotInfo objects manually.
   *
   * @param cntldr ContentLoader object with all neccesary info about content.
   * @return new Pilot object.
   */
  public Pilot createPilot(ContentLoader cntldr) {
    // An empty array means no pilot is registered for this content.
    PilotInfo[] pilotInfos = cache.getPilotInfos(cntldr);
    if (pilotInfos.length == 0) return null;
    return createPilotFromInfos(pilotInfos);
  }


  /**
   * Create new Pilot object for the given mimetype. Uses InfoCache resource cache to determine which one to create.
   * InfoCache can be populated with PilotInfo objects manually.
   *
   * @param mimetype content mime-type.
   * @return new Pilot object.
   */
  public Pilot createPilot(String mimetype) {
    PilotInfo[] pilotInfos = cache.getPilotInfosByType(mimetype);
    if (pilotInfos.length == 0) return null;
    return createPilotFromInfos(pilotInfos);
  }

  public ScripterInfo getScripterInfo(String language) {
    return cache.getScripterInfo(language);
  }

  /**
   * Create new Scripter object for the given script language. Uses InfoCache resource cache to determine which one to
   * create. InfoCache can be populated with ScripterInfo objects manually.
   *
   * @param language script language as "language/subtype".
   * @return new Scripter object.
   */
  public Scripter createScripter(String language) {
    ScripterInfo scripterInfo = cache.getScripterInfo(language);
    if (scripterInfo == null) return null;
    Scripter scripter = null;
    // Unlike pilots, a failing scripter info stays in the cache and is tried again on the next
    // call.
    try {
      if (scripterInfo.classLoader == null && scripterInfo.codeBaseURLs != null && scripterInfo.codeBaseURLs.length > 0) {
        scripterInfo.classLoader = ProjectClassLoaderFactory.createClassLoader(scripterInfo.codeBaseURLs);
      }
      if (scripterInfo.classLoader != null)
        scripter =  (Scripter) scripterInfo.classLoader.loadClass(scripterInfo.className).newInstance();
      else
        scripter = (Scripter) ClassAliases.forName(scripterInfo.className).newInstance();

      scripterInfo.loaded = true;
    } catch(Throwable t) {
      // A scripter that cannot be loaded yields null
    }
    return scripter;
  }

  public Enumeration getAllScripterInfos() { return cache.getAllScripterInfos(); }
  public Enumeration getAllPilotInfos() { return cache.getAllPilotInfos(); }

  public void removeScripterInfo(ScripterInfo info) {
    cache.removeScripterInfo(info);
  }

  public void addScripterInfo(ScripterInfo info) {
    cache.addScripterInfo(info);
  }

  public void removePilotInfo(PilotInfo info) {
    cache.removePilotInfo(info);
  }

  public void addPilotInfo(PilotInfo info) {
    cache.addPilotInfo(info);
  }

  /** Default constructor */
  public DefaultFactory()
  {
    this.cache = new InfoCache();
  }
}
