/*
 * Holds the outcome of one login check for a username and password pair: the constructor asks
 * Security.loginUser and, for a positive user id, loads that user's Security, while isTooOld lets
 * the cache redo the check once the item's age exceeds Policy.sessionCheckInterval minutes.
 */
package dk.p2e.filter;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SecurityFactory;

public class AuthenticationCacheItem {
	private String cacheKey = "";
	private boolean loggedIn = false;
	private int UserID = 0;
	private Security security;
	private long created = System.currentTimeMillis();

	public AuthenticationCacheItem(String username, String password) {
		cacheKey = AuthenticationCache.getCacheKey(username, password);

		try {
			//check login
			UserID = Security.loginUser(username, password, "", true);
			if (UserID > 0) {
				security = SecurityFactory.getUser(UserID);
				if (security != null) {
					loggedIn = true;
				}
			}
		} catch (Exception e) {
			// A failed lookup throws instead of yielding an invalid item, so nothing is cached for
			// it.
			throw new IllegalStateException("Login lookup failed", e);
		}
	}

	public boolean isValid() {
		return loggedIn;
	}

	boolean isTooOld() {
		// Integer division floors the age, so with an interval of 1 an item becomes too old only
		// at 120000 ms.
		return (System.currentTimeMillis() - created) / 60000 > Policy.sessionCheckInterval;
	}

	public String getUpHash() {
		return cacheKey;
	}

	public int getUserID() {
		return UserID;
	}

	public Security getSecurity() {
		return security;
	}
}
