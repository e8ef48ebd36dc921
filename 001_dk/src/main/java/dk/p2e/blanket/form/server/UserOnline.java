/*
 * Tracks one logged-in user for the online list: login and last-response times in milliseconds, an
 * unread-notification flag, and the Security object of each of the user's sessions. A flag reload,
 * full re-parse or permission update therefore reaches every session of the user at once.
 */
package dk.p2e.blanket.form.server;

import dk.p2e.blanket.form.Security;

import java.sql.Connection;
import java.util.Vector;

public class UserOnline {

	long UserID;
	long loginTime;
	long responseTime;
	boolean hasUnreadNotifications=false;
	/** the security of each of the user's sessions (browsers, a test session) */
	Vector<Security> securityObjects = new Vector<Security>();
	
	public UserOnline(long UserID, Security s) {
		this.UserID=UserID;
		this.loginTime=System.currentTimeMillis();
		this.responseTime=System.currentTimeMillis();
		addSession(s);
	}
	
	public void addSession(Security s) {
		// Duplicates are detected by equals, so registering the same session twice leaves one
		// entry.
		if (!securityObjects.contains(s)) {
			securityObjects.add(s);
		}
	}
	
	/**
	 * Starts with no sessions, so the update methods have nothing to reach until addSession is
	 * called.
	 */
	public UserOnline(long UserID) {
		this.UserID=UserID;
		this.loginTime=System.currentTimeMillis();
		this.responseTime=System.currentTimeMillis();
	}
	
	public void updateFlagList() {
		for (Security securityObject : securityObjects) {
			securityObject.reloadFlags();
		}
	}
	
	public void updateCompletely() {
		for (Security securityObject : securityObjects) {
			// The long ID is narrowed to int for parseUser.
			securityObject.parseUser(Long.valueOf(UserID).intValue());
		}
	}
	
	public void updatePermissions(Connection conn) {
		for (Security securityObject : securityObjects) {
			securityObject.updatePermissions(conn);
		}
	}
	
	public void updateResponseTime() {
		this.responseTime=System.currentTimeMillis();
	}

	public boolean hasMessages() {
		return hasUnreadNotifications;
	}
	
	public int getSessionResponseAgeMinutes() {
		// Elapsed milliseconds divided by 60000 and truncated, e.g. 150000 ms gives 2.
		return (int)(System.currentTimeMillis() - this.responseTime) / (60*1000);
	}
	
	public void setNotificationUnread() {
		hasUnreadNotifications=true;
	}
	
	public void setNotificationClear() {
		hasUnreadNotifications=false;
	}
}
