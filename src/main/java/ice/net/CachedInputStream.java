/*
 * Sits between a connection and its reader: bytes pushed in through pushData are served by the
 * read methods, and a copy of every byte handed out is collected in a growing array. When a read
 * finds the source has no more data, storeInCache hands the collected body and the connection to
 * the cache manager once. The stream holds one pushed buffer at a time, so pushData refuses new
 * data while a buffer is still held. Every public method is synchronized on the stream.
 */
package ice.net;

import java.io.IOException;
import java.io.InputStream;

public class
CachedInputStream extends InputStream {

/**
 * Copy of the bytes read so far; cacheIndex and cacheLength advance together and count the bytes
 * in it.
 */
protected byte[] cache;
private int
cacheLength;
private int
cacheIndex;
private CacheManager
manager;
/**
 * Bytes of buffer not yet read, starting at position.
 */
private int
remaining;
private ManagedConnection
source;
private int
count = 0;
private int
position;
private byte[]
buffer;
private java.net.HttpURLConnection
connection;
private byte[]
singleByte = new byte[1];
private boolean
submitted = false;

/**
 * Read into a byte array
 */
public synchronized int
read(byte[] bytes, int off, int len)
	throws IOException
{
	int total = 0;
	
	// Fast path: the current buffer alone satisfies the request.
	if(remaining >= len) {
		System.arraycopy( buffer, position, bytes, off, len );
		appendBytes(buffer, position, len);
		position = position+len;
		remaining = remaining-len;
		return len;
	}
	
	// Drain what the buffer holds, then ask the source for more; the loop re-tests remaining,
	// which a pushData call raises.
	while(remaining < len) {
		if(buffer != null) 
		{	
			System.arraycopy( buffer, position, bytes, off, remaining);
			appendBytes(buffer, position, remaining);
			off = off+remaining;
			total = total+remaining;
			len = len-remaining;
			position = 0;
			remaining = 0;
			buffer = null;
		}
		if(source.moreData() == false) {
			storeInCache();
			// End of data: -1 only when nothing was copied in this call, otherwise the partial
			// count.
			if(total == 0 ) {
				return -1;
			}
			else {
				return total;
			}
		}
	} 
	
	System.arraycopy( buffer, position, bytes, off, len );
	appendBytes(buffer, position, len);
	total = total+len;
	remaining = remaining-len;
	position = position+len;
	return total;
}

/**
 * Push data to the input stream 
 * @return true if successful, false if the buffer still holds data
 */
public synchronized boolean
pushData(byte[] b, int offset, int length)
{
	if(buffer != null) return false;
	buffer = new byte[length];
	position = 0;
	remaining = length;
	// Copies the bytes, so the caller may reuse b at once.
	System.arraycopy(b, offset, buffer, 0, length);
	return true;
}

/**
 * Read a single byte.
 */
public synchronized int
read()
	throws IOException
{
	int result = 0;
	
	if(remaining > 0) {
		result = position;
		position++;
		remaining--;
		appendByte(buffer[result]);
		return buffer[result] & 0xff;
	} else {
		position = 0;
		remaining = 0;
		buffer = null;
		// With the buffer cleared, this path reads buffer from index 0 after moreData returns
		// true, so it needs the source to have pushed data by then.
		if(source.moreData() == true) {
			position++;
			remaining--;
			appendByte(buffer[position-1]);
			return buffer[position-1] & 0xff;
		} else {
			storeInCache();
			return -1;
		}
	}
}

/**
 * Closes the stream. The cache takes only a body read to its end.
 */
public synchronized void
close()
	throws IOException
{
	buffer = null;
	source.close();

	if (connection instanceof PooledConnection) 
		((PooledConnection) connection).remove();

	connection = null;
	// Clearing the manager makes any later storeInCache skip submission.
	manager = null;
}

/**
 * Tell how much we have left in the buffer
 */
public synchronized int
available()
	throws IOException
{
	// Counts only bytes already pushed, not what the source may still deliver.
	if(buffer != null) {
		return remaining;
	} else
		return 0;
}

/**
 * This method appends a byte to the cache
 */
protected synchronized void
appendByte(byte b) {
	try {
		if(cache == null ) {
			// Starts at 4000 bytes and doubles each time it is full.
			cache = new byte[4000];
			cacheIndex = 0;
			cacheLength = 0;
		}

		if((cache.length - cacheIndex) > 0) {
			cache[cacheIndex] = b;
			cacheIndex++;
			cacheLength++;
		} else {
			byte[] old = cache;
			cache = new byte[cache.length * 2];
			System.arraycopy(old, 0, cache, 0, cacheIndex); // Preserve content
			old = null;
			cache[cacheIndex] = b;
			cacheIndex++;
			cacheLength++;
		}


	} catch (OutOfMemoryError oe) {
		// Drops the partial copy so storeInCache finds no cache to submit, then rethrows.
		cache = null;
		throw new OutOfMemoryError();
	}
}

/**
 * Append bytes to the cache
 */
protected synchronized void
appendBytes(byte[] b, int offset, int len) {
	try {
		if(cache == null) {
			cache = new byte[4000];
			cacheIndex = 0;
			cacheLength = 0;
		}

		// Grows when fewer than len+1 slots are free; with 4000 bytes and 3900 used, len 500
		// doubles to 8000, while len 10000 exceeds 4000+100 and gives 14000, so the new array
		// always fits.
		if( (cache.length - (cacheIndex + 1)) < len) {
			byte[] grown = null;
			int space = cache.length - cacheIndex;
			if(len > cache.length + space ) 
				grown = new byte[cache.length + len];
			else
				grown = new byte[cache.length * 2];
			System.arraycopy(cache, 0, grown, 0, cacheIndex); // Preserve content
			cache = grown;
			grown = null;
		}
		System.arraycopy( b, offset, cache, cacheIndex, len );
		cacheIndex += len;
		cacheLength += len;
	} catch (OutOfMemoryError oe) {
		cache = null;
		throw new OutOfMemoryError();		
	}
	
}

/**
 * Store in cache
 */
protected synchronized void
storeInCache() 
{
	// Submits at most once, and only while a manager is set and some bytes were collected.
	if ((submitted == false) && (manager != null)) {
		byte[]  out = new byte[cacheLength];
		if(cache != null) {
			System.arraycopy(cache, 0, out, 0, cacheLength);
			manager.submit(out, connection);
			submitted = true;
		}
	}
}

public CachedInputStream(java.net.HttpURLConnection c, CacheManager m,
		ManagedConnection s, byte[] data, int offset, int len) {
	// A null data array is treated as len zero bytes.
	if(data == null) data = new byte[len];

	manager = m;
	source = s;
	connection = c;
	buffer = new byte[len];
	// Copies the initial bytes so the caller's array is not kept.
	System.arraycopy(data, offset, buffer, 0, len);
	position = 0;
	remaining = len;
}

}
