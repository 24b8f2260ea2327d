package ice.net;

/**
 * One record of FileCache's index, saved by hand to its dictionary file.
 */
class IndexEntry {
  /**
   * Saved by hand rather than serialized, so a new field also needs FileCache's save and load
   * changed.
   */
  String key;
  long date;
  long lastAccess;
  long lastModified;
  long expires;
  long maxAge;
}
