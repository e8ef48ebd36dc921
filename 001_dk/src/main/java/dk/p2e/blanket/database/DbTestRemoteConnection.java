/*
 * Tests a remote database registered in the remotedatabase table and returns a text result. Its
 * connection settings are read over the live connection and used to build a DatabaseReaderSession.
 * If testReady is true the result is "SUCCESS"; otherwise it is "FAILED: " plus the caught
 * exception formatted for HTML. When nothing was caught, EventHandler's last exception is used,
 * and failing that "Unknown reason".
 */
package dk.p2e.blanket.database;

import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.blanket.services.reader.DatabaseReaderSession;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;

/**
 * Utility for testing connections and return a formated message of the result.
 *
 */
public class DbTestRemoteConnection {

	/**
	 * Line break that joins message and stack-trace lines for HTML display.
	 */
	public static String newline = "<br/>";

	/***
	 *
	 * @param RemoteDatabaseID       Database to test access against.
	 * @return          SUCCESS or FAILED with a related formatted message
	 */
	public static String getTestResults(String RemoteDatabaseID) {
		// Parses the ID from text and delegates to the int overload.
		return getTestResults(Parser.getInteger(RemoteDatabaseID));
	}
	public static String getTestResults(int RemoteDatabaseID) {
		DatabaseReaderSession test = null;
		Connection meta = DbConnection.getConnectionLive();
		
		String sql = "SELECT * FROM remotedatabase WHERE RemoteDatabaseID=" + RemoteDatabaseID;
		ResultSet rs = null;
		Exception eShow = null;

		try {
			rs = meta.createStatement().executeQuery(sql);
			if (rs.next()) {
				test =  new DatabaseReaderSession(0, 
					rs.getInt("RemoteDatabaseDriverID"), rs.getString("DbHostname"),
					rs.getString("DbDatabase"), rs.getString("DbUsername"),
					rs.getString("DbPassword"), null, null, null, null);
			}
			
			if (test.testReady()) {
				return "SUCCESS";
			}

		} catch (Exception e) {
			eShow = e;
		} finally {
			// Closes the connection and result set, also when "SUCCESS" is returned.
			DbClose.close(meta, rs);
		}

		// Used when the test fails without throwing. This static field can hold an exception
		// logged elsewhere.
		if (eShow == null) eShow = EventHandler.lastException;

		String message = (eShow == null) ? "Unknown reason" : getErrorFormatted(eShow);
		return "FAILED: " + message;

	}
	
	/**
	 * Returns the message, then the stack trace with each newline replaced by newline; the trace
	 * is also printed to standard error.
	 */
	public static String getErrorFormatted(Exception e) 
	{
		Writer result = new StringWriter();
		PrintWriter printWriter = new PrintWriter(result);
		e.printStackTrace(printWriter);  
		e.printStackTrace();
		String st = result.toString();
		return e.getMessage() + newline + st.replaceAll("\n", newline);
	}
}
