/*
 * Keeps a process-wide table of online users keyed by user ID, fed by logins (addUser) and
 * requests (refreshUser). Other code uses it to push flag, permission or full updates and
 * notification flags to those users. Timed-out users are dropped lazily: counting users first
 * checks whether more than Policy.sessionCheckInterval minutes have passed since the last sweep,
 * and the sweep logs out anyone idle longer than Policy.sessionLifetimeMaximum. The sweep and the
 * permission update share one lazily opened static connection.
 */
package dk.p2e.blanket.form.server;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.handler.UserHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.lang.StringEscapeUtils;

public class UserOnlineList {

	
	/**
	 * Keys are Long values, because the long IDs are autoboxed on put and get; values are
	 * UserOnline.
	 */
	static Hashtable usersOnline = new Hashtable();
	
	static long lastCleanup = System.currentTimeMillis();
	
	public static void addUser(long UserID, Security s) {
		UserOnline u = (UserOnline)usersOnline.get(UserID);
		if (u==null) {
			usersOnline.put(UserID, new UserOnline(UserID, s));
		} else {
			// another session of the same user: updated along with the others
			u.addSession(s);
		}
	}

	public static boolean refreshUser(long UserID) {
		UserOnline u = (UserOnline)usersOnline.get(UserID);
		if (u==null) {
			// A user seen on a request but not through addUser still gets an entry, with no
			// sessions, and so counts as online.
			u = new UserOnline(UserID);
			usersOnline.put(UserID, u);
		}
		u.updateResponseTime(); // Update response time
		return u.hasMessages();
	}
	
	public static void refreshUserFlag(long UserID) {
		UserOnline u = (UserOnline)usersOnline.get(UserID);
		if (u!=null) {
			u.updateFlagList();
		}
	}
	
	public static void updateUser(long UserID) {
		UserOnline u = (UserOnline)usersOnline.get(UserID);
		if (u!=null) {
			u.updateCompletely();
			Systemout.println("User ID="+UserID + " was completely updated");
		} else {
			Systemout.println("User ID="+UserID + " IS NOT online");
		}
	}
	
	public static synchronized void updateAllUsers() {
		Enumeration en = usersOnline.elements();
		while (en.hasMoreElements()) {
			UserOnline user = (UserOnline)en.nextElement();
			// getConnection returns the same open connection on every pass, and it is closed once
			// after the loop.
			user.updatePermissions(getConnection());
		}
		closeConnection();
	}
	
	public static void logoutUser(long UserID, Connection conn) {
		// The user is removed from the table first; the logout is then recorded through the given
		// connection.
		usersOnline.remove(UserID);
		UserHandler.updateLogout((int)UserID,conn);
	}
	
	public static void logoutUser(long UserID) {
		Connection conn = DbConnection.getConnectionLive();
		logoutUser(UserID, conn);
		DbClose.close(conn);
	}
	
	public static void setNotificationForUser(long UserID) {
		UserOnline u = (UserOnline)usersOnline.get(UserID);
		if (u!=null) {
			u.setNotificationUnread();
		}
	}
	
	public static boolean getNotificationForUser(long UserID) {
		UserOnline u = (UserOnline)usersOnline.get(UserID);
		if (u!=null) {
			return u.hasMessages();
		}
		return false;
	}
	
	public static void clearNotificationForUser(long UserID) {
		UserOnline u = (UserOnline)usersOnline.get(UserID);
		if (u!=null) {
			u.setNotificationClear();
		}
	}

	public static int countUsersOnline() {
		cleanupUsersIfNeeded();
		return usersOnline.size();
	}
	
	
	public static void cleanupUsersIfNeeded() {
		// E.g. with an interval of 10, a sweep runs once 11 whole minutes have passed; at exactly
		// 10 it does not.
		if (minutesSinceLastCleanup()>Policy.sessionCheckInterval) {
			cleanupTimedOutUsers();
		}
		
	}
	private static synchronized void cleanupTimedOutUsers() {
		if (usersOnline!=null) {
			Enumeration e = usersOnline.elements();
			while(e.hasMoreElements()) {
				UserOnline u = (UserOnline)e.nextElement();
				if (u.getSessionResponseAgeMinutes()>Policy.sessionLifetimeMaximum) {
					logoutUser(u.UserID, getConnection());
				}
			}
			closeConnection();
		}
		// Reset after each sweep, so the next one waits a full interval.
		lastCleanup = System.currentTimeMillis();
	}
	
	private static int minutesSinceLastCleanup() {
		// Milliseconds become whole seconds, then whole minutes, e.g. 125000 ms gives 125 s and 2
		// minutes.
		int sec = (int)((System.currentTimeMillis() - lastCleanup) / 1000);
		return sec / 60;
	}
	
	
/********************************************************
 *
 * Print lists of online Users
 * 
 *
 ************************************************************/
	
	static Connection conn = null;
	private static Connection getConnection() {
		// The connection is opened on first use and kept in the static field until closeConnection
		// closes it and sets it back to null, so the next caller opens a fresh one.
		if (conn==null) conn = DbConnection.getConnectionLive();
		return conn;
	}
	private static void closeConnection() {
		if (conn!=null) DbClose.close(conn);
		conn=null;
	}
	
	public static String getHtmlListUID() {
		StringBuilder details = new StringBuilder();
		Enumeration ul = usersOnline.elements();
		while (ul.hasMoreElements()) {
			UserOnline u = (UserOnline) ul.nextElement();
			details.append("<li>UID " + u.UserID + ": " + u.loginTime + "</li>");
		}
		return details.toString();
	}
	
	public static String getHtmlListName() {
		// The list starts with 0 so the IN clause is never empty: no users gives "(0);", while
		// users 5 and 7 give "(0,5,7);".
		StringBuilder sqlUidList = new StringBuilder("(0");
		Enumeration ul = usersOnline.elements();
		while (ul.hasMoreElements()) {
			UserOnline u = (UserOnline) ul.nextElement();
			sqlUidList.append(",").append(u.UserID);
		}
		sqlUidList.append(");");
		 
		ResultSet rs = null;
		Connection conn = null;
		StringBuilder list = new StringBuilder("");
		try {
			conn = DbConnection.getConnectionLive();
			rs = conn.createStatement().executeQuery(sqlSelect+sqlUidList.toString());
			list.append("<table class='tsTableService'>\n");
			
			list.append("<tr><th>User fullname</th><th>Login time</th></tr>");
			
			while (rs.next()) {
				// The name is HTML-escaped; from LastLogin only the part after the first space is
				// shown.
				String item = "<tr><td>"+StringEscapeUtils.escapeHtml(rs.getString(1))+"</td><td>"+ rs.getString(2).split(" ")[1] +"</td></tr>\n";
				list.append(item);
			}
			list.append("</table>\n");
			return list.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// On any error the plain list of user IDs and login milliseconds is returned instead.
			return getHtmlListUID();
		} finally {
			DbClose.close(rs);
			DbClose.close(conn);
			
		}
	}
	
	public static String sqlSelect = "SELECT Name, LastLogin FROM user " +
			"WHERE UserID IN ";
}
