/*
 * Opens socket connections for URL connections and, when limits are enabled, caps how many are
 * active at once through a static counter shared by all threads. getConnection returns null while
 * persistent is set; otherwise it builds a socket, from the HTTP connection class when there is
 * one, and wraps it with the shared cache manager. acquireConnection blocks while the count is at
 * the limit and then increments it; releaseConnection decrements it.
 */
package ice.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

public class ConnectionManager {

private static int
activeConnections = 0;

private static int
    connectionLimit = 4;
    private static boolean	limitsEnabled = false;

private boolean
persistent;

private Hashtable	connectionTable = new Hashtable();

public synchronized ManagedConnection getConnection( URLConnection con, URL url, InetAddress inetAddress, int port ) throws IOException {
	if( persistent ) return null;

	Socket socket;
	if( con instanceof HttpURLConnection ) {
		String protocol = url.getProtocol();
		String name = con.getClass().getName();
		// Make sure the connection class fits the protocol
		if( protocol.equals("https") && !name.equals("ice.net.HttpsURLConnection") ) {
			// An https URL opened with another class is reopened from the URL itself and port 80
			// becomes 443; the http branch below does the reverse.
			con = url.openConnection();
			if( port == 80 ) port = 443;
		} else if( protocol.equals("http") && !name.equals("ice.net.HttpURLConnection") ) {
			con = url.openConnection();
			if( port == 443 ) port = 80;
		}
		socket = ((HttpURLConnection) con).createSocket(inetAddress, port);
	} else {
		socket = new Socket(inetAddress, port);
	}
	return new SocketConnection(HttpURLConnection.getCacheManager(), socket);
}

public boolean getPersistent() {
	return persistent;
}

public void setPersistent(boolean value) {
	this.persistent = value;
}

public ConnectionManager() {
	setPersistent(false);
}

public static void setConnectionLimit( int newLimit ) { connectionLimit = newLimit; }
public static void setLimits( boolean newState ) { limitsEnabled = newState; }

static synchronized void releaseConnection() {
    if( limitsEnabled ) activeConnections--;
}

static synchronized void acquireConnection() {

    if( limitsEnabled ) {

        // Waiting gives up the lock, so a connection can be released meanwhile
        while( activeConnections >= connectionLimit) {
            // Timed wait: releaseConnection sends no notify, so a waiter rechecks the count after
            // at most a second.
            try { ConnectionManager.class.wait(1000); }
            catch( InterruptedException e ) { }
        }

        activeConnections++;
    }
}
}
