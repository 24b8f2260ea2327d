package ice.net;

import java.io.IOException;

/**
 * The source behind a CachedInputStream: moreData pushes the next piece of the body into the
 * stream and returns false at its end.
 */
public interface ManagedConnection {
  /**
   * True means another piece of the body reached the stream; false means the body has ended.
   */
  boolean moreData() throws IOException;
  void close() throws IOException;
}
