/*
 * Loads the resource named storm, resolved against this class's package, into the inherited cache.
 * A missing resource leaves the cache untouched, and read errors are ignored after the stream
 * closes.
 */
package ice.storm;

import java.io.IOException;
import java.io.InputStream;

public class SimpleFactory extends DefaultFactory {

	public static final String propFileName = "storm";

    public SimpleFactory() {

        InputStream is = getClass().getResourceAsStream(propFileName);

        if (is != null) {
            try {
                cache.load(is, null);
            } catch (IOException e) { 
		return;
		}
	    finally {
                try { is.close(); } catch (IOException ioe) { }
            }
        }
    }
}
