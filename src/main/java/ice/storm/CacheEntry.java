package ice.storm;

import java.awt.Image;
import java.net.URL;

/**
 * An entry of the image cache.
 */
class CacheEntry {

    // Next node in the list
    CacheEntry next;

    // Priority of entry
    int priority;

    // Time of last use
    long lastUsed;

    // the cached image
    Image image;

    URL source;

    // Number of users holding the image; zero makes the entry idle
    int refCount;

    // Time after which an idle entry may be flushed
    long expireTime;

    /**
     * The cache argument is not kept. priority and lastUsed start at zero.
     */
    CacheEntry(ImageCache cache, Image img, URL source) {
        image = img;
        this.source = source;
    }
}
