package ice.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
  * This class is a Cache object.
  *
  */
public class FileCache implements Cache {
	// ----------------------------------------
	// Instance variables
	/*
	 * Fields
	 */
	private CacheManager manager;
	private Hashtable index;
	private Hashtable fileNames;
	private long currentSize;
	private long maxSize;
	private String cacheName;
	private String directory = "";
	private int fileCounter;
	private int saveThreshold;
	private int opCount;


	// ---------------------------------------------
	// Package private methods
	/*
	 * String findHeader(CacheEntry,String)
	 * String oldestKey()
	 * void rebuildIndex()
	 */

	/** Search the headers in a cache entry for one and return its value.
	  * @param entry The CacheEntry object to be checked.
	  * @param header The name of the header to look for.
	  * @return String The value of the header that was found, or null if
	  * none was.
	  */
	String findHeader(CacheEntry entry, String header) {
		for (int i=0;i < entry.headerNames.length;i++) {
			if (entry.headerNames[i].equalsIgnoreCase(header))
				return entry.headerValues[i];
		}
		return null;
	}

	/** Find the key of the oldest entry in the cache.  This
	  * is determined by the last time an entry was accessed.
	  */
	String oldestKey() {
		Enumeration e  = index.elements();
		String oldest = null;
		// Starting from Long.MAX_VALUE lets any real timestamp win; with an empty index this
		// returns null.
		long   accessed = Long.MAX_VALUE;

		while (e.hasMoreElements()) {
			IndexEntry entry = (IndexEntry) e.nextElement();
			if (entry.lastAccess < accessed) {
				accessed = entry.lastAccess;
				oldest   = entry.key;
			}
		}
		return oldest;
	}

	/**
	  * Drop the current index and regenerate it based on stored entries.
	  */
	void rebuildIndex() {
		Hashtable newIndex = new Hashtable();
		File dir = new File(directory);
		if (dir.isDirectory()) {
			String files[] = dir.list();
			// Files that do not deserialize as a CacheEntry, including the dictionary files, are
			// skipped.
			for (int i=0;i < files.length;i++) {
				try {
					FileInputStream inFile = new FileInputStream(
									 new String(directory + File.separatorChar + files[i]));
					ObjectInputStream istream = new ObjectInputStream(inFile);
					CacheEntry entry = (CacheEntry) istream.readObject();
					inFile.close();
					IndexEntry toSave = new IndexEntry();
					toSave.key = entry.url;
					toSave.date = entry.fetched;
					toSave.lastAccess = entry.lastAccess;
					toSave.lastModified = entry.lastModified;
					toSave.expires = entry.expires;
					toSave.maxAge = entry.maxAge;
					newIndex.put(toSave.key,toSave);
					fileNames.put(entry.url,files[i]);
					currentSize += new File(directory + File.separatorChar + files[i]).length();
				} catch (IOException e) {
				} catch (ClassNotFoundException e) {
				}
			}
			// The index is replaced only when the directory exists; otherwise the current one
			// stays.
			index = newIndex;
		}
	}

	/**
	  * Load the index from a dictionary file.
	  * @return true if the index was loaded, false on failure.
	  */
	boolean loadIndex() {
		Hashtable newIndex = new Hashtable();
		try {
			FileInputStream inFile = new FileInputStream(
							new String(directory + File.separatorChar +
												 "dictionary.ice"));
			DataInputStream dStream = new DataInputStream(inFile);
			// Dictionary layout, which must match saveIndex: an int count, then per entry an int
			// key length, the key as two-byte chars, and five longs (date, lastAccess,
			// lastModified, expires, maxAge). A key "abc" takes 4 + 6 + 40 = 50 bytes.
			int numEntries = dStream.readInt();
			for (int i=0;i < numEntries;i++) {
				IndexEntry ie = new IndexEntry();
				StringBuffer keyBuffer = new StringBuffer();
				int keyLen = dStream.readInt();
				for (int len = 0;len < keyLen;len++)
					keyBuffer.append(dStream.readChar());
				ie.key = new String(keyBuffer);
				ie.date = dStream.readLong();
				ie.lastAccess = dStream.readLong();
				ie.lastModified = dStream.readLong();
				ie.expires = dStream.readLong();
				ie.maxAge = dStream.readLong();
				newIndex.put(ie.key,ie);
			}
			// The old index is replaced only after the whole file has parsed, so a truncated
			// dictionary leaves it untouched.
			if (index != null) index.clear();
			index = newIndex;
			return true;
		} catch (IOException ioe) {
			// Attempt to delete the bad dictionary file
			File badDictionary = new File(
						 new String(directory + File.separatorChar +
												"dictionary.ice"));
			// A dictionary that is missing or fails to parse is removed, and false makes
			// initialize keep only what rebuildIndex reads from the files.
			if (badDictionary.exists())
				badDictionary.delete();
			return false;
		}
	}

	/**
	  * Saves the index to a dictionary file.
	  */
	void saveIndex() {
		try {
			// Writing to a temporary file and then renaming means dictionary.ice is never left
			// half written.
			FileOutputStream outFile = new FileOutputStream(
							 new String(directory+File.separatorChar+"dictionary.tmp"));
			DataOutputStream dStream = new DataOutputStream(outFile);
			Enumeration e = index.elements();
			dStream.writeInt(index.size());
			while (e.hasMoreElements()) {
				IndexEntry ientry = (IndexEntry) e.nextElement();
				// The length counts chars, not bytes, which matches the readChar loop in
				// loadIndex.
				dStream.writeInt(ientry.key.length());
				dStream.writeChars(ientry.key);
				dStream.writeLong(ientry.date);
				dStream.writeLong(ientry.lastAccess);
				dStream.writeLong(ientry.lastModified);
				dStream.writeLong(ientry.expires);
				dStream.writeLong(ientry.maxAge);
			}
			dStream.close();
			outFile.close();
			// Point of failure, a crash leaves a temporary dictionary file
			File tempDictionary = new File(directory + File.separatorChar +
										"dictionary.tmp");
			File dictionary = new File(directory + File.separatorChar +
										"dictionary.ice");
			// The old dictionary is deleted first because File.renameTo does not reliably replace
			// an existing file.
			if (dictionary.exists())
				dictionary.delete();
			tempDictionary.renameTo(dictionary);
		} catch (IOException ioe) {
			/**
			  * Ignore any failure to save the dictionary
			  */
		}
	}

	/**
	  * Determine if a cache entry has expired.
	  */
	boolean isEntryExpired(IndexEntry entry) {
		return manager.isExpired(entry.expires,entry.date,
					entry.lastModified,entry.maxAge);
	}
	// --------------------------------
	// Interface implementations
	/*
	 * Cache
	 *  String getName()
	 *  CacheEntry get(String)
	 *  void clearExpired()
	 *  void setExpires(String, Date)
	 *  long getMaxSize()
	 *  void setMaxSize(long)
	 *  void clear()
	 *  long getCurrentSize()
	 *  void delete(String, boolean)
	 *  boolean has(String)
	 *  void submit(CacheEntry)
	 *  void setManager(CacheManager)
	 */

	/**
	  * Returns the name associated with this cache.
	  * @return String The name of the cache.
	  */
	public String getName() {
		return cacheName;
	}

	/**
	  * Retrieve a CacheEntry object for a specified URL.
	  * @param url The URL of the entry to retrieve.
	  * @return CacheEntry The entry for that URL, or null if none was available.
	  */
	public CacheEntry get(String url) {
		if (!has(url)) return null;
		// Only save the dictionary every so often
		++opCount;
		// The counter is shared with storeEntry and must exceed saveThreshold, so with 20 the
		// index is saved on the 21st operation.
		if (opCount > saveThreshold) {
			saveIndex();
			opCount = 0;
		}
		// Expired entries are removed on lookup and reported as absent.
		if (isEntryExpired((IndexEntry) index.get(url))) {
			removeEntry(url);
			return null;
		}
		CacheEntry result = null;
		try {
			String fileName = (String) fileNames.get(url);
			FileInputStream inFile = new FileInputStream(
							new String(directory + File.separatorChar +
												 fileName));
			ObjectInputStream oStream = new ObjectInputStream(inFile);
			result = (CacheEntry) oStream.readObject();
			inFile.close();
		} catch (IOException ioe) {
			// A failed read returns null but keeps the entry in the index and in fileNames.
			result = null;
		} catch (ClassNotFoundException e1) {
			result = null;
		}
		return result;
	}

	private IndexEntry findIndexEntry(String url) {
		return (IndexEntry) index.get(url);
	}

	/**
	  * Check all entries in the cache and remove those which have expired.
	  */
	public void clearExpired() {
		Enumeration e = index.elements();
		while (e.hasMoreElements()) {
			IndexEntry ie = (IndexEntry) e.nextElement();
			if (isEntryExpired(ie))
				removeEntry(ie.key);
		}
	}

	/**
	  * Set the expiry date for a cached object.
	  * @param url The URL of the entry to set the expiry for.
	  * @param expires The date the entry is to expire.
	  */
	public void setExpires(String url, Date expires) {
		IndexEntry ie = (IndexEntry) index.get(url);
		// An unknown URL or null date is ignored. The change is in memory and reaches disk on the
		// next saveIndex.
		if (ie == null || expires == null) return;
		ie.expires = expires.getTime();
	}

	/**
	  * Return the maximum size the cache is allowed to grow to.
	  * @return The maximum number of bytes the cache can use.
	  */
	public long getMaxSize() {
		return maxSize;
	}

	/**
	  * Set the maximum size the cache is allowed to grow to.
	  * @param newSize The new maximum cache size.
	  */
	public void setMaxSize(long newSize) {
		maxSize = newSize;
		// Lowering the limit below the current size evicts entries immediately.
		if (currentSize > maxSize) {
			trimToMaxSize();
		}
	}

	private void trimToMaxSize() {
		// Evicts the entry with the earliest lastAccess, one at a time, until currentSize is no
		// larger than maxSize, then saves the index once the loop ends.
		while (currentSize > maxSize) {
			String key = oldestKey();
			if (manager != null) {
				// The entry is read before removeEntry deletes its file, so the manager receives
				// the stored object rather than null.
				CacheEntry trimOut = get(key);
				manager.wasDeleted(trimOut,this);
			}
			removeEntry(key);
		}
		saveIndex();
	}

	/**
	  * Clear all entries from the cache.
	  */
	public void clear() {
		index.clear();
		Enumeration e = fileNames.elements();
		while (e.hasMoreElements()) {
			String entry = (String) e.nextElement();
			File delete = new File(directory + File.separatorChar + entry);
			delete.delete();
		}
		fileNames.clear();
		currentSize = 0L;
	}

	/**
	  * Called to allow the cache to cleanup the cache when it is
	  * garbage collected.
	  */
	protected void finalize() {
		clear();
		try {
			super.finalize();
		} catch (Throwable t) {
		}
	}

	/**
	  * Return the number of bytes used by the cache's data.
	  */
	public long getCurrentSize() {
		return currentSize;
	}

	private void removeEntry(String url) {
		String fileName = (String) fileNames.get(url);
		if (fileName == null) return;
		fileNames.remove(url);
		index.remove(url);
		File storeFile = new File(directory + File.separatorChar +
							fileName);
		// The length is taken before the delete, because a deleted file reports zero. Keys without
		// a file name return early and leave currentSize unchanged.
		currentSize -= storeFile.length();
		storeFile.delete();
		storeFile = null;
	}

	/**
	  * Return the directory used to store the cached objects.
	  * @return The name of the directory used to store objects.
	  */
	public String getDirectory() {
		return directory;
	}

	/** Set the directory where cache data is to be stored.  This directory
	  * is where all data preserved by a cache and the overall index for
	  * the entries is maintained.
	  * @param dirName The name of the directory to be used.  Files are
	  * stored in this directory and managed by the cache from this
	  * directory.  The directory must exist.
	  */
	public void setDirectory(String dirName) {
		File testFile = new File(dirName);
		if (testFile.exists())
		 directory = dirName;
	}

	private void storeEntry(CacheEntry entry) {
		// Only save the dictionary every so often
		++opCount;
		if (opCount > saveThreshold) {
			saveIndex();
			opCount = 0;
		}
		IndexEntry indexEntry = new IndexEntry();
		indexEntry.key = new String(entry.url);
		indexEntry.date = entry.fetched;
		indexEntry.lastAccess = entry.lastAccess;
		indexEntry.lastModified = entry.lastModified;
		indexEntry.expires = entry.expires;
		indexEntry.maxAge = entry.maxAge;
		try {
			String fileName = nextFileName();
			FileOutputStream outFile = new FileOutputStream(
						new String(directory + File.separatorChar + fileName));
			ObjectOutputStream oStream = new ObjectOutputStream(outFile);
			oStream.writeObject(entry);
			oStream.flush();
			oStream.close();
			outFile.close();
			// Add this entry to the fileNames Hashtable which maps URL -> file name
			fileNames.put(entry.url,fileName);
			// Keep track of the size of the cache
			File storeFile = new File(directory + File.separatorChar +
								fileName);
			// The size is measured from the file on disk after the streams are closed, so it is
			// the serialized size.
			currentSize += storeFile.length();
			// The index is updated before trimming so the new entry counts toward the size; if its
			// lastAccess is the oldest, it can itself be evicted.
			index.put(entry.url,indexEntry);
			if (currentSize > maxSize) {
				// Trim the cache down to maxSize
				trimToMaxSize();
			}
		} catch (java.io.IOException error) {
		}
	}

	private boolean isStale(CacheEntry entry) {
		IndexEntry oldEntry = (IndexEntry) index.get(entry.url);
		Date oldDate = new Date(oldEntry.date);
		// Stale means the stored date is earlier than the new entry's Last-Modified header.
		Date newModified = Util.parseDate(entry.getHeader("Last-Modified"));
		if (oldDate == null || newModified == null) {
			// Too little information to decide
			return false;
		} else if (oldDate.before(newModified)) {
			// The document was updated to the server
			return true;
		} else {
			return false;
		}
	}

	private String nextFileName() {
		// Produces CacheFile0.ice, CacheFile1.ice and so on, skipping numbers whose file exists
		// (stored by an earlier run).
		while (new File(directory + File.separatorChar + "CacheFile" + fileCounter + ".ice").exists())
			++fileCounter;
		String fileName = new String("CacheFile" + fileCounter + ".ice");
		++fileCounter;
		return fileName;
	}

	/**
	  * Delete the specified key and the CacheEntry object related to it.
	  * @param key The key of the entry to be removed from the cache.
	  * @param notifyManager Whether the manager is told about the deleted entry.
	  */
	public void delete(String key, boolean notifyManager) {
		if (!has(key)) return;
		CacheEntry entry = null;
		if (notifyManager) {
			// The entry must be fetched before removeEntry deletes its file, and only when the
			// manager is to be told.
			entry = get(key);
		}
		removeEntry(key);
		if (manager != null && notifyManager)
			manager.wasDeleted(entry,this);
	}

	/**
	  * Test is the cache contains a specified URL.
	  * @param url The URL to look for.
	  * @return True if the URL is contained in cache, false otherwise.
	  */
	public boolean has(String url) {
		if (fileNames.containsKey(url)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	  * Submit a new CacheEntry object into the cache.
	  * @param entry The CacheEntry object to be inserted into the cache.
	  */
	public void submit(CacheEntry entry) {
		// An existing entry is replaced only if it has expired or is stale; otherwise the
		// submitted entry is dropped.
		if (has(entry.url)) {
			if (isEntryExpired(findIndexEntry(entry.url))) {
				removeEntry(entry.url);
				storeEntry(entry);
			} else {
				if (isStale(entry)) {
					removeEntry(entry.url);
					storeEntry(entry);
				}
			}
		} else {
			storeEntry(entry);
		}
	}

	/**
	  * Specify another object as the cache manager.
	  * @param man The object which will be used to manager the cache.
	  */
	public void setManager(CacheManager man) {
		manager = man;
	}

	// ---------------------------------------------
	// Constructors and initialization
	/*
	 * void initialize()
	 * FileCache(String)
	 */

	private void initialize() {
		cacheName = new String("default file cache");
		maxSize = 10000000L;
		fileNames = new Hashtable();
		index = new Hashtable();
		// The dictionary names no files, so the stored entries are read in any case: they give
		// fileNames, the size, and the entries stored after the dictionary was last saved. Records
		// of a loaded dictionary are kept for the entries that still have a file.
		Hashtable saved = loadIndex() ? index : new Hashtable();
		rebuildIndex();
		saved.keySet().retainAll(fileNames.keySet());
		index.putAll(saved);
	}

	/**
	  * Construct a new FileCache object.
	  * @param dir The directory to store cache data in.
	  */
	public FileCache(String dir) {
		super();
		opCount = 0;
		saveThreshold = 20;	// Save the index every 20 operations
		// Must run before initialize so the index loads from this directory; a nonexistent path
		// leaves directory unchanged.
		setDirectory(dir);
		initialize();
	}

	// --------------------------------------------
	// Data accessing
	/*
	 * getters
	 *	getDirectory()
	 *	getMaxSize()
	 *	getCurrentSize()
	 * setters
	 *	setDirectory()
	 *	setMaxSize()
	 */

}
