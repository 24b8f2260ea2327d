/*
 * Opens a DocImageConnection for every doc: URL, using the default URL parsing.
 */
package ice.net.doc;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URL handler for the "doc" protocol.
 */

public class Handler extends URLStreamHandler {
    public synchronized URLConnection openConnection(URL u) throws IOException {
        return new DocImageConnection(u);
    }
}
