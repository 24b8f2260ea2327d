/*
 * Describes one piece of content to fetch, given as a URL, an open connection or an already open
 * stream, and fetches it lazily. The getters for stream, connection, URL and content type call
 * load the first time their value is missing. load opens the connection, sends any referer and
 * post data, then fills in content type, stream and URL. So referer and post data must be set
 * before the first getter that triggers a load. A failure is stored as the exception instead of
 * being thrown, and later calls to load return at once.
 */
package ice.storm;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

public class ContentLoader
{
  private URL url;
  private String location;
  private String contentType;
  private URLConnection urlConnection;
  private InputStream inputStream;
  private Exception exception;
  private byte[] postData;
  private String postContentType;

  private String referer;

  private Hashtable params;

  public ContentLoader(URL url, InputStream inputStream, String contentType)
  {
    this.url = url;
    this.inputStream = inputStream;
    this.contentType = contentType;
  }

  public ContentLoader(URL url, String contentType)
  {
    this.url = url;
    this.contentType = contentType;
  }

  public ContentLoader(URLConnection urlConnection, String contentType)
  {
    this.urlConnection = urlConnection;
    this.contentType = contentType;
  }

  public ContentLoader(URL baseUrl, String urlSpec, String contentType)
  {
    try {
      if (baseUrl != null)
        this.url = new URL(baseUrl, urlSpec);
      else
        this.url = new URL(urlSpec);
    } catch(Exception exc) {
      // On a malformed spec, url stays null, so later getters find nothing to load and getLocation
      // returns the raw spec.
      setException(exc);
      this.location = urlSpec;
    }
    this.contentType = contentType;
  }

  public Exception getException() { return this.exception; }
  public void setException(Exception exc) { this.exception = exc; }

  public Hashtable getParams() { return this.params; }
  public void setParams(Hashtable params) { this.params = params; }

  public String getLocation()
  {
    // Derived once from the URL and cached; load overwrites it with the connection's own URL.
    if (location == null && url != null)
      location = url.toExternalForm();
    return location;
  }
  public InputStream getInputStream() {
    // Loads only when no stream was supplied; after a failed load this stays null.
    if (inputStream == null) load();
    return inputStream;
  }
  public URLConnection getURLConnection() {
    if (urlConnection == null) load();
    return urlConnection;
  }
  public URL getURL() {
    if (url == null) load();
    return url;
  }

  public String getContentType()
  {
    if (contentType == null) load();
    // Falls back to content/unknown when neither the caller nor the connection gave a type, and
    // stores that value so later calls skip load.
    if (contentType == null || contentType.length() == 0)
      contentType = "content/unknown";
    return contentType;
  }

  public byte[] getPostData()
  {
    return postData;
  }
  public void setPostData(String contentType, byte[] postData)
  {
    // A null type defaults to form encoding; load sends the bytes only when both the type and the
    // bytes are set.
    if (contentType == null)
      contentType = "application/x-www-form-urlencoded";
    this.postContentType = contentType;
    this.postData = postData;
  }
  public void setReferer(String referer)
  {
    this.referer = referer;
  }

  void setContentType(String contentType)
  {
    this.contentType = contentType;
  }

  private void load()
  {
    // A loader built from a stream alone, or from a bad spec, has nothing to open.
    if (url == null && urlConnection == null) return;
    // Do not retry after an earlier failure
    if (getException() != null) return;
    try {
      if (urlConnection == null) {
        // Referer and post data apply only when this loader opens the connection itself; a
        // connection passed to the constructor is used as it is.
        urlConnection = url.openConnection();
        try {
          if (referer != null)
            urlConnection.setRequestProperty("Referer", referer);

          if (postContentType != null && postData != null)
          {
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-type", postContentType);

            OutputStream stream = urlConnection.getOutputStream();
            stream.write(postData);
            stream.flush();
            stream.close();
          }
        } catch(Exception exc) {
          // Failures while preparing the request are ignored
        }
      }

      if (contentType == null)
        contentType = urlConnection.getContentType();

      if (inputStream == null)
        inputStream = urlConnection.getInputStream();
      // Replaces url and location with what the connection reports, so getLocation follows the
      // connection rather than the constructor input.
      url = urlConnection.getURL();
      location = url.toExternalForm();
      // Guesses from the ending only when no type came from the connection: for example, notes.txt
      // becomes text/plain, while other names stay null until getContentType falls back.
      if (contentType == null && location != null) {
        if (location.endsWith("java") || location.endsWith("txt"))
          contentType = "text/plain";
      }
    } catch(Exception exc) {
      setException(exc);
    }
  }


}
