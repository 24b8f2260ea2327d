package ice.net;

/**
 * A connection kept in a pool; CachedInputStream takes it out of the pool when its stream closes.
 */
public interface PooledConnection {
  /**
   * Takes this connection out of its pool; CachedInputStream calls it when its stream closes.
   */
  void remove();
}
