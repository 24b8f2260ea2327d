package ice.net.mailto;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A <code>URLConnection</code> for the "mailto:" scheme.
 */

class MailtoConnection extends URLConnection {

    /*
     * Create a MailtoConnection.
     */

    protected MailtoConnection(URL url) {
        super(url);
        this.url = url;
    }

    /*
     * Connect -- NOP
     */
    public void connect() throws IOException {
    }

    /*
     * No input stream is available
     */
    public InputStream getInputStream() throws IOException {
        // There is never a body, so callers must handle null here.
        return null;
    }

    /*
     * Return the Content-Type
     */
    public String getContentType() {
        return "application/external";
    }
}
