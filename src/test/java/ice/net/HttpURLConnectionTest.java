/*
 * Runs a local HttpServer with one handler per behaviour and fetches from it through the ice.net
 * http handler. The tests check chunked bodies, read timeouts, redirects, POST bodies, cookies and
 * the disk cache. pageHits counts requests reaching the cacheable paths, and only the cache test
 * fetches those, so its counts start at zero. open binds each URL to the handler explicitly, and
 * read drains and closes the body.
 */
package ice.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpURLConnectionTest {
  private static HttpServer server;
  private static final AtomicInteger pageHits = new AtomicInteger();

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @BeforeClass
  public static void startServer() throws IOException {
    // Port 0 lets the system choose a free port, and open reads it back from server.getAddress.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/chunked", x -> {
      // The flushes push the body out in separate chunks, the middle one 10000 bytes long.
      x.sendResponseHeaders(200, 0);  // no length: the server sends chunks
      OutputStream out = x.getResponseBody();
      out.write("first ".getBytes());
      out.flush();
      out.write("x".repeat(10000).getBytes());
      out.flush();
      out.write(" last".getBytes());
      out.close();
    });
    server.createContext("/cut", x -> {
      x.sendResponseHeaders(200, 0);
      x.getResponseBody().write("first ".getBytes());
      x.getResponseBody().flush();
      try {
        // The handler stalls after the first chunk without ending the body, so a client with a 100
        // ms read timeout times out before more arrives.
        Thread.sleep(500);  // longer than the client waits
      } catch (InterruptedException e) {
      }
      x.close();
    });
    server.createContext("/old", x -> {
      x.getResponseHeaders().add("Location", "/new");
      reply(x, 302, "");
    });
    server.createContext("/new", x -> reply(x, 200, x.getRequestMethod() + " new"));
    server.createContext("/login", x -> {
      x.getResponseHeaders().add("Set-Cookie", "sid=42; path=/");
      reply(x, 200, "ok");
    });
    server.createContext("/echo", x -> {
      String cookie = x.getRequestHeaders().getFirst("Cookie");
      String body = new String(x.getRequestBody().readAllBytes());
      reply(x, 200, x.getRequestMethod() + "|" + cookie + "|" + body);
    });
    server.createContext("/page", x -> {
      pageHits.incrementAndGet();
      x.getResponseHeaders().add("Content-Type", "text/html");
      reply(x, 200, "<p>cached</p>");
    });
    server.createContext("/stale", x -> {
      pageHits.incrementAndGet();
      x.getResponseHeaders().add("Expires", "Sun, 06 Nov 1994 08:49:37 GMT");
      reply(x, 200, "old");
    });
    server.createContext("/brief", x -> {
      pageHits.incrementAndGet();
      x.getResponseHeaders().add("Cache-Control", "public, max-age=0");
      reply(x, 200, "brief");
    });
    server.createContext("/mine", x -> {
      pageHits.incrementAndGet();
      x.getResponseHeaders().add("Cache-Control", "max-age=600, private");
      reply(x, 200, "mine");
    });
    server.createContext("/missing", x -> {
      pageHits.incrementAndGet();
      reply(x, 404, "missing");
    });
    server.start();
  }

  @AfterClass
  public static void stopServer() {
    server.stop(0);
  }

  private static void reply(HttpExchange x, int code, String body) throws IOException {
    byte[] b = body.getBytes();
    // For the JDK server, -1 means no body and 0 means chunked, so an empty reply must pass -1 and
    // not b.length.
    x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
    x.getResponseBody().write(b);
    x.close();
  }

  private static URLConnection open(String path) throws IOException {
    // The handler is given here because the JVM keeps the first http handler it finds, and
    // other tests in this JVM may create http URLs before java.protocol.handler.pkgs is set.
    URLConnection c = new URL(null, "http://127.0.0.1:" + server.getAddress().getPort() + path,
        new ice.net.http.Handler()).openConnection();
    assertTrue(c instanceof HttpURLConnection);
    return c;
  }

  private static String read(URLConnection c) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (InputStream in = c.getInputStream()) {
      in.transferTo(out);
    }
    return out.toString();
  }

  @Test
  public void readsChunkedBody() throws IOException {
    // The expected text is 6 + 10000 + 5 = 10011 characters, spanning all three chunks.
    assertEquals("first " + "x".repeat(10000) + " last", read(open("/chunked")));
  }

  @Test(expected = SocketTimeoutException.class)
  public void aChunkedBodyCutByAReadErrorFails() throws IOException {
    URLConnection c = open("/cut");
    c.setReadTimeout(100);
    read(c);
  }

  @Test
  public void followsRedirectAndAPostRedirectedFetchesWithGet() throws IOException {
    HttpURLConnection c = (HttpURLConnection) open("/old");
    assertEquals("GET new", read(c));
    assertEquals(200, c.getResponseCode());
    // getURL reports the address after the redirect, not the one opened.
    assertTrue(c.getURL().toString().endsWith("/new"));
    URLConnection post = open("/old");
    post.setDoOutput(true);
    post.getOutputStream().write("a=1".getBytes());
    // The /new handler echoes the method, so "GET" shows that the redirected POST went out as a
    // GET without its body.
    assertEquals("GET new", read(post));
  }

  @Test
  public void sendsPostBodyAndStoredCookiesFromServerAndScript() throws IOException {
    assertEquals("ok", read(open("/login")));
    // Stores a cookie the way a script would, for the host without a port; the assertions below
    // expect it sent to this server too.
    HttpURLConnection.hidden_addCookie(new URL("http://127.0.0.1/doc.html"), "lang=en");
    URLConnection c = open("/echo");
    c.setDoOutput(true);
    c.getOutputStream().write("a=1&b=2".getBytes());
    String[] echo = read(c).split("\\|");
    assertEquals("POST", echo[0]);
    // The Set-Cookie from /login was stored and is sent back together with the script's cookie.
    assertTrue(echo[1].contains("sid=42"));
    assertTrue(echo[1].contains("lang=en"));
    assertEquals("a=1&b=2", echo[2]);
  }

  @Test
  public void anExpiredCookieTakesTheStoredOneAway() throws IOException {
    URL url = new URL("http://127.0.0.1/logout");
    CookieManager cookies = new CookieManager();
    cookies.addCookie(Cookie.parse(url, "keeper=Ann; Path=/"));
    cookies.addCookie(Cookie.parse(url, "keeper=gone; Path=/; Expires=Thu, 01-Jan-1970 00:00:00 GMT"));
    // The second cookie has the same name and an expiry in the past, so it removes the first, and
    // the manager then reports null.
    assertNull(cookies.getAllCookies());
  }

  @Test
  public void laterCookieAttributesKeepTheFirstNameAndValue() throws IOException {
    URL url = new URL("http://127.0.0.1/login");
    String stored = "Cookie: sid=abc; domain=127.0.0.1; path=/";
    // Both headers reduce to the same stored form: name, value, a domain taken from the URL's
    // host, and the path. HttpOnly and Max-Age do not appear in it.
    assertEquals(stored, Cookie.parse(url, "sid=abc; Path=/; HttpOnly").toString());
    assertEquals(stored, Cookie.parse(url, "sid=abc; Max-Age=3600; Path=/").toString());
  }

  @Test
  public void cookiesGoOnlyToTheirDomainPathAndScheme() throws IOException {
    CookieManager cookies = new CookieManager();
    // With no path attribute, the cookie's path comes from the URL's folder /docs/, not from the
    // /home inside the query.
    cookies.addCookie(Cookie.parse(new URL("http://example.com/docs/a.html?next=/home"), "doc=1"));
    cookies.addCookie(Cookie.parse(new URL("https://example.com/"), "key=2; path=/; secure"));
    // A domain attribute that does not cover the request host makes parse return null.
    assertNull(Cookie.parse(new URL("http://example.com/"), "evil=3; domain=other.org"));
    // badexample.com ends in example.com but is another host, so nothing is sent.
    assertNull(sentCookies(cookies, "http://badexample.com/docs/"));
    assertNull(sentCookies(cookies, "http://example.com/other.html"));
    assertEquals("doc=1", sentCookies(cookies, "http://example.com/docs/b.html"));
    assertEquals("doc=1; key=2", sentCookies(cookies, "https://www.example.com/docs/"));
  }

  private static String sentCookies(CookieManager cookies, String url) throws IOException {
    HttpURLConnection c = new HttpURLConnection(new URL(url));
    cookies.applyCookies(c.getURL(), c);
    return c.getRequestProperty("Cookie");
  }

  @Test
  public void secondFetchComesFromCache() throws Exception {
    CacheManager manager = HttpURLConnection.getCacheManager();
    FileCache disk = new FileCache(folder.getRoot().getPath());
    manager.addCache(disk);
    manager.useCache(true);
    try {
      // a body closed before its end is not stored
      try (InputStream in = open("/page").getInputStream()) {
        assertEquals('<', in.read());
      }
      assertEquals("<p>cached</p>", read(open("/page")));
      URLConnection again = open("/page");
      assertEquals("<p>cached</p>", read(again));
      assertEquals("text/html", again.getContentType());
      // Trace: the partial read hit the server (1) and stored nothing. The full read hit it (2)
      // and was stored. The third fetch came from the cache with its Content-Type.
      assertEquals(2, pageHits.get());
      // a new run keeps the stored page and writes new entries to new files
      FileCache next = new FileCache(folder.getRoot().getPath());
      // The second FileCache works on the same folder, so it starts from what the first one saved.
      manager.removeCache(disk.getName());
      manager.addCache(next);
      // an entry whose Expires date has passed is fetched again, and so is one past its max-age
      read(open("/stale"));
      assertEquals("old", read(open("/stale")));
      read(open("/brief"));
      // A few milliseconds pass so that the max-age=0 entry is past its age when fetched again.
      Thread.sleep(5);
      assertEquals("brief", read(open("/brief")));
      assertEquals("<p>cached</p>", read(open("/page")));
      // Trace: two /stale fetches bring the count to 4, two /brief fetches to 6, and /page comes
      // from the cache without a hit.
      assertEquals(6, pageHits.get());
      // nor is a response whose Cache-Control lists private among other directives
      read(open("/mine"));
      assertEquals("mine", read(open("/mine")));
      // Both /mine fetches reach the server: 6 + 2 = 8.
      assertEquals(8, pageHits.get());
      // nor a response that is not OK: it came back as 200 OK from the cache
      read(open("/missing"));
      HttpURLConnection missing = (HttpURLConnection) open("/missing");
      read(missing);
      // The second /missing fetch reaches the server and keeps its 404: 8 + 2 = 10.
      assertEquals(404, missing.getResponseCode());
      assertEquals(10, pageHits.get());
      // a POST is never answered from the cache nor stored in it
      URLConnection post = open("/echo");
      post.setDoOutput(true);
      post.getOutputStream().write("p".getBytes());
      read(post);
      // The /page entry, served earlier from the cache, is held by next, while the POSTed /echo
      // URL was never stored.
      assertTrue(next.has(post.getURL().toString().replace("/echo", "/page")));
      assertFalse(next.has(post.getURL().toString()));
      manager.clearCache(next.getName());
      assertFalse(next.has(post.getURL().toString().replace("/echo", "/page")));
      // After clearCache, no file named CacheFile… is left in the folder.
      assertEquals(0, folder.getRoot().list((dir, name) -> name.startsWith("CacheFile")).length);
    } finally {
      manager.useCache(false);
      manager.removeCache(disk.getName());
      // the first cache deletes its files when it is collected
      Reference.reachabilityFence(disk);
    }
  }

  @Test(timeout = 10000)
  public void aNewRunReadsTheDictionaryAndItsFilesAndTrimsThem() throws IOException {
    CacheManager manager = HttpURLConnection.getCacheManager();
    FileCache disk = new FileCache(folder.getRoot().getPath());
    manager.addCache(disk);
    manager.useCache(true);
    try {
      read(open("/new"));
      read(open("/echo"));
      // trimming one entry away saves the dictionary
      disk.setMaxSize(disk.getCurrentSize() - 1);
    } finally {
      manager.useCache(false);
      manager.removeCache(disk.getName());
    }
    // A new FileCache on the same folder reads the saved dictionary and finds the remaining
    // entry's file, so its size is above zero.
    FileCache next = new FileCache(folder.getRoot().getPath());
    assertTrue(next.getCurrentSize() > 0);
    // A maximum of 0 trims every entry and deletes each entry's file.
    next.setMaxSize(0);
    assertEquals(0, folder.getRoot().list((dir, name) -> name.startsWith("CacheFile")).length);
  }
}
