/*
 * Tests the pilot registry of DefaultFactory. Descriptor text is fed straight into its cache, and
 * the tests check the order of records, how continued lines make records, and how codebase URLs
 * resolve against a source. They also check which pilot createPilot builds for a content type,
 * including fallback and extension guessing. Finally they check that UrlClassLoader and
 * JarHandler_jdk11 read entries out of jars built on the fly.
 */
package ice.storm;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PilotRegistryTest {

  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Keeps the order of getAllPilotInfos, so tests can assert positions.
   */
  private static Vector classNames(DefaultFactory f) {
    Vector v = new Vector();
    for (Enumeration e = f.getAllPilotInfos(); e.hasMoreElements(); ) {
      v.addElement(((PilotInfo) e.nextElement()).className);
    }
    return v;
  }

  /**
   * The source URL is the base for relative urls entries; null gives no base.
   */
  private static void load(DefaultFactory f, String descriptor, String source) throws Exception {
    f.cache.load(new ByteArrayInputStream(descriptor.getBytes("ISO-8859-1")),
                 source == null ? null : new URL(source));
  }

  @Test public void laterDescriptorsGoBeforeTheFallbackAndUnendedRecordsAreLost() throws Exception {
    DefaultFactory f = new DefaultFactory();
    // A backslash at a line's end continues the record, so name, classname and content_types all
    // join the preceding "pilot:".
    load(f, "pilot:\nname=Text \\\nclassname=ice.pilots.text.ThePilot \\\ncontent_types=text/plain\n"
         + "pilot:\nname=Last \\\nclassname=ice.pilots.notsupported.ThePilot \\\ncontent_types=*\n", null);
    // Entries in urls are split on commas and text after ';' is ignored. This gives two URLs, and
    // "lib/img.jar" resolves against file:/plugins/ to file:/plugins/lib/img.jar.
    load(f, "pilot:\nname=Img \\\nclassname=ice.pilots.image.ThePilot \\\n"
         + "urls=lib/img.jar, other.jar ; ignored \\\ncontent_types=image/*\n"
         // without the backslashes each line stands alone and no record is made
         + "pilot:\nname=Broken\nclassname=ice.pilots.text.ThePilot\ncontent_types=text/x\n",
         "file:/plugins/");
    Vector names = classNames(f);
    // Only three records exist: Text, Last and Img. Broken never became one.
    assertEquals(3, names.size());
    assertEquals("ice.pilots.image.ThePilot", names.elementAt(1));
    // Img, loaded later, lands at index 1, so the catch-all "*" record from the first load stays
    // last.
    assertEquals("ice.pilots.notsupported.ThePilot", names.elementAt(2));
    PilotInfo img = f.cache.getPilotInfosByType("image/gif")[0];
    assertEquals(new URL("file:/plugins/lib/img.jar"), img.codeBaseURLs[0]);
    assertEquals(2, img.codeBaseURLs.length);
  }

  @Test public void contentTypeChoosesThePilotAndFallsThroughMissingClasses() throws Exception {
    DefaultFactory f = new DefaultFactory();
    // The "text/plain:" record maps the .txt extension to a type, which is used further down when
    // a load's type is unknown.
    load(f, "text/plain:\nfile_extensions=.txt\n"
         + "pilot:\nname=Gone \\\nclassname=no.such.Pilot \\\ncontent_types=text/html\n"
         + "pilot:\nname=Text \\\nclassname=ice.pilots.text.ThePilot \\\ncontent_types=text/plain\n"
         + "pilot:\nname=Image \\\nclassname=ice.pilots.image.ThePilot \\\ncontent_types=image/*\n"
         + "pilot:\nname=Last \\\nclassname=ice.pilots.notsupported.ThePilot \\\ncontent_types=*\n",
         null);
    assertTrue(f.createPilot("image/png") instanceof ice.pilots.image.ThePilot);
    // The charset parameter after ';' does not stop text/plain from matching.
    Pilot text = f.createPilot("text/plain; charset=UTF-8");
    assertTrue(text instanceof ice.pilots.text.ThePilot);
    // the missing class is dropped and the next match, the fallback, serves
    assertTrue(f.createPilot("text/html") instanceof ice.pilots.notsupported.ThePilot);
    // Four pilot records become three because the record whose class could not be loaded was
    // removed.
    assertEquals(3, classNames(f).size());
    assertTrue(f.createPilot("application/zip") instanceof ice.pilots.notsupported.ThePilot);

    // an unknown type is guessed from the extension
    ContentLoader unknown = new ContentLoader(new URL("file:/x/readme.txt"),
                                              new ByteArrayInputStream(new byte[0]), "content/unknown");
    assertTrue(f.createPilot(unknown) instanceof ice.pilots.text.ThePilot);
    // Guessing the type also rewrites the loader's content type from content/unknown to
    // text/plain.
    assertEquals("text/plain", unknown.getContentType());

    // a shown pilot is kept for its own types, the fallback never
    ContentLoader plain = new ContentLoader(null, new ByteArrayInputStream(new byte[0]), "text/plain");
    assertTrue(f.isContentTypeSupported(text, plain, null));
    // Naming image/gif as the type makes the text pilot unfit even for a text/plain loader.
    assertFalse(f.isContentTypeSupported(text, plain, "image/gif"));
    assertFalse(f.isContentTypeSupported(new ice.pilots.notsupported.ThePilot(), plain, null));
  }

  /** A jar holding one entry, named as its text. */
  private URL jar(String name, String entry) throws Exception {
    // The entry's bytes are its own name, so a read can be checked against the name.
    File f = tmp.newFile(name);
    ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
    z.putNextEntry(new ZipEntry(entry));
    z.write(entry.getBytes("ISO-8859-1"));
    z.close();
    return f.toURI().toURL();
  }

  /** A plug-in loader over a base and two jars finds each jar's entry, by bytes and by a URL that reads it. */
  @Test public void pluginLoaderFindsEntriesInEachJar() throws Exception {
    URL one = jar("one.jar", "a.txt"), two = jar("two.jar", "b.txt");
    // The temporary folder comes first in the search path but holds only the jar files, so each
    // entry is found inside a jar and given a jar: URL.
    UrlClassLoader loader = new UrlClassLoader(new URL[] {tmp.getRoot().toURI().toURL(), one, two});
    assertEquals("b.txt", new String(loader.getResourceAsByteArray("b.txt"), "ISO-8859-1"));
    assertEquals("jar:" + one + "!/a.txt", loader.getResource("a.txt").toString());
    // 'a' is the first byte of the entry "a.txt".
    assertEquals('a', loader.getResource("a.txt").openStream().read());
    assertEquals("jar:" + two + "!/b.txt", loader.getResource("b.txt").toString());

    // the engine's jar handler keeps the URL as written and reads the entry from the loaded jars
    URL cached = new URL(null, "jar:" + two + "!/b.txt", new JarHandler_jdk11());
    assertEquals("jar:" + two + "!/b.txt", cached.toString());
    assertEquals('b', cached.openStream().read());
  }
}
