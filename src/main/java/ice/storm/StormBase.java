package ice.storm;

import java.awt.Container;
import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * The front object of the engine. A host creates one, puts top-level viewports into its
 * containers and renders URLs into them by viewport name or id. It owns the plug-in registry,
 * the history, the class-loader factory, the toolkit service, the viewports and the scripters,
 * and passes the property changes of the pilots on to its listeners.
 */
public class StormBase
{
  private DefaultFactory factory;
  private HistoryManager history;
  private ProjectClassLoaderFactory classLoaderFactory;
  private ToolkitService toolkitService;
  private String toolkitName = "awt";

  private Hashtable viewports = new Hashtable(); // id -> Viewport
  private Vector topLevelViewports = new Vector();
  private Viewport activeViewport;
  // id -> location of the document a viewport shows, for #ref moves within it
  private Hashtable shownLocations = new Hashtable();
  // loaders that must reload even when only the #ref differs; one replaced before pickup is dropped
  private Map fullLoads = Collections.synchronizedMap(new WeakHashMap());
  private Hashtable scripters = new Hashtable(); // ScripterInfo -> Scripter
  private Hashtable disabledMimeTypes = new Hashtable();
  private final PropertyListenerSet propertyListeners = new PropertyListenerSet();

  /**
   * Reads the plug-in descriptors ("storm" beside this package, then "$user.dir/storm") and adds
   * ice.net to the URL handler packages, so that the about:, doc: and mailto: schemes work.
   */
  public StormBase()
  {
    String pkgs = System.getProperty("java.protocol.handler.pkgs");
    if (pkgs == null || pkgs.length() == 0) {
      System.setProperty("java.protocol.handler.pkgs", "ice.net");
    }
    else if (("|" + pkgs + "|").indexOf("|ice.net|") < 0) {
      System.setProperty("java.protocol.handler.pkgs", pkgs + "|ice.net");
    }
    // java.net.URL consults the property only when a protocol's handler is first needed, so a
    // scheme resolved earlier in the JVM keeps its old handler.
    factory = new StormConfigLoader();
    history = new HistoryManager(this);
    classLoaderFactory = new ProjectClassLoaderFactory();
    toolkitService = new DefaultToolkitService();
  }

  /**
   * Creates a top-level viewport that fills the container; the container's layout is replaced.
   */
  public Viewport createViewport(String name, Container container)
  {
    Viewport v = new Viewport(name);
    v.setInitialContainer(container);
    container.setLayout(new ViewportLayoutManager(v));
    v.setPilotContext(new ViewportContext(this, v));
    topLevelViewports.addElement(v);
    // Registered last so scripters see a viewport with its context set; with no parent, history
    // gets no frameMade.
    registerViewport(v);
    return v;
  }

  /** Disposes every viewport and the scripters; the object is unusable afterwards. */
  public void dispose()
  {
    // Copied first so the loop is unaffected if disposing removes entries from the vector.
    Viewport[] tops = new Viewport[topLevelViewports.size()];
    topLevelViewports.copyInto(tops);
    for (int i = 0; i < tops.length; i++) {
      // The load is cancelled before the viewport goes, so no load continues into it.
      tops[i].pilotContext.cancelLoad();
      tops[i].dispose();
    }
    for (Enumeration e = scripters.elements(); e.hasMoreElements(); ) {
      ((Scripter) e.nextElement()).dispose();
    }
    // A later getScripter call would create fresh scripters.
    scripters.clear();
    propertyListeners.removeAllPropertyChangeListeners();
  }

  /** The toolkit the pilots build their components with: "awt" (the default) or "swing". */
  public void setToolkitName(String name) { toolkitName = name; }
  public String getToolkitName() { return toolkitName; }

  public HistoryManager getHistoryManager() { return history; }
  public ToolkitService getToolkitService() { return toolkitService; }
  public URLClassLoaderFactory getURLClassLoaderFactory() { return classLoaderFactory; }
  void setActiveViewport(Viewport v) { activeViewport = v; }

  public void goBack(String viewportName) { history.goBack(viewportName); }
  public void goForward(String viewportName) { history.goForward(viewportName); }
  public boolean canGoBack(String viewportName) { return history.canGoBack(viewportName); }
  public boolean canGoForward(String viewportName) { return history.canGoForward(viewportName); }

  /** Types switched off are not loaded by the pilots that ask (images in pages, for one). */
  public void setMimeTypeEnabled(String mimeType, boolean enabled)
  {
    if (enabled) {
      // Hashtable throws NullPointerException on a null type.
      disabledMimeTypes.remove(mimeType);
    }
    else {
      disabledMimeTypes.put(mimeType, mimeType);
    }
  }

  public boolean isMimeTypeEnabled(String mimeType)
  {
    return !disabledMimeTypes.containsKey(mimeType);
  }

  /** Property changes of every viewport ("location", "title", "statusLine", "hint", ...). */
  public void addPropertyChangeListener(PropertyChangeListener l)
  {
    propertyListeners.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l)
  {
    propertyListeners.removePropertyChangeListener(l);
  }

  /** The event's source is the viewport; its own listeners hear it too. */
  void dispatchPropertyChange(PropertyChangeEvent evt)
  {
    Object source = evt.getSource();
    if (source instanceof Viewport) {
      ((Viewport) source).propertyListeners.firePropertyChangeEvent(evt);
    }
    // Viewport listeners hear the event before the listeners registered here.
    propertyListeners.firePropertyChangeEvent(evt);
  }

  /** A viewport by id, or else the first one in the trees whose name or id matches. */
  public Viewport findViewportByName(String name)
  {
    if (name == null) {
      return null;
    }
    // An id match wins over a name match anywhere in the trees.
    Viewport v = (Viewport) viewports.get(name);
    for (int i = 0; v == null && i < topLevelViewports.size(); i++) {
      v = ((Viewport) topLevelViewports.elementAt(i)).findViewportByName(name);
    }
    return v;
  }

  void registerViewport(Viewport v)
  {
    // A second viewport with the same id replaces the first in this map.
    viewports.put(v.getId(), v);
    if (v.getParent() != null) {
      history.frameMade(v);
    }
    for (Enumeration e = scripters.elements(); e.hasMoreElements(); ) {
      ((Scripter) e.nextElement()).addViewport(v);
    }
  }

  void unregisterViewport(Viewport v)
  {
    String id = v.getId();
    viewports.remove(id);
    // A no-op for frames, which are never in this vector.
    topLevelViewports.removeElement(v);
    shownLocations.remove(id);
    if (v.getParent() != null) {
      history.frameGone(v);
    }
    else {
      // A top-level viewport takes its history with it; a frame only leaves its parent's.
      history.clearHistory(id);
    }
    if (activeViewport == v) {
      activeViewport = null;
    }
    for (Enumeration e = scripters.elements(); e.hasMoreElements(); ) {
      ((Scripter) e.nextElement()).removeViewport(v);
    }
  }

  /**
   * The viewport a load goes to. A name that no viewport has (such as "_blank") falls back to
   * the tree of the active viewport, else to the first top-level viewport.
   */
  private Viewport findTarget(String target)
  {
    Viewport v = findViewportByName(target);
    if (v == null) {
      v = activeViewport;
      // Climbs from the active viewport to the root of its tree.
      while (v != null && v.getParent() != null) {
        v = v.getParent();
      }
      if (v == null && topLevelViewports.size() > 0) {
        v = (Viewport) topLevelViewports.elementAt(0);
      }
    }
    return v;
  }

  /**
   * Loads a URL into the named viewport on its loader thread; a null content type is taken from
   * the connection. A URL that differs from the shown one only in its #ref scrolls to the ref.
   */
  public void renderContent(String url, String contentType, String target)
  {
    renderContent(new ContentLoader((URL) null, url, contentType), target);
  }

  public void renderContent(ContentLoader loader, String target)
  {
    Viewport v = findTarget(target);
    // With no target or no context the request is silently ignored.
    if (v == null || v.pilotContext == null) {
      return;
    }
    // Cancelling first keeps each viewport to one running load.
    v.pilotContext.cancelLoad();
    v.pilotContext.startLoad(loader);
  }

  /** As renderContent, but the document is always loaded again. */
  public void renderContentFully(ContentLoader loader, String target)
  {
    // Marked before the load starts so loadContent finds the mark; the map is synchronized because
    // loader threads remove from it.
    fullLoads.put(loader, Boolean.TRUE);
    renderContent(loader, target);
  }

  /** Shows empty content of the given type in the viewport. */
  public void clearContent(String contentType, String viewportId)
  {
    // A full load, so empty content is never taken for a move within the shown page.
    renderContentFully(new ContentLoader((URL) null, new ByteArrayInputStream(new byte[0]),
                                         contentType), viewportId);
  }

  /**
   * Sets up a frameset that a pilot built in a fresh viewport: the owner takes over its grid and
   * children, and each child gets its own context and loader thread.
   */
  boolean configureViewport(Viewport prepared, String ownerViewportId)
  {
    final Viewport owner = findViewportByName(ownerViewportId);
    if (owner == null || prepared.children == null) {
      return false;
    }
    // Copied on the calling thread so the list is fixed before transferFrom runs.
    final Viewport[] frames = new Viewport[prepared.children.size()];
    prepared.children.copyInto(frames);
    runOnEventThread(new Runnable() {
      public void run() {
        owner.transferFrom(prepared);
        for (int i = 0; i < frames.length; i++) {
          frames[i].setPilotContext(new ViewportContext(StormBase.this, frames[i]));
          registerViewport(frames[i]);
        }
        if (owner.container != null) {
          // Invalidating first forces validate to lay the new frames out.
          owner.container.invalidate();
          owner.container.validate();
        }
      }
    });
    return true;
  }

  /** The scripter for a language, created on first use; null when no plug-in serves it. */
  public Scripter getScripter(String language)
  {
    ScripterInfo info = factory.getScripterInfo(language);
    if (info == null) {
      return null;
    }
    // Keyed by ScripterInfo, so two threads asking for one language get the same scripter.
    synchronized (scripters) {
      Scripter s = (Scripter) scripters.get(info);
      if (s == null) {
        s = factory.createScripter(language);
        // Not cached, so a later call tries again.
        if (s == null) {
          return null;
        }
        s.init(this);
        // Viewports and pilots that exist now are added here; later ones arrive through
        // registerViewport and loadContent.
        for (Enumeration e = viewports.elements(); e.hasMoreElements(); ) {
          Viewport v = (Viewport) e.nextElement();
          s.addViewport(v);
          if (v.getPilot() != null) {
            s.addScriptDriver(v.getPilot());
          }
        }
        scripters.put(info, s);
      }
      return s;
    }
  }

  /** Called before a pilot is disposed. */
  void releasePilot(Pilot pilot)
  {
    for (Enumeration e = scripters.elements(); e.hasMoreElements(); ) {
      ((Scripter) e.nextElement()).removeScriptDriver(pilot);
    }
  }

  /**
   * Runs on the viewport's loader thread: picks or keeps the pilot, records the history entry,
   * then has the pilot clear and parse. A failed load leaves the page shown and fires a "hint"
   * that carries the exception.
   */
  void loadContent(ContentLoader loader, final Viewport v) throws Exception
  {
    ViewportContext ctx = v.pilotContext;
    // Removing the mark means it applies to this load only.
    boolean fully = fullLoads.remove(loader) != null;
    String id = v.getId();
    String location = loader.getLocation();
    String shown = (String) shownLocations.get(id);
    int refPos = location == null ? -1 : location.indexOf('#');
    // refPos > 0 rules out a location that is only a ref. For example, shown "a.html#x" and
    // location "a.html#y" call gotoRef("y"); "a.html#" calls gotoRef("").
    if (!fully && refPos > 0 && v.getPilot() != null && shown != null
        && withoutRef(shown).equals(location.substring(0, refPos))) {
      v.getPilot().gotoRef(location.substring(refPos + 1));
      // The type is unchanged by a ref move, so the current one is recorded.
      history.goingSomewhere(location, history.getCurrentContentType(id), id);
      shownLocations.put(id, location);
      ctx.firePropertyChange("location", null, location);
      return;
    }

    // Called so that any failure it records shows in getException below.
    loader.getContentType();
    if (loader.getException() != null) {
      fireHint(v, loader, loader.getException());
      return;
    }
    Pilot pilot = v.getPilot();
    // Taken before the pilot changes, since resetView may alter the children.
    final boolean frameset = v.children.size() > 0;
    // the pilot shown stays when it takes this type too
    final Pilot newPilot = pilot != null && factory.isContentTypeSupported(pilot, loader, null)
        ? null : createPilot(loader, ctx);
    // Pilot creation can be slow, so a stop requested meanwhile is honoured here.
    if (ctx.isStopRequested()) {
      return;
    }
    if (frameset || newPilot != null) {
      // runOnEventThread waits, so getPilot below sees the new pilot.
      runOnEventThread(new Runnable() {
        public void run() {
          if (frameset) {
            v.resetView();
          }
          if (newPilot != null) {
            v.setPilot(newPilot);
            for (Enumeration e = scripters.elements(); e.hasMoreElements(); ) {
              ((Scripter) e.nextElement()).addScriptDriver(newPilot);
            }
          }
        }
      });
    }
    pilot = v.getPilot();
    // a load cancelled while the pilot was being set up shows nothing
    if (pilot == null || ctx.isStopRequested()) {
      return;
    }
    String type = loader.getContentType();
    location = loader.getLocation();
    history.goingSomewhere(location, type, id);
    // A null location forgets the shown one, so the next load is never treated as a ref move.
    if (location != null) {
      shownLocations.put(id, location);
    }
    else {
      shownLocations.remove(id);
    }
    for (Enumeration e = scripters.elements(); e.hasMoreElements(); ) {
      ((Scripter) e.nextElement()).clearViewport(v);
    }
    // History and scripters are already updated, so a failure here leaves them pointing at the new
    // load.
    try {
      pilot.clear(type);
      pilot.parse(loader);
    }
    catch (Exception ex) {
      fireHint(v, loader, ex);
    }
  }

  /**
   * A new pilot for the content, initialised for this viewport. A pilot whose init fails is
   * dropped from the registry like one whose class is missing, and the next match is tried.
   */
  private Pilot createPilot(ContentLoader loader, ViewportContext ctx)
  {
    // Each failing round removes one entry, and an unmatched class returns null, so the loop ends.
    while (true) {
      Pilot pilot = factory.createPilot(loader);
      if (pilot == null) {
        return null;
      }
      try {
        pilot.init(ctx, toolkitName);
        return pilot;
      }
      catch (Throwable t) {
        PilotInfo failed = null;
        for (Enumeration e = factory.getAllPilotInfos(); failed == null && e.hasMoreElements(); ) {
          PilotInfo pi = (PilotInfo) e.nextElement();
          // Matched by class name; the first entry with that name is removed.
          if (pilot.getClass().getName().equals(pi.className)) {
            failed = pi;
          }
        }
        if (failed == null) {
          return null;
        }
        factory.removePilotInfo(failed);
      }
    }
  }

  private void fireHint(Viewport v, ContentLoader loader, Exception ex)
  {
    Hint hint = new Hint(this, loader);
    hint.setException(ex);
    dispatchPropertyChange(new PropertyChangeEvent(v, "hint", null, hint));
  }

  private static String withoutRef(String location)
  {
    // Cuts at the first '#', so "a#b#c" gives "a".
    int p = location.indexOf('#');
    return p < 0 ? location : location.substring(0, p);
  }

  private static void runOnEventThread(Runnable r)
  {
    // invokeAndWait throws when called on the event thread, so the runnable runs directly there.
    if (EventQueue.isDispatchThread()) {
      r.run();
      return;
    }
    try {
      EventQueue.invokeAndWait(r);
    }
    catch (Exception ex) {
      // Interruption and exceptions thrown by the runnable reach the caller unchecked.
      throw new RuntimeException(ex);
    }
  }
}
