package dk.p2e.blanket.form.server.function;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Properties;

/* 
 * Collecting and listing information about environment system
 *  The information gathered by theses method help administrators
 *   and tech personal, when servicing / debugging the system
 *   
 */

public class InfoEnvironment {

	/*
	 * Prints details of the database server variables
	 * This may help diagnosis and debug problems
	 */
	public static StringBuilder listDatabaseVariables() {
		StringBuilder details = new StringBuilder();
		Connection conn=null;
		ResultSet rs=null;
		
		try {
			conn = DbConnection.getConnectionLive();
			// The query text comes from DbConnection; name is expected in column 1 and value in
			// column 2.
			rs = conn.createStatement().executeQuery(DbConnection.DB_SERVER_VARIABLES());
			details.append("<table class='tsTableService'>");
			while (rs.next()) {
				details.append("<tr><td>");
				details.append(rs.getString(1));
				details.append("</td><td>");
				details.append(rs.getString(2));
				details.append("</td><tr>");
			}
			details.append("</table>");
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the partly built table is dropped and only this text is returned.
			return new StringBuilder("Error: Can not retrieve values");
		} finally {
			DbClose.close(conn, rs);
		}
		return details;
	}
	
	/*
	 * Lists the Java system properties
	 */
	public static StringBuilder getSystemInformation() {
		StringBuilder details = new StringBuilder();
		
		try {
			// System properties
			Properties pr = System.getProperties();			
			String k,v;
			for (Enumeration keys=pr.keys(); keys.hasMoreElements(); ) {
				// A non-String key makes this cast throw; the catch is outside the loop, so the
				// list ends at that key.
				k = (String)keys.nextElement();
				v = System.getProperty(k);
				details.append("<li>").append(k).append(": ").append(v).append("</li>");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return details;
	}
}
