/*
 * Shows an applet. createComponent builds a panel and the AppletHost bound to it, parse loads
 * content into the host and then initialises it, and dispose shuts the host down. createComponent
 * must run before parse, getApplet or dispose, since they use host without a null check.
 */
package ice.pilots.applet;

import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.ScriptDriver;
import ice.storm.Scripter;

import java.applet.Applet;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Panel;

import ice.util.ClassAliases;

public class ThePilot extends Pilot {
    private Panel panel;
    private AppletHost host;

    public ScriptDriver createScriptDriver(String language, Scripter scripter,
                                           String lang) {
        // For the language "JavaScript" this names ice.pilots.applet.JavaScriptDriver; any failure
        // to load, create or initialise the driver yields null.
        String driver = "ice.pilots.applet." + language + "Driver";
        ScriptDriver result = null;
        try {
            result = (ScriptDriver) ClassAliases.forName(driver).newInstance();
            result.init(this);
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    AppletStub getAppletStub() {
        if (host != null) {
            return host;
        } else {
            return null;
        }
    }

    public Applet getApplet() {
        return host.currentApplet();
    }

    public void dispose() {
        host.shutdown();
        super.dispose();
    }

    public void parse(ContentLoader content) {

        host.loadContent(content);

        try {
            // Waits 200 ms between loading and init; an interrupt only cuts the wait short.
            Thread.sleep(200);
        } catch (Exception ignored) {
        }

        host.init();
    }

    public void clear(String newContentType) {
    }

    public Component createComponent() {
        panel = new Panel();
        panel.setLayout(new BorderLayout());

        host = new AppletHost(this, panel);

        return panel;
    }
}
