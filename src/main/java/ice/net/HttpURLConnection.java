package ice.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The browser's HTTP/1.1 connection. It takes a socket from the ConnectionManager, writes the
 * request (with the POST body), reads status and headers through SocketConnection, follows
 * redirects within http, sends and stores cookies, and serves GET requests from the cache when
 * the CacheManager holds the page. Header 0 is the status line, with a null key.
 */
public class HttpURLConnection extends java.net.HttpURLConnection implements HeaderParser {

  private static final int MAX_REDIRECTS = 20;

  /**
   * Shared by every connection in the process: cookies, cache and sockets are common to all pages.
   */
  private static CacheManager cacheManager = new CacheManager();
  private static CookieManager cookieManager = new CookieManager();
  private static ConnectionManager connectionManager = new ConnectionManager();

  private String statusLine;
  private Vector headerKeys = new Vector();
  private Vector headerValues = new Vector();
  // request properties of the current exchange, taken before it connects
  private Map requests;
  private ByteArrayOutputStream body;
  private SocketConnection source;
  private InputStream input;
  private IOException failure;

  public HttpURLConnection(URL url) {
    super(url);
  }

  public static CacheManager getCacheManager() {
    return cacheManager;
  }

  /**
   * Stores a cookie that a page's script set, as if url had sent it.
   */
  public static void hidden_addCookie(URL url, String cookie) {
    Cookie c = Cookie.parse(url, cookie);
    if (c != null)
      cookieManager.addCookie(c);
  }

  protected Socket createSocket(InetAddress address, int port) throws IOException {
    Socket socket = new Socket();
    // A timeout of 0 means no limit, for connecting and for reading.
    socket.connect(new InetSocketAddress(address, port), getConnectTimeout());
    socket.setSoTimeout(getReadTimeout());
    return socket;
  }

  public boolean isConnected() {
    return connected;
  }

  public synchronized void connect() throws IOException {
    if (connected)
      return;
    // A failed connect is remembered; later calls throw the same exception without trying again.
    if (failure != null)
      throw failure;
    try {
      // hops counts the redirects followed. After 20 of them, the 21st response is returned as it
      // is.
      for (int hops = 0; ; hops++) {
        exchange();
        String location = getHeaderField("Location");
        if (!getInstanceFollowRedirects() || location == null || hops >= MAX_REDIRECTS
            || " 301 302 303 307 308 ".indexOf(" " + responseCode + " ") < 0)
          return;
        // A relative Location is resolved against the current URL.
        URL next = new URL(url, location);
        // a redirect to https or another scheme is left to the caller
        if (!next.getProtocol().equals("http"))
          return;
        // closing the socket, not the stream, keeps the redirect out of the cache
        if (source != null)
          source.close();
        // 307 and 308 keep the method and body. Every other redirect goes on as a GET without a
        // body.
        if (responseCode != 307 && responseCode != 308) {
          method = "GET";
          body = null;
        }
        url = next;
        statusLine = null;
        responseCode = -1;
        responseMessage = null;
        headerKeys.removeAllElements();
        headerValues.removeAllElements();
        connected = false;
        // Cleared so the previous host's cookies are not carried to the next one.
        setRequestProperty("Cookie", null);
      }
    } catch (IOException e) {
      failure = e;
      connected = false;
      throw e;
    }
  }

  // One request and its response, from the cache or from the server.
  private void exchange() throws IOException {
    source = null;
    cookieManager.applyCookies(url, this);
    // Taken before connected is set: getRequestProperties throws IllegalStateException on a
    // connected URLConnection.
    requests = getRequestProperties();
    // Only a GET is served from the cache. The answer gets the status line "200 OK" and uses no
    // socket, so source stays null.
    if (useCaches && cacheManager.isCacheOn() && method.equals("GET")
        && (input = cacheManager.getCachedContent(url, this)) != null) {
      parseStatus("HTTP/1.1 200 OK");
      connected = true;
      return;
    }
    // Without a port in the URL, http's default 80 is used.
    int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
    ManagedConnection connection =
        connectionManager.getConnection(this, url, InetAddress.getByName(url.getHost()), port);
    if (connection == null)
      throw new IOException("No connection to " + url.getHost());
    source = (SocketConnection) connection;
    connected = true;
    // openStream writes the request through setOutput and reads status and headers before
    // returning the body.
    input = source.openStream(this);
    if (input == null) {
      source.close();
      throw new IOException("No response from " + url.getHost());
    }
    // Cookies are stored only after the headers of a server response are read, not for cached
    // answers.
    cookieManager.storeCookies(url, this);
  }

  /**
   * Writes the request; SocketConnection calls it with the socket's stream before it reads the
   * response. The request asks the server to close the connection: a body without chunks ends
   * where the stream ends.
   */
  void setOutput(OutputStream out) throws IOException {
    String file = url.getFile();
    StringBuffer head = new StringBuffer();
    // An empty path is sent as "/". getFile keeps the query string.
    head.append(method + " " + (file.length() == 0 ? "/" : file) + " HTTP/1.1\r\n");
    // The port appears in Host only when the URL names it.
    head.append("Host: " + url.getHost() + (url.getPort() == -1 ? "" : ":" + url.getPort()) + "\r\n");
    head.append("Connection: close\r\n");
    for (Iterator i = requests.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry e = (Map.Entry) i.next();
      for (Iterator v = ((List) e.getValue()).iterator(); v.hasNext(); ) {
        Object value = v.next();
        // setRequestProperty("Cookie", null) leaves the key with a null value; such values are
        // skipped.
        if (value != null)
          head.append(e.getKey() + ": " + value + "\r\n");
      }
    }
    if (body != null)
      head.append("Content-Length: " + body.size() + "\r\n");
    head.append("\r\n");
    // Characters outside ISO-8859-1 are sent as '?'.
    out.write(head.toString().getBytes("ISO-8859-1"));
    if (body != null)
      body.writeTo(out);
    out.flush();
  }

  /**
   * Takes the status line, e.g. "HTTP/1.1 200 OK"; throws when it holds no code.
   */
  void parseStatus(String line) {
    statusLine = line.trim();
    // "HTTP/1.1 404 Not Found" gives 404 and "Not Found". "HTTP/1.1 200" gives 200 and "". A
    // non-numeric code throws NumberFormatException.
    String rest = statusLine.substring(statusLine.indexOf(' ') + 1);
    int space = rest.indexOf(' ');
    responseCode = Integer.parseInt(space < 0 ? rest : rest.substring(0, space));
    responseMessage = space < 0 ? "" : rest.substring(space + 1);
  }

  public void parseHeaderLine(String line) {
    // SocketConnection hands the line over with its line ends
    line = line.trim();
    int colon = line.indexOf(':');
    // Lines without a colon, or starting with one, are dropped.
    if (colon <= 0)
      return;
    headerKeys.addElement(line.substring(0, colon).trim());
    headerValues.addElement(line.substring(colon + 1).trim());
  }

  public InputStream getInputStream() throws IOException {
    connect();
    return input;
  }

  /**
   * Returns a buffer for the request body; it is sent with the request and makes a GET a POST.
   */
  public OutputStream getOutputStream() throws IOException {
    // Only GET turns into POST; other methods are kept with the body.
    if (method.equals("GET"))
      method = "POST";
    if (body == null)
      body = new ByteArrayOutputStream();
    return body;
  }

  public String getHeaderField(String name) {
    connectQuietly();
    // Searched from the end, so a repeated header returns its last value.
    for (int i = headerKeys.size() - 1; i >= 0; i--) {
      if (name.equalsIgnoreCase((String) headerKeys.elementAt(i)))
        return (String) headerValues.elementAt(i);
    }
    return null;
  }

  public String getHeaderField(int n) {
    connectQuietly();
    if (n == 0)
      return statusLine;
    // Header n is element n-1, since header 0 is the status line.
    return n > 0 && n <= headerValues.size() ? (String) headerValues.elementAt(n - 1) : null;
  }

  public String getHeaderFieldKey(int n) {
    connectQuietly();
    return n > 0 && n <= headerKeys.size() ? (String) headerKeys.elementAt(n - 1) : null;
  }

  private void connectQuietly() {
    try {
      connect();
    } catch (IOException e) {
      // a failed connection has no headers
    }
  }

  public void disconnect() {
    try {
      if (source != null)
        source.close();
    } catch (IOException e) {
    }
    // Also marks a failed or cached exchange as closed.
    connected = false;
  }

  public boolean usingProxy() {
    // Requests always go straight to the host.
    return false;
  }
}
