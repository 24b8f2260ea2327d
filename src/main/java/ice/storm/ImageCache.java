package ice.storm;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Hashtable;

/**
 * Reference-counted image cache keyed by URL.
 * <p>
 * An image whose reference count drops to zero becomes idle and
 * is flushed once its expiry time has passed.
 * </p>
 *
 */
public class ImageCache {

    /**
     * Number of entries whose reference count is zero.
     */
    private int idleImageCount = 0;

    protected Hashtable imageToEntry; // [Image, CacheEntry]
    protected Hashtable urlToEntry; // [URL, CacheEntry]
    protected CacheEntry first;
    protected int numEntries;
    protected int timeout;

    private static ImageCache instance;

    protected void addEntry(CacheEntry e) {
        e.next = first;
        first = e;
        urlToEntry.put(e.source, e);
        imageToEntry.put(e.image, e);
        numEntries++;
    }

    protected CacheEntry findEntryByUrl(URL url) {
        return (CacheEntry) urlToEntry.get(url);
    }

    protected CacheEntry findEntryByImage(Image i) {
        return (CacheEntry) imageToEntry.get(i);
    }

    /**
     * Flushes idle entries whose expiry time has passed.
     * If forced, every entry is flushed.
     */
    public synchronized void flushImages(boolean forceFlush) {
        // If not forcing, there is nothing to do without idle entries
        if (!forceFlush && idleImageCount == 0) {
            return;
        }

        long currentTime = System.currentTimeMillis();

        CacheEntry c = first;
        CacheEntry p = null;
        while (c != null) {
            // && binds tighter than ||, so forcing flushes every entry, even referenced ones.
            if (c.refCount == 0
                && c.expireTime <= currentTime
                || forceFlush) {
                c.image.flush();
                urlToEntry.remove(c.source);
                imageToEntry.remove(c.image);
                if (p != null) {
                    p.next = c.next;
                }
                else {
                    first = c.next;
                }
                if (c.refCount == 0) {
                    --idleImageCount;
                }
                --numEntries;
                // p stays in place because c was unlinked.
                c = c.next;
            }
            else {
                p = c;
                c = c.next;
            }
        }
    }

    /**
     * Decrements the reference count of the image. An unreferenced
     * image becomes idle and expires after the timeout.
     */
    public synchronized void release(Image image) {
        CacheEntry e = findEntryByImage(image);
        if (e != null) {
            --e.refCount;
            if (e.refCount == 0) {
                ++idleImageCount;
                // Timeout is in seconds; the default of 30 expires an image 30000 ms after it is
                // released.
                e.expireTime = System.currentTimeMillis() + timeout * 1000;
            }
        }
    }

    public synchronized Image getImage(URL url) {
        //Check if URL is in the cache Map
        CacheEntry e = findEntryByUrl(url);
        if (e == null) {
            // Not in the cache, must load it
            Image img = Toolkit.getDefaultToolkit().getImage(url);
            if (img == null) {
                return null;
            }

            e = new CacheEntry(null, img, url);
            addEntry(e);
        } else {
            // Found in the cache, remove idle state
            if (e.refCount == 0) {
                --idleImageCount;
            }
        }
        ++e.refCount;
        return e.image;
    }

    public void dispose() {
        flushImages(true);
    }

    /**
     * Gets the expire time of an image in seconds
     */
    public int getExpire() {
        return timeout;
    }

    /**
     * Sets the expire time of an image in seconds
     */
    public void setExpire(int aSecond) {
        timeout = aSecond;
    }

    protected ImageCache() {
        numEntries = 0;
        timeout = 30;
        urlToEntry = new Hashtable();
        imageToEntry = new Hashtable();
    }

    public static ImageCache getInstance() {
        if (instance == null)
            instance = new ImageCache();

        return instance;
    }

    /**
     * Only takes effect before the first getInstance call.
     */
    public static void setInstance(ImageCache instance) {
        if (ImageCache.instance == null)
            ImageCache.instance = instance;
    }
}
