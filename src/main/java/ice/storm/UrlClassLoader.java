package ice.storm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * A classloader that will load classes and resources from either any
 * of the supporting jar URLs or from the base URL itself. The base URL
 * is returned as security context via getSecurityContext().
 *
 */
class UrlClassLoader extends ScriptClassLoader {

    /**
     * urls[0] is the base URL and urls[1..] are jars preloaded into JarCache. Lookups consult the
     * jars in order.
     */
    private URL []urls = null;
    private URL baseUrl = null;

    /**
     * @return the base URL, so that it may be used for creation of a
     *         SecurityContext.
     */
    public synchronized Object getSecurityContext() {
        return baseUrl;
    }

    /**
     * Find a resource by name from the one URL from which the
     * codebase was loaded, or any of the supporting jar files.
     */
    public InputStream getResourceAsStream(String resource) {
        InputStream is = null;
        is = getSystemResourceAsStream(resource);
        if (is != null) {
            return is;
        }

        // More than one URL means at least one jar was supplied.
        if (urls.length > 1) {
            byte buf[] = getResourceAsByteArray(resource);
            if (buf != null) {
                is = new ByteArrayInputStream(buf);
            }
        }

        if (is == null && baseUrl != null) {
            try {
                URLConnection urlc = getResource(resource).openConnection();
                is = urlc.getInputStream();

                // HTTP status 400 and above count as not found. Any exception, such as a null
                // resource URL, also leaves the result null.
                if (urlc instanceof HttpURLConnection &&
                    ((HttpURLConnection) urlc).getResponseCode() >= 400) {
                    is = null;
                }
            } catch (Exception e) {
            }
        }
        return is;

    }

    /**
     * Find a URL reference to a named resource from the various URLs
     * on which this class loader loads.
     */
    public URL getResource(String resource) {
        URL url = getSystemResource(resource);
        if (url != null) {
            return url;
        }

        for (int i = 1; i < urls.length; i++) {
            try {
                url = new URL("jar:" + urls[i].toString() + "!/" + resource);
                if (JarCache.getInstance().getEntry(url) != null) return url;
            } catch (MalformedURLException e) {}
        }

        if (baseUrl != null) {
            try {
                url = new URL(baseUrl, resource);
            } catch (Exception e) {
                url = null;
            }
        }
        return url;

    }

    /**
     * Find a resource by name from the one URL from which the
     * codebase was loaded, or any of the supporting jar
     * files. Returns a byte array.
     */
    public byte[] getResourceAsByteArray(String resource) {
        byte[] buf = null;

        for (int i = 1; buf == null && i < urls.length; i++) {
            // This key has the same form loadJar stores: "jar:" + jar URL + "!/" + entry name.
            String key = "jar:" + urls[i] + "!/" + resource;
            buf = JarCache.getInstance().getEntry(key);
        }

        if (buf == null && baseUrl != null) {
            try {
                InputStream is = new URL(baseUrl, resource).openStream();

                // The buffer doubles whenever it fills. For example, 5000 bytes grow it from 4096
                // to 8192, then a 5000-byte copy is returned.
                byte[] data = new byte[4096];
                int n = 0;
                buf = data;
                for (int bytes_read = is.read(buf, n, data.length - n);
                     bytes_read > 0;
                     bytes_read =
                         is.read(buf, n, data.length - n)) {
                    n += bytes_read;
                    if (n == data.length) {
                        buf = new byte[data.length * 2];
                        System.arraycopy(data, 0, buf, 0, data.length);
                        data = buf;
                    }
                }
                is.close();
                buf = new byte[n];
                System.arraycopy(data, 0, buf, 0, n);
            } catch (IOException e) {
                buf = null;
            }
        }

        return buf;
    }

    public synchronized Class loadClass(String name, boolean resolve) 
        throws ClassNotFoundException
    {
        Class clas = null;
        // The lookup order is classes this loader already defined, then system classes, then bytes
        // read from the codebase.
        clas = findLoadedClass(name);
        if (clas == null) {
            // See if it is a system class
            try {
                return findSystemClass(name);
            } catch (ClassNotFoundException e) {
                // If not found, load as resource
                try {
                    // "a.b.C" becomes the resource path "a/b/C.class".
                    byte[] buf = getResourceAsByteArray(name.replace('.', '/')
                                                        .concat(".class"));
                    if (buf != null) {
                        clas = defineClass(name, buf, 0, buf.length);
                    }
                } catch (Exception e2) {
                    // A failure to define the class is printed and then reported as
                    // ClassNotFoundException below.
                    e2.printStackTrace();
                    clas = null;
                }
            }
        }

        if (clas == null) {
            throw new ClassNotFoundException("Class <" + name +
                                             "> not found anywhere");
        }

        if (resolve) {
            resolveClass(clas);
        }
        return clas;
    }

    /**
     * Create a new UrlClassLoader.
     */
    UrlClassLoader(URL urls[]) {
        this.urls = urls;
        // urls must hold at least one element. Each jar is read into JarCache once, here.
        baseUrl = urls[0];
        for (int i = 1; i < urls.length; i++) {
            JarCache.getInstance().loadJar(urls[i]);
        }
    }
}
