package ice.net.about;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A <code>URLConnection</code> for the "about:" scheme.
 *
 */

class AboutConnection extends URLConnection {

    private static  boolean initialized = false;

    /*
     * Create an AboutConnection.
     */

    protected AboutConnection(URL url) {
        super(url);
        this.url = url;
    }

    /*
     * Connect -- NOP
     */
    public void connect() throws IOException {
    }

    /*
     * Return an input stream with the page content
     */
    public synchronized InputStream getInputStream() throws IOException {
      String content = "";
      // "about:blank" yields an empty page, and every other about: URL yields the fixed banner
      // page. getBytes uses the platform default charset.
      if ("blank".equalsIgnoreCase(url.getFile())) {
          content = "<html></html>";
      }
      else {
          content = "<h2>Sample Browser 5.04 (24th August 2000)<br>(c) Example Soft</h2>";
      }
      return new ByteArrayInputStream(content.getBytes());
    }

    /*
     * Return the Content-Type
     */
    public String getContentType() {
        return "text/html";
    }
}
