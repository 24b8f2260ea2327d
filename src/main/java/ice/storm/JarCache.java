/*
 * Reads every entry of a jar stream into memory, keyed by its "jar:" URL string, and answers later
 * lookups from that table. loadJar fills the table and records the jar URL so a jar is read once
 * until clear empties both tables. getInstance hands out one shared cache made on first use, and
 * all instance methods synchronize on it.
 */
package ice.storm;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A simple cache of jar file entries, keyed by their "jar:" URL
 * strings.
 */
class JarCache {

    private Hashtable entries;
    /**
     * Holds each jar URL whose stream was read to the end; a jar whose open or read fails is not
     * recorded, so a later loadJar call tries it again.
     */
    private Hashtable loadedUrls = new Hashtable();

    /** Given a key, returns the cached byte array for that key */
    synchronized byte[] getEntry(String key) {
        return (byte[]) entries.get(key);
    }

    synchronized byte[] getEntry(URL key) {
        // Uses toString so URL lookups match the string keys built in loadJar.
        return (byte[]) entries.get(key.toString());
    }

    /** Loads the jar from a URL and inserts all the entries in the hashtable. */
    synchronized void loadJar(URL jarurl) {

        if (loadedUrls.get(jarurl) != null) {
            return;
        }
        BufferedInputStream is = null;
        try {
            is = new BufferedInputStream(jarurl.openConnection().getInputStream());
        } catch (Exception e) {
            return;
        }
        ZipInputStream zis = null;
        byte b[] = new byte[1024];

        try {
            zis = new ZipInputStream(is);
            ZipEntry ze = null;
            String ze_name = null;
            while ((ze = zis.getNextEntry()) != null) {
                ze_name = ze.getName();
                String key;

                key = "jar:" + jarurl.toString() + "!/" + ze_name;

                ByteArrayOutputStream ostr = new ByteArrayOutputStream();
                int k = -1;
                while (true) {
                    k = zis.read(b);
                    // ZipInputStream returns -1 at the end of the current entry, so this loop
                    // copies just one entry's bytes.
                    if (k < 0) {
                        break;
                    }
                    ostr.write(b, 0, k);
                }
                byte[] entry = ostr.toByteArray();
                entries.put(key, entry);
            }
            loadedUrls.put(jarurl, jarurl);
        } catch (IOException e) {} finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (Exception e) {}
            }
        }
    }

    synchronized void clear() {
        loadedUrls.clear();
        entries.clear();
    }

    private static JarCache instance;
    static JarCache getInstance() {
        if (instance == null) {
            instance = new JarCache();
        }
        return instance;
    }

    JarCache() {
        entries = new Hashtable();
    }
}
