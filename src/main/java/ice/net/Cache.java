package ice.net;

import java.util.Date;

/**
 * One level in the chain of caches a CacheManager keeps; level 0 is asked first.
 */
public interface Cache {
  String getName();
  CacheEntry get(String url);
  void clearExpired();
  void setExpires(String url, Date expires);
  long getMaxSize();
  void setMaxSize(long size);
  void clear();
  long getCurrentSize();
  /** Removes the entry; when notifyManager is set the manager passes it to the next cache. */
  void delete(String key, boolean notifyManager);
  boolean has(String url);
  void submit(CacheEntry entry);
  /**
   * The manager is needed for delete with notifyManager set.
   */
  void setManager(CacheManager manager);
}
