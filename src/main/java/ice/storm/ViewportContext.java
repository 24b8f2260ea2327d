/*
 * Acts as one Viewport's pilot context, forwarding most requests to the shared StormBase with this
 * viewport as subject, and runs a thread that loads its content. startLoad posts the newest loader
 * and starts a thread if none is live; run works through posted loaders until none is left or a
 * stop applies. cancelLoad stops a single thread through stopThreads, and shutdown stops all of
 * them through stopRequested.
 */
package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.net.URL;
import java.util.Hashtable;

/**
 * Management context for a Viewport content loading thread.
 */
class ViewportContext implements Runnable, PilotContext {

    /**
     * Guards pendingLoader and loaderThread together.
     */
    private Object lock = new Object();
    private ContentLoader pendingLoader;
    private Thread loaderThread;

    /**
     * Marks individual cancelled threads, so an old thread stops while a newer one started for the
     * same context keeps running.
     */
    private Hashtable stopThreads; // Thread, Thread

    private boolean stopRequested = false;
    private Viewport viewport;
    private StormBase stormBase;

    /**
     * Goes from "empty" to "busy" while a loader runs, and to "ready" once the thread finds
     * nothing pending.
     */
    String status = "empty";

    /**
     * Maps "_self" to this viewport, "_parent" to its parent (or to itself at the top) and "_top"
     * to the root of the parent chain. Any other name is returned as is.
     */
    private final String resolveTarget(String target) {
        if (target.equals("_self")) {
            target = viewport.getId();
        }
        else
        if (target.equals("_parent")) {
            Viewport par = viewport.getParent();
            if (par == null) {
                par = viewport;
            }
            target = par.getId();
        }
        else
        if (target.equals("_top")) {
            Viewport vport = viewport;
            while (vport.getParent() != null) {
                vport = vport.getParent();
            }
            target = vport.getId();
        }
        return target;
    }

    /***************  PilotContext methods ***************/

    public ClassLoader createURLClassLoader(URL[] urls) {
        return stormBase.getURLClassLoaderFactory().createURLClassLoader(urls);
    }

    public boolean isMimeTypeEnabled(String mimeType) {
        return stormBase.isMimeTypeEnabled(mimeType);
    }

    public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        stormBase.dispatchPropertyChange(new PropertyChangeEvent(viewport, propertyName, oldValue, newValue));
    }

    public Viewport findViewportByName(String windowName) {
        return stormBase.findViewportByName(windowName);
    }

    public boolean configureViewport(Viewport vw) {
        return stormBase.configureViewport(vw, viewport.getId());
    }

    public void clearContent(String contentType, String viewportId) {
        stormBase.clearContent(contentType, viewportId);
    }

    public void renderContent(ContentLoader loader, String viewportId, boolean reload) {
        String target = resolveTarget(viewportId);
        if (reload) {
          stormBase.renderContentFully(loader, target);
        }
        else {
          stormBase.renderContent(loader, target);
        }
    }

    /**
     * A "javascript:" prefix (matched ignoring case) or a "jpython:" prefix (matched exactly) is
     * cut off, and the rest is evaluated by that scripter against this viewport's pilot instead of
     * being rendered. A missing scripter or an exception drops the request.
     */
    public void renderContent(String url, String contentType, String viewportId) {
        String target = resolveTarget(viewportId);
        try {
            if (url.toLowerCase().startsWith("javascript:")) {
                url = url.substring(11);
                Scripter scripter = getScripter("ECMAScript");
                if (scripter != null) {
                    scripter.eval(null, url, "aa", 0, viewport.getPilot());
                }
                return;
            }
            if (url.startsWith("jpython:")) {
                url = url.substring(8);
                Scripter scripter = getScripter("JPython");
                if (scripter != null) {
                    scripter.eval(null, url, "aa", 0, viewport.getPilot());
                }
                return;
            }
        }
        catch (Exception ex) {
            return;
        }
        stormBase.renderContent(url, contentType, target);
    }

    public Scripter getScripter(String scripterName) {
        return stormBase.getScripter(scripterName);
    }

    public void becameActive() {
        stormBase.setActiveViewport(viewport);
    }

    public void refresh() {
        Component c = viewport.getContainer();
        if (c != null) {
            c.repaint();
        }
    }

    public Container getContainer() {
        return viewport.getContainer();
    }

    /**
     * The child gets its own context on the same StormBase before it is registered.
     */
    public void addViewportChild(Viewport child) {
        viewport.addChild(child);
        child.setPilotContext(new ViewportContext(stormBase, child));
        stormBase.registerViewport(child);
    }

    public Object getViewportProperty(String pName) {
        return viewport.getProperty(pName);
    }

    public String getViewportId() {
        return viewport.getId();
    }

    /************  end of Viewport Pilot context ****************/

    public void run() {
        // Only the newest pending loader is taken; one replaced before pickup is never loaded. The
        // stop check, the exit check and the clearing of loaderThread happen under the lock
        // together, as cancelLoad does its work. So startLoad either sees a live thread that will
        // pick up its loader, or sees null and starts a new one, and a cancelled thread takes no
        // loader and leaves loaderThread alone.
        while (!isStopRequested()) {
           ContentLoader loader = null;
           synchronized (lock) {
                if (isStopRequested()) {
                    break;
                }
                if (pendingLoader == null) {
                    stopThreads.remove(Thread.currentThread());
                    loaderThread = null;
                    status = "ready";
                    return;
                }
                loader = pendingLoader;
                pendingLoader = null;
            }
            status = "busy";
            try {
                // Load errors are swallowed, so the loop goes on to any loader posted in the
                // meantime.
                stormBase.loadContent(loader, viewport);
            }
            catch (Exception ex) {
                ;
            }
        }
        // Reached only through a stop. The thread's entry in stopThreads is removed so the table
        // does not keep finished threads.
        stopThreads.remove(Thread.currentThread());
    }

    /**
     * Checked for the calling thread, so code running on a cancelled thread sees true while other
     * threads see false.
     */
    public boolean isStopRequested() {
        if (stopRequested) {
            return true;
        }
        Thread ct = Thread.currentThread();
        if (stopThreads.get(ct) != null) {
            return true;
        }
        return false;
    }

    /**
     * Cancels possibly active content loading.
     */
    void cancelLoad() {
        synchronized (lock) {
            Thread loadThread = loaderThread;
            loaderThread = null;
            // Only a live thread is marked. pendingLoader is kept; the next startLoad replaces it
            // and, finding loaderThread null, starts a new thread.
            if (loadThread != null  &&  loadThread.isAlive()) {
                stopThreads.put(loadThread, loadThread);
            }
        }
    }

    /**
     * Starts loading of new content of this Viewport.
     */
    void startLoad(ContentLoader loader) {
        synchronized (lock) {
            pendingLoader = loader;
            if (loaderThread == null) {
                // String.valueOf turns a null name into "null".
                loaderThread = new Thread(this, "loader-cl-".concat(String.valueOf(viewport.getName())));
                loaderThread.start();
            }
        }
    }

    void shutdown() {
        // Sets the flag that stops every loader thread of this context, so the per-thread marks
        // are no longer needed and are cleared.
        stopRequested = true;
        stopThreads.clear();
        stormBase.unregisterViewport(viewport);
    }

    void disposePilot() {
        Pilot pilot = viewport.getPilot();
        if (pilot != null) {
            // The pilot is released from StormBase before it is disposed.
            stormBase.releasePilot(pilot);
            pilot.dispose();
            pilot = null;
        }
    }

    ViewportContext(StormBase base, Viewport view) {
        stopThreads = new Hashtable(); // Thread, Thread
        stormBase = base;
        viewport = view;
    }
}
