/*
 * Wraps an applet element whose live Applet is reached through an AppletStub handed in by
 * setActualObject, and tracks a one-way initialized flag.
 */
package ice.pilots.html4;

import ice.storm.Trampoline;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;

public class DAppletElement extends DElement implements Trampoline {
    private boolean initialized = false;
    private AppletStub stub;
    private Applet applet;

    boolean isInitialized() {
	return initialized;
    }

    void markInitialized() {
	initialized = true;
    }

    // the applet is fetched lazily from the stub's context
    public Object getActualObject() {
        Applet obj = null;
        // A found applet is cached; while the lookup yields null, each call retries through the
        // stub.
        if (applet != null) {
          obj = applet;
        }
	else if (stub != null) {
	  AppletContext ctx = stub.getAppletContext();
	  if (ctx != null) {
	    applet = ctx.getApplet(null);
            obj = applet;
	  }
        }
        return obj;
    }

    public void setActualObject(Object object) {
	// Objects that are not AppletStubs are ignored, and any earlier stub is kept.
	if (object instanceof AppletStub) {
	    stub = (AppletStub)object;
	}
    }

    protected DAppletElement(DDocument doc, int elementId) {
	super(doc, elementId);
	stub = null;
        applet = null;
    }

};
