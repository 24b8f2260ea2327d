package ice.storm;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Handler for the jar URL scheme; the host is always empty and the port is kept from the URL.
 */
public class JarHandler_jdk11 extends URLStreamHandler
{

  /*
   * Everything after a leading "//" becomes the file part of the URL.
   */
	public void parseURL(URL u, String urlSpec, int start, int limit) {

		String host = "";
		String file = "";
		int port;
		String protocol = u.getProtocol();
    port = u.getPort();

		if (start < limit) {
			// The text from start on, past the scheme; "//a/b" gives file "a/b".
			if (urlSpec.startsWith("//", start)) {
        file = urlSpec.substring(start+2, limit);
      } else {
        file = urlSpec.substring(start, limit);
      }
		}
		setURL(u, protocol, host, port, file, null);
	}

	public synchronized URLConnection openConnection(URL u) throws IOException {
		return new CachedUrlConnection(u);
	}
}
