/*
 * Stores cookies received in Set-Cookie headers and attaches the matching ones as a Cookie request
 * header. storeCookies parses each header through Cookie.parse and addCookie, which asks the
 * registered vetoable listeners before every addition, replacement or removal; a veto leaves the
 * list unchanged. applyCookies filters by expiry, domain, path and the secure flag. The reading,
 * writing, applying and storing methods do nothing while disabled.
 */
package ice.net;

import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public
class CookieManager extends VetoableChangeSupport {
	
	/**
	 * Kept equal to the number of stored cookies by every method that changes the list.
	 */
	private int
	cookieCount;
	
	private int
	maxNumberOfCookies;
	
	private int
	maxCookieSize;
	
	private Vector
	cookies;
	
	boolean enabled = true;
	
		public void
	addVetoableChangeListener(VetoableChangeListener v) {
		super.addVetoableChangeListener(v);
	}
	
	public synchronized void
readCookies(ObjectInput in) {
	if(!enabled)
	    return;
		try {
			// Each read cookie goes through addCookie, so replacement and vetoes apply; any
			// exception ends reading silently, keeping cookies added so far.
			Vector c = (Vector)in.readObject();
			for(int i = 0; i < c.size(); i++)
				addCookie((Cookie)c.elementAt(i));
		} catch (Exception e) {
		}
	}
	
	public synchronized void
writeCookies(ObjectOutput out) {
	if(!enabled)
	    return;
		try {
			Vector c = new Vector();
			for(int i = 0; i < cookies.size(); i++)  {
				Cookie cook = (Cookie)cookies.elementAt(i);
				// Only cookies without an expiry or still unexpired are written.
				if(cook.expires == null)
					c.addElement(cook);
				if(cook.expires != null && cook.expires.after(new Date()) )
					c.addElement(cook);
			}
			out.writeObject(c);
		} catch (Exception e) {
		}
		
	}
	
	protected synchronized void
applyCookies(URL url, URLConnection con) {
	if(!enabled)
	    return;

	String host = url.getHost();
	if(host == null) return;

	String prot = url.getProtocol();
	if(prot.equals("http") == false && prot.equals("https") == false) {
		return;
	}
	
	// Find the cookies to use
	String path = url.getPath().length() == 0 ? "/" : url.getPath();
	Vector use = new Vector();
	int size = cookies.size();
	for(int i = 0; i < size; i++) {
		Cookie cookie = (Cookie)cookies.elementAt(i);
		// Has not expired
		if(cookie.expires == null || cookie.expires.before(new Date()) == false) {
			// Belongs to host (the domain or a host in it) and path; a secure one goes by https only
			if(Cookie.inDomain(host, cookie.domain) &&
				path.startsWith(cookie.path) && (!cookie.secure || prot.equals("https")))
				use.addElement(cookie);
		}
	}

	// Nothing to send: the connection is left as it was.
	if(use.size() < 1 ) return;
	
	// Add all cookies
	String cookieString = "";
	int c_size = use.size();
	// Joined as name=value pairs, for example a=1; b=2.
	for(int j = 0; j < c_size; j++) {
		Cookie cookie = (Cookie)use.elementAt(j);
		if( j != 0 )
			cookieString = cookieString + "; ";
		cookieString += cookie.name+"="+cookie.value;
	}
	// con must be this package's HttpURLConnection, or the cast fails.
	if(((HttpURLConnection)con).isConnected()) {
		((HttpURLConnection)con).disconnect();
	}
	con.setRequestProperty("Cookie", cookieString);
}

	private boolean
	fireCookieChange(Cookie oldCookie, Cookie newCookie) {
		try {
			// A listener's PropertyVetoException turns into false.
			fireVetoableChange("Cookie", oldCookie, newCookie);
			return true;
		} catch (PropertyVetoException e) {
			return false;
		}
	}
	
/**
 * Add a new cookie to the cookie vector
 */
	synchronized void
	addCookie(Cookie cookie) {
		// An expired cookie only takes the stored one away
		boolean expired = cookie.expires != null && cookie.expires.before(new Date());
		
		// Replace the cookie if it is the same
		int size = cookies.size();
		for(int i = 0; i < size; i++) {
			Cookie old = (Cookie)cookies.elementAt(i);
			// Cookies match on domain, path and name, compared case-sensitively; only the first
			// match is handled, then the method returns.
			if(	cookie.domain.equals(old.domain) &&
				cookie.path.equals(old.path) &&
				cookie.name.equals(old.name) ) {
				if(fireCookieChange(old, cookie)) {
					// An expired cookie that passes the listeners deletes the match; a veto keeps
					// the old cookie.
					if(expired) {
						cookies.removeElementAt(i);
						cookieCount--;
					} else
						cookies.setElementAt(cookie, i);
				}
				return;
			}
		}
		
		// Add the cookie unless a listener vetoes it
		if( !expired && fireCookieChange(null, cookie) ) {
			cookieCount++;
			cookies.addElement(cookie);
		}
	}

/**
 * Remove all cookies
 */
	public synchronized void
removeAllCookies() {
		cookies.removeAllElements();
		cookieCount = 0;
	}
	
	protected synchronized boolean
storeCookies(URL url, URLConnection con) {
	if(!enabled)
	    return false;

	boolean added = false;
		int i = 1;
		String key = "";
		// Walks header fields from index 1 until a null key.
		while(key != null) {
			key = con.getHeaderFieldKey(i);
			String value = con.getHeaderField(i);
			if( key != null && value != null && "set-cookie".equalsIgnoreCase(key)) {
				// Is cookie larger than max size? Then bail out .. no overflow
				if(value.length() > maxCookieSize) {
					return false;
				} else {
					// At the limit the first stored cookie is dropped before parsing, so this
					// happens even when the new line is then rejected or replaces an existing
					// cookie.
					if(cookieCount >=maxNumberOfCookies ) {
						cookies.removeElementAt(0);
						cookieCount--;
					}
				}
				
				// Parse this cookie line
				Cookie cookie = Cookie.parse(url, value);
				if(cookie != null) {
					addCookie(cookie);
					added = true;
				}
			}
			i++;
		}
		return added;
	}
	
	public synchronized Cookie[]
	getAllCookies() {
		int size = cookies.size();
		// Returns null, not an empty array, when no cookies are stored.
		if(size == 0) return null;
		Cookie[] out = new Cookie[size];
		for(int i = 0; i< size; i++)
			out[i] = (Cookie)cookies.elementAt(i);
		return out;
	}
	
/**
 * Enumerates the live list without taking the lock.
 */
public Enumeration
	elements() { return cookies.elements(); }
	
	public boolean
	isEnabled() {
		return enabled;
	}
	
	public void
	setEnabled(boolean value) {
		enabled = value;
	}

	public int
	getMaxNumberOfCookies() {
		return maxNumberOfCookies;
	}
	
	public void
	setMaxNumberOfCookies(int value) {
		maxNumberOfCookies = value;
	}
	
	public int
	getMaxCookieSize() {
		return maxCookieSize;
	}
	
	public void
	setMaxCookieSize(int value) {
		maxCookieSize = value;
	}
	
	public
	CookieManager() {
		// Listeners receive events whose source is this string.
		super("Dummy");
		
		cookies = new Vector();
		// Defaults: cookies of at most 1024 characters, at most 64 stored.
		maxCookieSize = 1024;
		maxNumberOfCookies = 64;
		cookieCount = 0;
	}
}
