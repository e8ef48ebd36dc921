package dk.p2e.blanket.form.server;

import dk.p2e.blanket.form.Security;

import java.sql.Connection;

public class UserOnline {

	long UserID;
	long loginTime;
	long responseTime;
	boolean hasUnreadNotifications=false;
	Security securityObject;
	
	public UserOnline(long UserID, Security s) {
		this.UserID=UserID;
		this.loginTime=System.currentTimeMillis();
		this.responseTime=System.currentTimeMillis();
		this.securityObject=s;
	}
	
	public UserOnline(long UserID) {
		this.UserID=UserID;
		this.loginTime=System.currentTimeMillis();
		this.responseTime=System.currentTimeMillis();
	}
	
	public void updateFlagList() {
		if (securityObject!=null) {
			securityObject.reloadFlags();
		}
	}
	
	public void updateCompletely() {
		if (securityObject!=null) {
			securityObject.parseUser(Long.valueOf(UserID).intValue());
		}
	}
	
	public void updatePermissions(Connection conn) {
		if (securityObject!=null) {
			securityObject.updatePermissions(conn);
		}
	}
	
	public void isAlive() {
		this.responseTime=System.currentTimeMillis();
	}

	public boolean hasMessages() {
		return hasUnreadNotifications;
	}
	
	public int getSessionResponseAgeMinutes() {
		return (int)(System.currentTimeMillis() - this.responseTime) / (60*1000);
	}
	
	public void setNotificationUnread() {
		hasUnreadNotifications=true;
	}
	
	public void setNotificationClear() {
		hasUnreadNotifications=false;
	}
}
