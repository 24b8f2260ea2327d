package ice.net;

import java.io.Serializable;

/**
 * A cached response: its body, its header lines and the times that decide when it expires
 * (milliseconds, -1 when unknown). FileCache stores it serialized.
 */
public class CacheEntry implements Serializable {
  String url;
  byte[] data;
  String[] headerNames;
  String[] headerValues;
  int hits;
  long fetched;
  long lastAccess;
  long lastModified;
  long expires;
  long maxAge;

  /** Returns the value of the named header, in any case, or null. */
  String getHeader(String name) {
    // headerNames and headerValues are parallel arrays; the first match wins.
    for (int i = 0; i < headerNames.length; i++) {
      if (headerNames[i].equalsIgnoreCase(name))
        return headerValues[i];
    }
    return null;
  }
}
