package ice.net;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public
class CacheManager {

	// Additional storage space used
	// Factor is set to 2 for 16 bit characters
	private static int
	entrySize(CacheEntry e) {
		// Counts the body bytes plus two bytes per header value character; header names are not
		// counted. A 1000-byte body with values of 10 and 5 characters takes 1030.
		int size = e.data.length;
		for(int i = 0; i < e.headerValues.length; i++) {
			size += e.headerValues[i].length() * 2;
		}
		return size; 
	}
	
    private static String
    stripUrlSuffix(URL u) {
	    String url = u.toExternalForm();
	    int q = url.indexOf('?');
	    if (q > 0)
		    url = url.substring(0, q);
	    q = url.indexOf('#');
	    if (q > 0)
		    url = url.substring(0, q);
	    return url;
    }

	/**
	 * At most 15 digits, so seconds times 1000 stays below Long.MAX_VALUE: 999999999999999 seconds
	 * gives about 10^18 ms.
	 */
	private static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d{1,15})", Pattern.CASE_INSENSITIVE);

	Vector caches;
	boolean cacheEnabled;
	Hashtable cachesByName = new Hashtable();

	/**
	 * Called from a cache when an entry was deleted; passes the entry
	 * on to the next cache in the chain.
	 */
	public void
	wasDeleted(CacheEntry e, Cache c) {
		// The last cache has no successor, so an entry deleted there leaves the chain.
		int p = getPriority(c);
		
		if(p+1 < caches.size() ) {
			if(p < caches.size() - 1) 
				((Cache)caches.elementAt(p+1)).submit(e);
		}
	}
	
	private final CacheEntry createEntry(byte[] data, java.net.HttpURLConnection httpCon) {

		// Index 0 is the status line, so the arrays hold i-1 fields from index 1 on. A connection
		// must report at least that line, since an i of 0 would size the arrays at -1.
		int i = 0;
		while(httpCon.getHeaderField(i) != null) i++;
		String[] fieldKeys = new String[i-1];
		String[] fieldValues = new String[i-1];
		for(int j = 0; j<i-1; j++) {
			fieldKeys[j] = httpCon.getHeaderFieldKey(j+1);
			fieldValues[j] = httpCon.getHeaderField(j+1);
		}
		
		CacheEntry e = new CacheEntry();
		e.url = httpCon.getURL().toString();
		// The fragment is dropped so the key matches the lookup in getCachedContent, which strips
		// it the same way.
		if(e.url.indexOf('#') !=-1) {
			int q = e.url.indexOf('#');
			e.url = e.url.substring(0,q);
		}
		e.data = data;
		e.headerNames = fieldKeys;
		e.headerValues = fieldValues;
		e.hits = 0;
		e.fetched = System.currentTimeMillis();
		// Cache entry header last modified field
		// If not present, we set last modified to roughly one day before fetched
		String lastModified = e.getHeader("last-modified");
		// 86,000,000 ms is about 23.9 hours. With the age heuristic in computeExpired, such an
		// entry stays fresh that long after fetching.
		if(lastModified == null )
			e.lastModified = e.fetched-86000000;
		else {
			e.lastModified = -1;
			// Parse last modified
			Date date = Util.parseDate(lastModified);
			if(date != null) {
				e.lastModified = date.getTime();
			}
		}
		
		// Cache entry expires
		String expires = e.getHeader("Expires");
		// -1 means no usable Expires; computeExpired tests for exactly that value.
		if(expires == null )
			e.expires = -1;
		else {
			e.expires = -1;
			// Parse expires
			Date date = Util.parseDate(expires);
			if(date != null) {
				e.expires = date.getTime();
			}
		}

		// Cache entry max age, from Cache-Control: max-age=N (seconds)
		String maxAge = e.getHeader("Cache-Control");
		// A missing header is matched as an empty string, so find fails and maxAge is -1.
		Matcher m = MAX_AGE.matcher(maxAge == null ? "" : maxAge);
		if(!m.find() )
			e.maxAge = -1;
		else {
			// Seconds to milliseconds: max-age=3600 gives 3600000.
			e.maxAge = Long.parseLong(m.group(1)) * 1000;
		}
		
		return e;
	}

	// Cache entry expired  
	private boolean computeExpired(long expires, long fetched, long lastModified, long maxAge) {

		// Fetched at or after last modification
		if( fetched >= lastModified ) {
			// Expires wins over max-age, which wins over the Last-Modified heuristic.
			if( expires != -1) {
				if(expires > System.currentTimeMillis()) 
					return false; // Expires time in the future -> valid
				else
					return true;
			} else {
				if( maxAge != -1 ) {
					// Age is known, compare the age of the entry
					// with max age
					return System.currentTimeMillis() - fetched > maxAge;
				}
				// The algorithm used here to determine the life time
				// is to check the time elapsed since last modification
				// Check the age in proportion to life time of the entry
				long sinceFetched = System.currentTimeMillis() - fetched;
				// An entry stays fresh for as long as it had gone unmodified when fetched. Fetched
				// 2 hours after its last change, it expires 2 hours after fetching.
				long ageWhenFetched = fetched - lastModified;
				if( sinceFetched > ageWhenFetched)
					return true;
				else 
					return false;
			}
		} else
			return false; // Fetched is earlier than last modified -> Never Expires
	}

	// Public method to compute expiration in the cache
	public boolean isExpired(long expires, long fetched, long lastModified, long maxAge) {
		return computeExpired(expires, fetched, lastModified, maxAge );
	}

	// Test if the entry has expired according to values in the 
	// header fields
	public boolean isExpired(CacheEntry e) {
		// A missing entry counts as expired.
		if(e != null) {
			return computeExpired(e.expires, e.fetched, e.lastModified, e.maxAge);
		} else 
			return true;
	}

	public void status() {
		Enumeration e = cachesByName.elements();
		while (e.hasMoreElements()) {
			Cache c = (Cache)e.nextElement();
			System.out.println("Cache is "+c.getName()+
			" Max"+c.getMaxSize()+" Used "+c.getCurrentSize());
		}
    }

	// Whether a header of that name lists value among its directives
	private boolean hasHeader(CacheEntry e, String name, String value) {
		for(int i = 0; i < e.headerNames.length; i++) {
			// The value goes into the regex unescaped and must match a whole comma-separated
			// directive, ignoring case. "private" matches "Private, max-age=0" but not "privateX".
			if(e.headerNames[i].equalsIgnoreCase(name) && 
				e.headerValues[i].matches("(?i)(.*,)?\\s*" + value + "\\s*(,.*)?"))
					return true;
		}
		return false;
	}
	
    /**
	 * The main entry point of data into the cache
	 */
    public synchronized void
    submit(byte[] data, java.net.HttpURLConnection httpCon) {
		if(cacheEnabled) {
			CacheEntry e = createEntry(data, httpCon);
			boolean submit = true;
			int responseCode = 0;
			
			try {
				// If the response code cannot be read it stays 0, and the entry is not cached.
				responseCode = httpCon.getResponseCode();
			} catch(Exception e1) {
			}

			// Header test
			// Never cache post
			if (httpCon.getRequestMethod().equalsIgnoreCase("post")) {
				submit = false;
			}
			
			// Only an OK response is cached, since a hit is replayed as 200 OK:
			// never an authentication request, an error or a redirect
			if (responseCode != 200) {
				submit = false;
			}

			// getFile includes the query, so any URL with a query is never cached.
			if ((httpCon.getURL().getFile()).indexOf('?') != -1)
				submit = false;
			
			if(submit == true) {
				if(hasHeader(e,"Pragma", "no-cache")) submit = false;
			}

			if(submit == true) {
				if(hasHeader(e,"cache-control", "no-cache")) submit = false;
			}

			if(submit == true) {
				if(hasHeader(e,"cache-control", "no-store")) submit = false;
			}

			if(submit == true) {
				if(hasHeader(e,"cache-control", "private")) submit = false;
			}

			if(submit == true) {
				if(hasHeader(e,"cache-control", "must-revalidate")) submit = false;
			}

			if(submit == true) {
				int size = caches.size();
				boolean stored = false;
				int p = 1;
				// The entry goes to the first cache, in priority order, whose maximum strictly
				// exceeds its size; if none fits, the entry is dropped.
				int wouldTake = entrySize(e);
				while(p <= size && !stored) {
					Cache t = (Cache)caches.elementAt(p-1);
						if(t.getMaxSize() > wouldTake) {
							t.submit(e);
							stored = true;
						}
					p++;
				}
			}
		}
    }

    /**
     * Get a cached stream with properly loaded headers, if it is
     * available. A hit found in a lower cache is moved to the first cache.
     * @param u the URL to retrieve
     * @param httpCon the parser that receives the cached header lines
     * @return InputStream that reads from the cache, or
     *	 null if the cache does not have this document
     */
    
    public InputStream
    getCachedContent(URL u, HeaderParser httpCon) {
    	String urlString = u.toString();
    	boolean hit = false;
    	Cache c = null;
	int where = -1;
		CacheEntry e = null;
    	if(urlString.indexOf('#') != -1) {
    		urlString = 
    			urlString.substring(0,urlString.indexOf('#'));
    	}
		
	int size = caches.size();
	// Caches are searched in priority order and the first holding the URL wins; breaking out
	// leaves c at that cache.
	for(int h = 0; h < size; h++) {
	    c = (Cache)caches.elementAt(h);
	    if(c.has(urlString))
		{
		    e = c.get(urlString);
		    if(e != null) {
			where = h;
					hit = true;
					break;
			}
		}
	}
	
	// Move to L1 
	if(where > 0) {
		// where is -1 on a miss and 0 for a hit in the first cache, so only a hit in a lower cache
		// is moved.
		c.delete(urlString, false); // Remove it from the lower cache
		c = (Cache)caches.elementAt(0);
		c.submit(e); // Send it to L1
	}
	
	if(!hit)
	    return null;
	
	// Hit: serve the entry's data and replay its headers
		ByteArrayInputStream r = new ByteArrayInputStream(e.data);
		// Headers are replayed as "name:value" lines in their stored order.
		for(int j = 0; j < e.headerNames.length; j++)
			httpCon.parseHeaderLine(e.headerNames[j]+":" + e.headerValues[j]);

	return r;
    }

    /**
     * Caches can fill up with expired entries, so we must clear them.
     */
    public void
    clearAllExpired() {
    	// This walks the table, not the chain, so caches are cleared in no set order.
    	Enumeration e = cachesByName.elements();
    	while (e.hasMoreElements()) {
    	    Cache c = (Cache)e.nextElement();
    	    c.clearExpired();
    	}
    }

    /**
     * Clears the named cache of all expired entries, returning <code>true</code>
     * on success or <code>false</code> if there is no named cache.
     *
     * @see #clearAllExpired
     */
    public boolean
    clearExpired(String name) {
    	if ( !cachesByName.containsKey(name) ) return false;
    	Cache c = (Cache)cachesByName.get(name);
    	c.clearExpired();
    	return true;
    }

    /**
     * Removes all data from all caches.
     */
    public void
    clearAllCaches() {
    	Enumeration e = cachesByName.elements();
    	while (e.hasMoreElements()) {
    	    Cache c = (Cache)e.nextElement();
    	    c.clear();
    	}
    }

    /**
     * Clears the named cache, returning <code>true</code>
     * on success or <code>false</code> if there is no named cache.
     * @see #clearAllCaches
     */
    public boolean
    clearCache(String name) {
		if ( !cachesByName.containsKey(name) )
			return false;
		Cache c = (Cache)cachesByName.get(name);
		c.clear();
		return true;
    }

    /**
     * Returns whether caching is turned on.
     */
    public boolean isCacheOn() {
	    return cacheEnabled;
    }

    /**
     * Turns caching on or off.
     */
    public void useCache(boolean value) {
	    cacheEnabled = value;
    }

    /**
     * Returns the named cache for administration purposes.
     * @param name the cache's name
     */
    public Cache
    getCache(String name) {
	return (Cache)cachesByName.get(name);
    }
	
    /**
     * Returns the priority of a cache, <em>i.e.</em> its position in
     * the cache list.
     * @param c a cache
     * @return its position in list, from 0 .., or -1 if not found
     */
    public int
    getPriority(Cache c) {
	if ( c == null ) return -1;
	String name = c.getName();
	int size = caches.size();
	for ( int i = 0; i < size; i++ ) {
	    // Matches by name, so cache names must be unique; a duplicate resolves to the first in the
	    // chain.
	    if ( name.equals(((Cache)caches.elementAt(i)).getName()) ) {
		return i;
	    }
	}
	return -1;
    }

    /**
     * Removes a named cache.
     * @param name cache's name
     * @return cache that is removed
     */
    public Cache
    removeCache(String name) {
	// The name must be registered. Otherwise c is null, its priority -1, and removeElementAt
	// throws.
	Cache c = (Cache)cachesByName.get(name);
	cachesByName.remove(name);
	caches.removeElementAt(getPriority(c));
	return c;
    }

    /**
     * Adds a cache to the cache chain of this manager.
     * @param c a cache
     */
    public void
    addCache(Cache c) {
	c.setManager(this);
	cachesByName.put(c.getName(), c);
        // Appended at the end, so the first cache added is the first searched and the one that
        // hits move into.
        caches.addElement(c);
    }

    /**
     * Returns a specific cache in the chain. Returns null if
     * the index is not within the size of the cache chain
     * @param i the index of the cache, 0, 1, 2 ...
     * @return a cache
     */
    public Cache
    getCache(int i) {
        if(i >= 0 &&  i < caches.size() ) {
            return (Cache)caches.elementAt(i);
        } else {
            return null;
        }
    }

    public CacheManager() {
        caches = new Vector();
		// Caching stays off until useCache(true).
		cacheEnabled = false;
    }
}
