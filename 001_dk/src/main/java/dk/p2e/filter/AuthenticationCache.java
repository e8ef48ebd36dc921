package dk.p2e.filter;

import java.util.Hashtable;

public class AuthenticationCache {
	static Hashtable<String, AuthenticationCacheItem> credentials = new Hashtable<String, AuthenticationCacheItem>();
	
	public static void clearCache() {
		credentials = new Hashtable<String, AuthenticationCacheItem>();
	}
	
	static String getCacheKey(String username, String password) {
		return username + "." + password;
	}
	
	static AuthenticationCacheItem getAuthentication(String username, String password) {
		String key = getCacheKey(username, password);
		// an item older than the session check interval is checked again: the password may have changed
		AuthenticationCacheItem cached = credentials.get(key);
		if (cached != null && cached.isTooOld()) {
			credentials.put(key, new AuthenticationCacheItem(username, password));
		}
		if (credentials.containsKey(key)) {
			AuthenticationCacheItem item = credentials.get(key);
			if (item.isValid()) {
				return item;
			}
		}
		else {
			AuthenticationCacheItem item = new AuthenticationCacheItem(username, password);
			// items past the session check interval are dropped, so failed attempts don't pile up
			credentials.values().removeIf(AuthenticationCacheItem::isTooOld);
			credentials.put(key, item);
			
			if (item.isValid()) {
				return item;
			}
		}
		
		return null;
	}
}
