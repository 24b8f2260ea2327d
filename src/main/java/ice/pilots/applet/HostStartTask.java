package ice.pilots.applet;

class HostStartTask implements Runnable {

    final AppletHost host;

    HostStartTask(AppletHost host) {
        this.host = host;
    }

    public void run() {
        AppletHost.runCommands(host);
    }
}
