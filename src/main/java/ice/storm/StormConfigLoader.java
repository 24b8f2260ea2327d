/*
 * On construction, reads the file "storm" from the user.dir working directory and passes it to the
 * inherited cache's loadConfig, with that directory as a file URL. A missing property, directory
 * or file, or any error, leaves nothing loaded.
 */
package ice.storm;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads the explicit configuration file "$usr_dir/storm".
 */
class StormConfigLoader extends SimpleFactory {

    StormConfigLoader() {
        String userDir = null;
        try {
            userDir = System.getProperty("user.dir");
        }
        catch (RuntimeException ex) {
            // No privileges for system properties
            // just start.
        }
        if (userDir == null) {
            return;
        }
        else {
            URL absUrl = null;
            File dir = new File(userDir);
            if (dir.isDirectory()) {
                try {
                    String userDirPath = dir.getAbsolutePath();
                    String urlString;
                    // A Windows absolute path starts with a drive letter, so a '/' is inserted and
                    // backslashes become slashes. Elsewhere the path already begins with '/'.
                    if (File.separatorChar == '\\') {
                        urlString = "file://localhost/".concat(userDirPath.replace('\\', '/'));
                    }
                    else {
                        urlString = "file://localhost".concat(userDirPath);
                    }
                    // The trailing slash makes the URL name the directory itself.
                    if (!urlString.endsWith("/")) {
                        urlString = urlString.concat("/");
                    }
                    absUrl = new URL(urlString);
                    File stormFile = new File(dir, "storm");
                    InputStream fis = new FileInputStream(stormFile);
                    try {
                        cache.loadConfig(fis, absUrl);
                    }
                    finally {
                        fis.close();
                    }
                }
                catch (Exception ex) {
                    // We ignore the exception... - no storm file.
                }
            }
        }
    }
}
