package ice.net.doc;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A <code>URLConnection</code> for the "doc:" scheme.
 *
 */

class DocImageConnection extends URLConnection {

 /**
 * Create a DocImageConnection.
 */
 protected DocImageConnection(URL url) {
  super(url);
  this.url = url;
 }

 /**
 * Connect -- NOP
 */
 public void connect() throws IOException {
 }

 /**
 * Return an input stream.
 */
 public synchronized InputStream getInputStream() throws IOException {
  // Backslashes are normalised and only the last path segment is kept. "doc:/a/b.gif" loads the
  // resource "images/b.gif" relative to this class. Returns null when there is no slash or no such
  // resource.
  String file = url.getFile().replace('\\', '/');
  int index = file.lastIndexOf("/");
  if (index < 0) {
      return null;
  }
  String imageName = "images".concat(file.substring(index));
  return getClass().getResourceAsStream(imageName);
 }

 /**
 * Return the Content-Type
 */
 public String getContentType() {
  return "image/gif";
 }
}
