/*
 * Keeps static, in-memory state for logged-in WebDAV users, shared by every request. registerUser
 * links a user ID to its WebDAV token and the token to its Security. getSecurity and
 * checkAllowedField then resolve later requests by that token and throw when it is unknown.
 * checkLogin caches the Security for a credential pair, so repeated logins skip
 * Security.loginUser. deregisterUser and purgeAllUsers drop these entries.
 */
package dk.lanlarex.webdav;

import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.util.AeSimpleMD5;

import java.util.Hashtable;

import org.apache.commons.logging.impl.WeakHashtable;

/**
 * Holds the security handle for authorized Webdav agents
 */
public class SessionManager {
	// UserID pr session. Fast lookup if specific user is online

	private static Hashtable<String, Security> sessionSecurityMap = new Hashtable<String, Security>();
	/**
	 * Holds one token per user ID, so a second registerUser for the same ID replaces the token
	 * here.
	 */
	private static Hashtable<Integer, String> userSessionMap = new Hashtable<Integer, String>();

	public static void registerUser(Security user) {
		userSessionMap.put(user.getUserID(), user.getWebdavToken());
		sessionSecurityMap.put(user.getWebdavToken(), user);
	}

	/**
	 * An unknown ID is a no-op, and any exception during removal is swallowed.
	 */
	public static void deregisterUser(int UserID) {
		String session = userSessionMap.get(UserID);
		try {
			userSessionMap.remove(UserID);
			if (session != null) {
				sessionSecurityMap.remove(session);
			}
			clearCredentialCache(UserID);
		} catch (Exception e) {
		}
	}

	protected static void purgeAllUsers() {
		userSessionMap.clear();
		sessionSecurityMap.clear();
		credentialSecurityMap.clear();
		userCredentialKeyMap.clear();
	}

	/**
	 * WeakHashtable holds its keys weakly, so a cached login can vanish; the next checkLogin then
	 * simply calls Security.loginUser again.
	 */
	private static WeakHashtable credentialSecurityMap = new WeakHashtable();
	private static WeakHashtable userCredentialKeyMap = new WeakHashtable();

	/**
	 * Check username and password.
	 */
	public static Security checkLogin(String username, String password, String ipAdress) throws Exception {
		String key = AeSimpleMD5.SafeMD5(username + "@" + password);
		if (credentialSecurityMap.containsKey(key)) {
			Security userSecurity = (Security) credentialSecurityMap.get(key);
			// The entry can be cleared between containsKey and get, hence the null check.
			if (userSecurity != null) {
				return userSecurity;
			}
		}
		int UserID = Security.loginUser(username, password, ipAdress, true);
		// Only a positive ID counts as success; anything else ends in an Exception with no
		// message.
		if (UserID > 0) {
			Security userSecurity = SecurityFactory.getUser(UserID);
			credentialSecurityMap.put(key, userSecurity);
			userCredentialKeyMap.put(UserID, key);
			return userSecurity;
		} else {
			throw new Exception();
		}
	}

	private static void clearCredentialCache(int UserID) {
		if (userCredentialKeyMap.containsKey(UserID)) {
			credentialSecurityMap.remove(userCredentialKeyMap.get(UserID));
		}
	}

	public static boolean isUserOnline(int UserID) {
		return userSessionMap.containsKey(UserID);
	}

	public static Security getSecurity(String token) throws Exception {
		if (sessionSecurityMap.containsKey(token)) {
			return sessionSecurityMap.get(token);
		} else {
			throw new Exception("Unauthorized access");
		}
	}

	public static boolean checkAllowedField(String webdavToken, int SagID, long DataID, int FieldID) throws Exception {
		if (sessionSecurityMap.containsKey(webdavToken)) {
			Security s = sessionSecurityMap.get(webdavToken);
			// DataID is cast to int for this call, so a value above Integer.MAX_VALUE wraps.
			return s.checkAllowedField(SagID, (int) DataID, FieldID);
		} else {
			throw new Exception("Unauthorized access");
		}

	}
}
