/*
 * Holds one cookie and builds it from a Set-Cookie header value for the URL that sent it; the
 * domain defaults to the URL's host and the path to the directory part of the URL's path. inDomain
 * is also used when choosing cookies for a request.
 */
package ice.net;

import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

public
class Cookie implements Serializable {
	String value = null;
	String name = null;
	String path;
	String domain;
	boolean secure = false;
	Date expires = null;
	
	protected static Cookie
	parse(URL url, String s) {
		Cookie cookie = new Cookie(url);
		StringTokenizer tokenizer = new StringTokenizer(s, ";", false);
		
		while(tokenizer.hasMoreTokens()) {
			String tk = tokenizer.nextToken();
			String field, value = "";
			// Find delimiter
			int d = tk.indexOf('=');
			// A token with no '=' or starting with '=' becomes a bare field with an empty value,
			// so "Secure" still matches below.
			if( d > 0 ) {
				field = tk.substring(0, d);
				value = tk.substring(d+1);
			} else {
				field = tk;
			}
			
			field = field.trim();
			value = value.trim();
			
			// Check field
			if(field.equalsIgnoreCase("domain")) {
				// Only the origin host or a domain it lies in
				if(!inDomain(url.getHost(), value))
					return null;
				cookie.domain = value;
			} else if(field.equalsIgnoreCase("path")) {
				cookie.path = value;
			} else if(field.equalsIgnoreCase("expires")) {
				cookie.expires = Util.parseDate(value);
			} else if(field.equalsIgnoreCase("secure")) {
				cookie.secure = true;
			} else if(cookie.name == null) {
				cookie.name = field;
				cookie.value = value;
			}
		}
		if( cookie.name == null || cookie.value == null) 
			cookie = null;
		return cookie;
	}
	
	// Whether host is the domain or a host in it
	static boolean
	inDomain(String host, String domain) {
		if(!domain.startsWith(".")) domain = "." + domain;
		return ("." + host).toLowerCase().endsWith(domain.toLowerCase());
	}
	
	public String
	toString() {
		
		return "Cookie: "+name+"="+value+"; domain="+domain+"; path="+path;
	}
	
	Cookie(URL url) {
		domain = url.getHost();
		path = url.getPath();
		// Example: /a/b.html gives path /a/.
		if(path.endsWith("/") == false) {
			int slash = path.lastIndexOf('/');
			if(slash >= 0 )
				path = path.substring(0, slash+1);
		}
	}

	Cookie() {
	}
}
