/*
 * Lets an administrator run arbitrary SQL against the live database. sqlSelect renders a query's
 * result as an HTML table, and sqlExecute runs data-changing statements. Each successful statement
 * is then written with a timestamp into the systemsqllog table on the same connection. sqlExecute
 * refuses any statement that names that table.
 */
package dk.p2e.blanket.form.server.function;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.apache.commons.lang.StringEscapeUtils;

public class SqlHandler {

	
	/*
	 * Reads a query string
	 * The query is executed and the result returned as an HTML table
	 */
	static String sqlSelect(String sqlStatement) {
		StringBuilder details = new StringBuilder();
		details.append("<style> table.sql, table.sql th, table.sql td { border: 1px solid black; } </style>");
		details.append("<table class='sql'>\n");
		ResultSet rs = null;
		Connection conn = null;
		try {
			conn = DbConnection.getConnectionLive();
			// The statement text is run as given; a failure anywhere returns an error message
			// instead of the table.
			rs = conn.createStatement().executeQuery(sqlStatement);
			
			ResultSetMetaData rsmd = rs.getMetaData();
			int columnsNumber = rsmd.getColumnCount();
			details.append("<tr>");
			for (int i=1; i<=columnsNumber; i++) {
				details.append("<th>");
				// The header row comes from the column names in result order, with columns
				// numbered from 1.
				details.append(rsmd.getColumnName(i));
				details.append("</th>");
			}
			details.append("</tr>\n");
			while (rs.next()) {
				details.append("<tr>");
				for (int i=1; i<=columnsNumber; i++) {
					details.append("<td>");
					// Cell values are HTML-escaped, unlike the column names above.
					details.append(StringEscapeUtils.escapeHtml(rs.getString(i)));
					details.append("</td>");
				}
				details.append("</tr>\n");
			}
			
			// The statement is logged only after every row has been rendered, so a failed query is
			// not logged.
			logStatementExcuted(sqlStatement,conn);
		} catch (Exception e) {
			return "SELECT statement failed: "+e.getMessage();
		} finally {
			DbClose.close(conn,rs);
		}
		
		
		details.append("</table>\n");
		return details.toString();
	}
	
	/*
	 * Send DELETE, INSERT and UPDATE queries to execute while no safety net
	 * Of course, that means that this method must be used with caution
	 */
	static boolean sqlExecute(String sqlStatement) {
		Connection conn = null;
		try {
			
			// Statements touching the SQL log table are refused
			if (sqlStatement.contains(logTable)) {
				// Thrown before any connection is opened, so the method returns false.
				throw new Exception("The SQL log is sacro saint");
			}
			
			conn = DbConnection.getConnectionLive();
			DbConnection.execute(sqlStatement, conn);
			
			logStatementExcuted(sqlStatement,conn);
			
			return true;
		} catch (Exception e) {
			// Any failure, including the refusal above, shows only as false.
			return false;
		} finally {
			DbClose.close(conn);
		}
	}
	
	static String logTable = "systemsqllog";
	static String insertStatement = "INSERT INTO "+logTable+" (timestamp,statement) VALUES (NOW(),?);";
	
	static void  logStatementExcuted(String sql,Connection conn) {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(insertStatement);
			ps.setString(1, sql);
			// A logging failure is printed and swallowed, so the caller still reports success.
			ps.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(ps);
		}		
	}
	
	
	// for testing
	public static void main(String[] args) {
		Policy.connectionPoolActive=false;
		DbConnection.setConnectionInformation(1, "localhost", "gruppenet", "gruppenettest", "lanlarex", "<password>");
		// Runs sqlSelect on a directly configured connection with pooling off and prints the HTML.
		System.out.println(sqlSelect("SELECT * FROM user"));
	
	}
}
