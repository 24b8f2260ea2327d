package ice.storm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A URLConnection that returns data from the JarCache instead of
 * actually opening a connection.
 */
class CachedUrlConnection extends URLConnection {

    public synchronized InputStream getInputStream() 
        throws IOException
    {
        // The key is url.toString(), so the URL must use JarCache's "jar:...!/entry" form. An
        // absent entry yields null, not an exception.
        byte[] buf = JarCache.getInstance().getEntry(url);
        if (buf != null) {
            return new ByteArrayInputStream(buf);
        } else {
            return null;
        }
    }

    public String getContentType() {
        // FIXME: each entry should be associated with a mime type
        // that is returned based on the url.
        return "text/html";
    }

    /**
     * No-op, because the data is already in memory.
     */
    public void connect() 
        throws IOException
    {}

    protected CachedUrlConnection(URL url) {
        super(url);
    }

}
