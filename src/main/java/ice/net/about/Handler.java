/*
 * Parses about: URLs, keeping everything after the scheme as the file with no host and port 0, and
 * opens an AboutConnection for them.
 */
package ice.net.about;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URL handler for the "about" protocol.
 */

public class Handler extends URLStreamHandler {
    public void parseURL(URL u, String spec, int start, int limit) {
        String host = "";
        String protocol = u.getProtocol();
        String file = "";
        // An empty remainder leaves the file empty.
        if (start < limit) {
            file = spec.substring(start, limit);
        }
        setURL(u, protocol, host, 0, file, null);
    }

    public synchronized URLConnection openConnection(URL u) throws IOException {
        return new AboutConnection(u);
    }
}
