/*
 * Runnable that hands its AppletHost to AppletHost.runCommands when run.
 */
package ice.pilots.applet;

class HandlerTask implements Runnable {

    final AppletHost host;

    HandlerTask(AppletHost host) {
        this.host = host;
    }

    public void run() {
        AppletHost.runCommands(host);
    }
}
