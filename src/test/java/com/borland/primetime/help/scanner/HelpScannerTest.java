/*
 * Builds a small help tree of two books in a temporary folder, scans it once with HelpScanner, and
 * scans a Japanese book into its own subfolder under a Japanese default locale. It then opens the
 * contents, URL list, index and search databases named "help" for all tests to share. Each test
 * drives the b-trees of those readers by setting a key's elements, calling findKey or nextKey, and
 * reading the found row out of the same key. Because the keys are shared static state, every
 * helper sets its key before searching. The last two tests check that scanned pages are closed and
 * that the interactive entry point gives the same contents file.
 */
package com.borland.primetime.help.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.borland.primetime.help.dataset.db.Key;
import com.borland.primetime.help.helpdb.DbIndex;
import com.borland.primetime.help.helpdb.DbSearch;
import com.borland.primetime.help.helpdb.DbToc;
import com.borland.primetime.help.helpdb.DbUrlList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HelpScannerTest {
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  static String root;
  static DbToc toc = new DbToc();
  static DbUrlList urls = new DbUrlList(null);
  static DbIndex index = new DbIndex(null);
  static DbSearch search = new DbSearch(null, Locale.ENGLISH);

  /** Two books: Guide with a file list (and an untitled page), Reference without one. */
  static File makeDocTree(File dir) throws IOException {
    // A book line gives a title, a folder, a file list, a jar name and three more fields. The jar
    // name is stored with each page's URL (guide.jar, or * for Reference). ref.bfl is never
    // written, yet ref/alpha.html is still scanned.
    write(dir, "help.books", "// books\nGuide|guide|guide.bfl|guide.jar|t|t|t\nReference|ref|ref.bfl|*|t|t|t\n");
    // The file list fixes page order and URL ids: intro 0, start 1, find 2, and then alpha 3.
    write(dir, "guide/guide.bfl", "intro.html\nusage/start.html\nusage/find.html\n");
    write(dir, "guide/intro.html", "<HTML><HEAD><TITLE>Introduction</TITLE></HEAD><BODY>\n"
        + "<H1><A NAME=\"top\">Welcome</A></H1>\n<!--BNDX=\"setup:overview;welcome\">\n"
        + "Scanning turns pages into a database.\n<H2><A NAME=\"parts\">Parts</A></H2>\n"
        + "The scanner reads every heading.\n</BODY></HTML>\n");
    write(dir, "guide/usage/start.html", "<HTML><HEAD><TITLE>Getting started</TITLE></HEAD><BODY>\n"
        + "<H1>Starting</H1>\n<!--BNDX=\"setup:first run\">\nStart the <B>scanner</B>.\n"
        + "<H2><A NAME=\"opts\">Options</A></H2>\n<H3>Details</H3>\nOptions are few.\n</BODY></HTML>\n");
    write(dir, "ref/alpha.html", "<HTML><HEAD><TITLE>Alpha/Omega</TITLE></HEAD><BODY>\n"
        + "<H1><A NAME=\"a1\">Alpha reference</A></H1>\n<!--BNDX=\"alpha\">\n"
        + "Alpha pages list the scanner switches; the scanner is fast.\n</BODY></HTML>\n");
    // This page has no TITLE, so its URL title is stored empty. Its heading shows &quot; decoded
    // to a plain quote.
    write(dir, "guide/usage/find.html", "<HTML><BODY><H1>The &quot;Find&quot; command</H1>\nFinds words.\n</BODY></HTML>\n");
    return new File(dir, "help.books");
  }

  static void write(File dir, String name, String text) throws IOException {
    File file = new File(dir, name);
    file.getParentFile().mkdirs();
    FileWriter out = new FileWriter(file);
    out.write(text);
    out.close();
  }

  @BeforeClass
  public static void scan() throws IOException {
    // The English default is recorded in the URL list, as urlListNamesEveryPageWithJarAndTitle
    // checks.
    Locale.setDefault(Locale.ENGLISH);
    makeDocTree(tmp.getRoot());
    // The root ends in "/" because paths below it are appended directly, as in root + "ja/".
    root = tmp.getRoot().getPath() + "/";
    new HelpScanner(root, "help.books");
    // a Japanese book that names its encoding
    write(tmp.getRoot(), "ja/ja.books", "Nihon|b|b.bfl|*|t|t|t|UTF-8\n");
    write(tmp.getRoot(), "ja/b/b.bfl", "p.html\n");
    Files.write(new File(root, "ja/b/p.html").toPath(), "<HTML><BODY>\n<H1>始め</H1>\n日本語の本文<H2>見出し</H2>\n</BODY></HTML>\n".getBytes("UTF-8"));
    // The Japanese book is scanned into root + "ja/" under a Japanese default locale. The locale
    // is then set back so the English readers below open as before.
    Locale.setDefault(Locale.JAPANESE);
    new HelpScanner(root + "ja/", "ja.books");
    Locale.setDefault(Locale.ENGLISH);
    toc.open(root, "help");
    urls.open(root, "help");
    index.open(root, "help");
    search.open(root, "help");
  }

  /** The children of a contents node, read as the viewer's tree reads them. */
  static List<String> children(String name) throws Exception {
    // topicTree maps a heading name to its contents-node id, found in element 1.
    toc.topicKey.setElement(0, name);
    assertEquals(Key.FOUND_EXACT, toc.topicTree.findKey());
    return children(toc.topicKey.getIntElement(1));
  }

  static List<String> children(int id) throws Exception {
    List<String> names = new ArrayList<String>();
    // childTree holds one row per child under the parent id in element 0. Only FOUND_EXACT rows
    // belong to this parent, and a child of -1 is skipped.
    toc.childKey.setElement(0, id);
    int found = toc.childTree.findKey();
    while (found == Key.FOUND_EXACT) {
      int child = toc.childKey.getIntElement(1);
      if (child != -1) {
        // idTree turns a node id back into its name, in element 1.
        toc.idKey.setElement(0, child);
        toc.idTree.findKey();
        names.add(toc.idKey.getStringElement(1));
      }
      found = toc.childTree.nextKey();
    }
    return names;
  }

  /**
   * The id row also carries the jar in element 2 and the title in element 3, which callers read
   * after this returns.
   */
  static String url(int urlId) throws Exception {
    urls.idKey.setElement(0, urlId);
    assertEquals(Key.FOUND_EXACT, urls.idTree.findKey());
    return urls.idKey.getStringElement(1);
  }

  @Test
  public void contentsTreeHoldsBooksAndHeadingsInOrder() throws Exception {
    // Node 0 is the root whose children are the books. Under each book, an H2 nests below its H1
    // and an H3 below its H2.
    assertEquals(Arrays.asList("Guide", "Reference"), children(0));
    assertEquals(Arrays.asList("Welcome", "Starting", "The \"Find\" command"), children("Guide"));
    assertEquals(Arrays.asList("Parts"), children("Welcome"));
    assertEquals(Arrays.asList("Details"), children("Options"));
    assertEquals(Arrays.asList("Alpha reference"), children("Reference"));
    toc.urlKey.setElement(0, 3);  // Parts: root 0, Guide 1, Welcome 2
    toc.urlTree.findKey();
    // A urlTree row holds the URL id in element 2's neighbour, element 1, and the heading's anchor
    // in element 2.
    assertEquals("guide/intro.html", url(toc.urlKey.getIntElement(1)));
    assertEquals("parts", toc.urlKey.getStringElement(2));
    toc.urlKey.setElement(0, 4);  // Starting, in the next page, has no anchor
    toc.urlTree.findKey();
    // Starting's H1 has no A NAME, so its anchor is stored as an empty string.
    assertEquals("", toc.urlKey.getStringElement(2));
  }

  @Test
  public void wordLeadsToEachPageHoldingItOnce() throws Exception {
    Key token = search.tokenTree.getKey();
    token.setElement(0, "scanner");
    assertEquals(Key.FOUND_EXACT, search.tokenTree.findKey());
    // The token row gives the word's id in element 2. urlidTree rows pair that id with a URL id.
    int tokenId = token.getIntElement(2);
    Key pages = search.urlidTree.getKey();
    pages.setElement(0, tokenId);
    List<String> found = new ArrayList<String>();
    for (int r = search.urlidTree.findKey(); r == Key.FOUND_EXACT; r = search.urlidTree.nextKey())
      found.add(url(pages.getIntElement(1)));
    // "scanner" occurs twice in alpha.html, yet that page is listed once. The bold occurrence in
    // start.html counts as well.
    assertEquals(Arrays.asList("guide/intro.html", "guide/usage/start.html", "ref/alpha.html"), found);
    // heading and title text, and the names of tags, are not indexed for search
    for (String word : new String[] {"parts", "b", "h", "title"}) {
      token.setElement(0, word);
      // FOUND_GREATER_THAN means the search landed past the word, so no such token exists.
      assertEquals(word, Key.FOUND_GREATER_THAN, search.tokenTree.findKey());
    }
  }

  @Test
  public void indexEntriesSortByKeyAndPointAtTheirHeading() throws Exception {
    Key entry = index.indexTree.getKey();
    entry.setElement(0, "");
    List<String> shown = new ArrayList<String>();
    index.indexTree.findKeyPosition();
    do
      shown.add(entry.getStringElement(1));
    while (index.indexTree.nextKey() != Key.FOUND_NOTHING);
    // Element 1 is the text shown, so the order follows element 0 rather than these strings:
    // start.html's "setup:first run" shows indented yet sorts before "setup,  overview".
    assertEquals(Arrays.asList("alpha", "     first run", "setup,  overview", "welcome"), shown);
    entry.setElement(0, "welcome");
    index.indexTree.findKey();
    Key topic = index.topicTree.getKey();
    // The entry's element 2 is a topic id. Its topic row gives the heading name, URL id and anchor
    // in elements 1 to 3.
    topic.setElement(0, entry.getIntElement(2));
    index.topicTree.findKey();
    assertEquals("Welcome", topic.getStringElement(1));
    assertEquals("guide/intro.html", url(topic.getIntElement(2)));
    assertEquals("top", topic.getStringElement(3));
  }

  @Test
  public void urlListNamesEveryPageWithJarAndTitle() throws Exception {
    // Four pages are listed: the three in guide.bfl plus alpha.html.
    assertEquals(4, urls.idTree.getCount());
    assertEquals("guide/usage/start.html", url(1));
    assertEquals("guide.jar", urls.idKey.getStringElement(2));
    assertEquals("Getting started", urls.idKey.getStringElement(3));
    assertEquals("guide/usage/find.html", url(2));
    assertEquals("", urls.idKey.getStringElement(3));
    assertEquals("ref/alpha.html", url(3));
    assertEquals("*", urls.idKey.getStringElement(2));
    assertEquals("Alpha/Omega", urls.idKey.getStringElement(3));
    // fileTree maps a bare file name to its path relative to the root.
    urls.fileKey.setElement(0, "alpha.html");
    assertEquals(Key.FOUND_EXACT, urls.fileTree.findKey());
    assertEquals("ref/alpha.html", urls.fileKey.getStringElement(1));
    assertEquals(Locale.ENGLISH, urls.getLocale());
  }

  @Test
  public void japaneseTextRunningIntoAHeadingKeepsTheHeading() throws Exception {
    DbToc ja = new DbToc();
    ja.open(root + "ja/", "ja");
    // In the page, the Japanese text runs into the H2 with no line break, yet the H2 still becomes
    // its own topic.
    ja.topicKey.setElement(0, "見出し");
    assertEquals(Key.FOUND_EXACT, ja.topicTree.findKey());
  }

  @Test
  public void scannedPagesAreClosed() throws Exception {
    // On Linux, /proc/self/fd lists this JVM's open descriptors. None of them may resolve to an
    // .html page under the temporary root.
    for (File fd : new File("/proc/self/fd").listFiles()) {
      String path = fd.getCanonicalPath();
      assertFalse(path, path.startsWith(tmp.getRoot().getCanonicalPath()) && path.endsWith(".html"));
    }
  }

  /** Run with no arguments, the scanner takes the doc root and the books file as two answered lines. */
  @Test
  public void scannerAsksForRootAndBooksFile() throws Exception {
    File dir = tmp.newFolder("asked");
    makeDocTree(dir);
    InputStream in = System.in;
    // With no arguments, main reads the doc root and the books file name from standard input, one
    // per line. System.in is restored in the finally block so later tests read the real stream.
    System.setIn(new ByteArrayInputStream((dir.getPath() + "/\nhelp.books\n").getBytes()));
    try {
      HelpScanner.main(new String[0]);
    } finally {
      System.setIn(in);
    }
    // Scanning an identical tree through the prompts must give a contents file the same length as
    // the one scan() made.
    assertEquals(new File(root, "help_toc.dat").length(), new File(dir, "help_toc.dat").length());
  }
}
