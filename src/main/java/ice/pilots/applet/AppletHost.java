/*
 * Acts as stub, context and silent audio clip for one applet shown in a viewport. loadContent
 * derives the class name, document base and code base from the content loader, loads the applet
 * through a URL class loader and starts a handler thread running a HandlerTask for this host.
 * Requests from init, shutdown and showDocument are appended to a linked queue guarded by lock,
 * and processCommands drains that queue. It drives the applet through init, start, stop, destroy
 * and dispose, using the flags loaded, initialized, running, destroyed and aborted. Status text
 * reaches the pilot as "statusLine" property changes.
 */
package ice.pilots.applet;

import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.Viewport;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

class AppletHost implements AudioClip, AppletContext, AppletStub
{

    private boolean ignoreResize;
    private boolean ready;


    /**
     * Type codes matched by the switch in processCommands; a code with no case there is dequeued
     * and ignored.
     */
    private static final int SHOW_DOCUMENT = 10;
    private static final int LOAD_COMPLETE = 9;
    private static final int RESERVED_8  = 8;
    private static final int RESERVED_7  = 7;
    private static final int QUIT       = 6;
    private static final int DESTROY    = 5; 
    private static final int STOP       = 4;
    private static final int START      = 3;
    private static final int INIT       = 2;
    private static final int RESERVED_1 = 1;
    private static final int DISPOSE    = 0;



    private URL codeBase;
    private URL documentBase;
    private String target;

    private ClassLoader classLoader;

    private String appletClassName;

    private Applet applet;
    private Container container;
    ThePilot pilot;

    /**
     * Replaced as a whole by the loader's map in loadContent; setParameter stores keys trimmed and
     * lowercased.
     */
    private Hashtable parameters = new Hashtable();
    private Hashtable streams = new Hashtable(); // String -> InputStream

    /**
     * Once set, nextCommand returns null, so the handler loop ends even if commands remain queued.
     */
    private boolean aborted;
    private boolean destroyed;
    private boolean running;
    private boolean initialized;
    private boolean loaded;

    /**
     * FIFO list: enqueue appends at the tail, nextCommand removes at the head, and both are null
     * when the queue is empty; all access holds lock.
     */
    private AppletCommand queueTail;
    private AppletCommand queueHead;
    private  final Object lock = new Object();
    private Thread handlerThread;

    /**
     * Static entry point that runs the command loop for the given host.
     */
    static void runCommands(AppletHost host) {
	host.processCommands();
    }
    public void stop() {}
    public void play() {}
    public void loop() {}


    public void showStatus(String s) {
	pilot.firePropertyChange("statusLine", null, s);
    }

    /**
     * Navigation is queued so that renderContent runs on the handler thread, not on the applet's
     * calling thread.
     */
    public void showDocument(URL url, String target) {
	enqueue(new AppletCommand(SHOW_DOCUMENT, url, target));
    }

    public void showDocument(URL url)  {
	showDocument(url, target);
    }
    
    /**
     * Finds this pilot's viewport, moves to its parent and collects the applet of every child
     * viewport whose pilot is a ThePilot with a non-null applet, this host's own applet included.
     */
    public Enumeration getApplets() {
	Vector v = new Vector();
	Viewport pvp  = pilot.getPilotContext().findViewportByName(pilot.getViewportId());
	Viewport cvp  = pvp.getParent();
	Enumeration e = cvp.getChildren();
	while (e.hasMoreElements()) {
	    Viewport vp = (Viewport)e.nextElement();
	    Pilot p = vp.getPilot();
	    if (p != null && p instanceof ThePilot) {
		Applet a = ((ThePilot)p).getApplet();
		if (a != null) v.addElement(a);
	    }
	}
	return v.elements();
    }

    public Applet getApplet(String name) {
	// A null name returns this host's own applet; otherwise the first sibling whose viewport
	// property "name" equals the name is used, else null.
	if (name == null) return currentApplet();

	Viewport pvp  = pilot.getPilotContext().findViewportByName(pilot.getViewportId());
	Viewport cvp  = pvp.getParent();
	Enumeration e = cvp.getChildren();
	while (e.hasMoreElements()) {
	    Viewport vp = (Viewport)e.nextElement();
	    Pilot p = vp.getPilot();
	    if (p != null && p instanceof ThePilot) {
		ThePilot pp = (ThePilot)p;
		String str = (String)pp.getPilotContext().getViewportProperty("name");
		if (str != null && str.equals(name)) 
		    return pp.getApplet();
	    }
	}
	return null;
    }
    public Image getImage(URL url) { 
	Image img = null;
	// Images are only fetched once loadApplet has created a class loader; before that the result
	// is null.
	if (classLoader != null)
	    img = Toolkit.getDefaultToolkit().getImage(url);
	return img;
    }

    public AudioClip getAudioClip(URL url) {
	// the host itself serves as a silent clip: play, loop and stop do nothing
	return this;
    }

    /**
     * Streams the applet keeps in its context; a null stream removes the key.
     */
    public void setStream(String key, InputStream stream) throws IOException {
	if (stream == null)
	    streams.remove(key);
	else
	    streams.put(key, stream);
    }

    public InputStream getStream(String key) {
	return (InputStream)streams.get(key);
    }

    public Iterator<String> getStreamKeys() {
	// Keys are copied into a new Vector, so later setStream calls do not change an iterator
	// already returned.
	return new Vector<String>(streams.keySet()).iterator();
    }

    public AppletContext getAppletContext() {
	return this;
    }

    public void appletResize(int width, int height) {
	if (ignoreResize) return;
    }

    public String getParameter(String name) {
        // The lookup is lowercased, so "Width" and "width" find the same entry; a non-String value
        // yields null.
        Object value = parameters.get(name.toLowerCase());
        if (value instanceof String) {
            return (String)value;
        } else {
            return null;
        }
    }
    public URL getCodeBase() {
	return codeBase;
    }

    public URL getDocumentBase() {
	return documentBase;
    }

    public boolean isActive() {
	return running;
    }

    void setTarget(String target) {
	this.target = target;
    }
    private void clearState() {
	
    }
    void setParameter(String name, String value) {
	// Parameters are frozen once the applet is initialized.
	if (initialized) return;
        parameters.put(name.trim().toLowerCase(), value);
    }

    private synchronized void interruptLoader() {
	showStatus("Interrupting applet loader thread");
    }

    /**
     * Builds the search path: element 0 is the base URL, and each archive entry, split on commas
     * and whitespace, is resolved against it.
     */
    private ClassLoader createClassLoader(URL url, String archive)
	throws IOException
    {
	URL urls[] = null;
	if (archive != null) {
	    StringTokenizer st =
		new StringTokenizer(archive.replace(',',' '));
	    int count = st.countTokens();
	    urls = new URL[count + 1];
	    urls[0] = url;
	    if (count > 0) {
		while(st.hasMoreTokens() && count > 0) {
		    String a = st.nextToken();
		    try {
			// With two tokens the array has length 3; count is 2 then 1, so the tokens land at
			// 3-2=1 and 3-1=2. A token that fails to parse leaves its slot null.
			urls[urls.length - count--] = new URL(url, a);
		    } catch (Exception ex) {
		    }
		}					       
	    }
	} else {
	    urls = new URL[1];
	    urls[0] = url;
	}
        return pilot.getPilotContext().createURLClassLoader(urls);
    }
    
    /**
     * Runs at most once, since loaded is only set on success. LOAD_COMPLETE is queued on every
     * path past the loaded check: by the IOException branch or by the finally block.
     */
    private void loadApplet() {
	if (loaded) return;
	aborted = false;
	destroyed = false;
	


	String archive = null;

	try {
	    if (parameters != null)
		archive = (String)parameters.get("archive");
	    classLoader = createClassLoader(getCodeBase(), archive);
        } catch(IOException e) {
	    aborted = true;
	    showStatus("Error: IO Error creating ClassLoader");
	    enqueueCommand(LOAD_COMPLETE);
	    return;
	}


	if (appletClassName == null) {
	    aborted = true;
	} else {
	    if (appletClassName.endsWith(".class")) {
		// Strips the 6-character ".class" or 5-character ".java" suffix and turns slashes into
		// dots, e.g. "pkg/Foo.class" becomes "pkg.Foo".
		appletClassName = appletClassName.substring
		    (0, appletClassName.length() - 6).replace('/', '.');
	    } else if (appletClassName.endsWith(".java")) {
		appletClassName = appletClassName.substring
		    (0, appletClassName.length() - 5).replace('/', '.');
	    } else {
		appletClassName = appletClassName.substring
		    (0, appletClassName.length()).replace('/', '.');
	    }
	}
	try {
	    applet = (Applet)classLoader.loadClass(appletClassName).newInstance();
	    // Thread.interrupted also clears the flag; an instance created while the thread was
	    // interrupted is discarded.
	    if (Thread.interrupted()) {  // cleanup after being killed
		aborted = true;
		applet = null;
		showStatus("killed");
            }
	} catch (Exception e) {
	    e.printStackTrace();
	    aborted = true;
	    showStatus("load: error loading " + appletClassName);
	} catch (ThreadDeath e) {
	    aborted = true;
	    showStatus("load: killed");
	} catch (Error e) {
	    aborted = true;
	    e.printStackTrace();
	    showStatus("load: error: " + e.getMessage());
	} finally {
	    enqueueCommand(LOAD_COMPLETE);		
        }

	// On failure no stub is set and loaded stays false, so a later INIT only reports "not loaded".
	if (aborted) return;
        
	applet.setStub(this);
        loaded = true;
    }

    /**
     * Hides and stops the applet only while running, so a repeated STOP just reports a status.
     */
    private void stopApplet() {
        if (running) {
	    applet.setVisible(false);
            applet.stop();
            running = false;
            showStatus("Applet stopped.");
	} else {
	    showStatus("Stop: applet not running.");
	}
    }

    /**
     * Maps a null target to "_self", maps "_self" to the id of the viewport containing this
     * pilot's viewport, and maps "_parent" to that viewport's parent, or to itself when it has
     * none. Other names, and all targets when either viewport is missing, are returned unchanged.
     */
    private final String resolveTarget(String target) {
	if (target == null) target = "_self";
	Viewport currentViewport = pilot.getPilotContext().findViewportByName(pilot.getViewportId());
	if (currentViewport == null) return target;
	Viewport containerViewport = currentViewport.getParent();
	if (containerViewport == null) return target;
	
	if (target.equals("_self")) {
	    return containerViewport.getId();
	} 

	if (target.equals("_parent")) {
	    if (containerViewport.getParent() != null) 
		containerViewport = containerViewport.getParent();
	    return containerViewport.getId();
	} 
	return target;
    }
    private void processCommands() {
	
	while(true) {
	    AppletCommand command = null;
	    try {
		command = nextCommand();
		// The loop also ends on interruption, on DISPOSE after destroy, and on QUIT; each continue
		// skips to the next command.
		if ((command == null) || aborted) break;
	    } catch (InterruptedException ie) { break; }

	    try {
	    switch(command.type) {
	    case DISPOSE:
		if (!destroyed) {
		    showStatus("Dispose: applet not destroyed.");
		    continue;
		}
		loaded = false;
		running = false;
		aborted = true;
		showStatus("Applet disposed.");
		return;
	    case INIT:
		if (initialized) continue;
		if (!loaded) {
		    showStatus("init: applet not loaded.");
		    continue;
		}
		// The container stays hidden from adding the applet until START has run start() and
		// validated it.
		container.setVisible(false);
		container.add(applet, BorderLayout.CENTER);
		container.validate();
		applet.init();
		initialized = true;
		// falls through: a freshly initialized applet is started right away

	    case START:
		if (!initialized) {
		    showStatus("Start: applet <" + appletClassName +
			       "> not initialized.");
		    continue;
		}
		if (running) continue;
		applet.start();
		container.validate();		
		container.setVisible(true);
		running = true;
		showStatus("Applet <" + appletClassName + "> started.");
		break;
	    case STOP:
		stopApplet();
		break;
	    case DESTROY:
		// Destroy only needs a prior init; stop is expected to come first from the shutdown order.
		if (!initialized) {
		    showStatus("Destroy: applet not stopped.");
		    continue;
		}
		applet.setVisible(false);
		applet.destroy();
		running = false;
		destroyed = true;
		showStatus("Applet destroyed.");
		break;
	    case RESERVED_1:
		break;
	    case LOAD_COMPLETE:
		showStatus("Applet Loading Completed");
		break;
	    case SHOW_DOCUMENT:
		{
		    String str = resolveTarget(command.target);
		    // Opens the URL in the viewport chosen by resolveTarget.
		    pilot.getPilotContext().renderContent(command.url.toString(), null, str);
		}
		break;
	    case QUIT:
		return;
	    }
	    } catch (Exception e) {
		e.printStackTrace();
	    } catch (ThreadDeath e) {
		e.printStackTrace();
		return;
	    } catch (Error e) {
		e.printStackTrace();
	    }
	}
    }

    private AppletCommand nextCommand() throws InterruptedException {
	synchronized(lock) {
	    // Waits in 100 ms slices, so an abort set without a notify is still noticed within about
	    // 100 ms.
	    while((queueTail == null) && !aborted) {
		lock.wait(100);
	    }
	    if(aborted)  return null;
	    AppletCommand cmd = queueHead;
	    queueHead = queueHead.next;
	    if(queueHead==null)
		queueTail = null;
	    return cmd;
	}
    }

    private void enqueue(AppletCommand command) {
        synchronized(lock) {
	    if(queueTail == null)
		queueHead = command;
	    else
		queueTail.next = command;
	    queueTail = command;
	    // Wakes the handler if it is waiting for work.
	    lock.notify();
    }
    }

    private void enqueueCommand(int type) {
	enqueue(new AppletCommand(type));
    }

    private void startHandler() {
	// Skipped once initialized; the thread is named after the applet class.
	if (initialized) return;
        handlerThread = new Thread(new HandlerTask(this), appletClassName + "-handler");
        handlerThread.start();
    }
    /**
     * Order matters: DISPOSE only succeeds after DESTROY has set destroyed, and DESTROY follows
     * STOP.
     */
    void shutdown() {
	enqueueCommand(STOP);
	enqueueCommand(DESTROY);
	enqueueCommand(DISPOSE);
    }
    void init() {
	enqueueCommand(INIT);
    }

    void loadContent(ContentLoader cloader) {

	parameters  = cloader.getParams();
	appletClassName = cloader.getLocation();

        int loc = appletClassName.lastIndexOf('/');
	if (loc>0)
	    appletClassName = appletClassName.substring(loc+1);

	if (parameters != null) {
	    String base = (String)parameters.get("docbase");
	    if (base != null) {
		try {
		    documentBase = new URL(base);
		} catch (Exception ex) {}
	    }
	} 

	if (documentBase == null)  {
	    documentBase = cloader.getURL();
	}
	if(appletClassName.endsWith(".class") || appletClassName.endsWith(".CLASS"))
            appletClassName =
		appletClassName.substring(0,appletClassName.lastIndexOf('.'));
	
	if(parameters != null) {
	    String codeBaseString = (String)parameters.get("codebase");
	    if (codeBaseString != null) {
		if (!codeBaseString.endsWith("/")) codeBaseString += "/";
		try {
		    codeBase = new URL(documentBase, codeBaseString);
		} catch (MalformedURLException ex) {
		    codeBase = null;
		}
	    }
	}
	if (codeBase == null) {
	    codeBase = documentBase;
	    String file = codeBase.getFile();
	    if (!file.endsWith("/")) {
		int sep = file.lastIndexOf('/');
		if (sep >= 0) {
		    file = file.substring(0,sep+1);
		    try {
			codeBase = new URL(codeBase, file);
		    } catch (MalformedURLException ex) {
		    }
		}
	    }
	}
	// The applet class is loaded on the caller's thread before the handler thread starts, so
	// LOAD_COMPLETE is already queued when it does.
	loadApplet();
	startHandler();
    }
    Applet currentApplet() {
	return applet;
    }

    /**
     * Navigation defaults to "_self" until setTarget changes it.
     */
    public AppletHost(ThePilot pilot, Container c) {
	target = "_self";
	ready = true;
	ignoreResize = false;
	this.pilot = pilot;
	this.container = c;
    }

}
