/*
 * Parses mailto: URLs, keeping everything after the scheme as the file with an empty host, and
 * opens a MailtoConnection for them.
 */
package ice.net.mailto;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URL handler for the "mailto" protocol.
 */

public class Handler extends URLStreamHandler {
    public void parseURL(URL u, String spec, int start, int limit) {
        String host = "";
        String protocol = u.getProtocol();
        String file = "";
        // The URL's existing port is kept, unlike the about: handler, which sets 0.
        int port = u.getPort();
        if (start < limit) {
            file = spec.substring(start, limit);
        }
        setURL(u, protocol, host, port, file, null);
    }

    public URLConnection openConnection(URL u) throws IOException {
        return new MailtoConnection(u);
    }
}
