package ice.net.http;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URL handler for "http", found by the JDK when java.protocol.handler.pkgs lists ice.net; it
 * sends http: URLs through ice.net.HttpURLConnection. https stays with the JDK.
 */
public class Handler extends URLStreamHandler {
  protected URLConnection openConnection(URL u) {
    // Every opening of an http: URL gets a new connection object of this package.
    return new ice.net.HttpURLConnection(u);
  }

  /**
   * Used when an http: URL gives no port.
   */
  protected int getDefaultPort() {
    return 80;
  }
}
