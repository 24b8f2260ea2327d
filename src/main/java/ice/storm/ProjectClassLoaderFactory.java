/*
 * Builds URL class loaders and, when a project URL is set, appends it after the caller's URLs so
 * those are searched first.
 */
package ice.storm;

import java.net.URL;

/**
 * URL class loader factory that appends the project URL to all
 * ClassLoaders it creates for the caller.
 */
class ProjectClassLoaderFactory implements URLClassLoaderFactory {

    private URL projectUrl;
    private static final String URL_CLASS_LOADER_CLASS = "java.net.URLClassLoader";

    public ClassLoader createURLClassLoader(URL[] urls) {
        URL[] allUrls;
        if (projectUrl != null) {
            allUrls = new URL[urls.length+1];
            for (int i = 0; i < urls.length; i++) {
                allUrls[i] = urls[i];
            }
            allUrls[urls.length] = projectUrl;
        }
        else {
            // Without a project URL the caller's array is passed on unchanged.
            allUrls = urls;
        }
        return createClassLoader(allUrls);
    }

    /**
     * Looks up java.net.URLClassLoader and its URL[] constructor by reflection. Any failure there
     * falls back to UrlClassLoader.
     */
    static ClassLoader createClassLoader(URL[] urls) {
        try {
            return (ClassLoader)Class.forName(URL_CLASS_LOADER_CLASS)
                    .getDeclaredConstructor(urls.getClass())
                        .newInstance(new Object[] {urls});
        }
        catch (Exception ex) {
            return new UrlClassLoader(urls);
        }
    }

    public void setProjectURL(URL projUrl) {
        projectUrl = projUrl;
    }

}
