package dk.p2e.blanket.logging;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class UserSearch {

	/**
	 * A static statement field; persist prepares and closes its own statement on each call.
	 */
	public static PreparedStatement ps = null;
	public static String insert =
					"INSERT "+DbNames.SQLLOG+" "
					+ "(SagID,UserID,Query,Timestamp) "
					+ "VALUES (?,?,?,"+DbConnection.DB_TIMESTAMP+")";
					int SagID = 0;
					int UserID = 0;
					String sql = "";

	/**
	 * Creates a per-user searchlog
	 * Arguments are the SagId the user searched into, id of the user and the executed sql query
	 *
	 * @param SagID
	 * @param UserID
	 * @param sql
	 */
	public UserSearch(int SagID, int UserID, String sql) {
		this.sql = sql;
		this.SagID = SagID;
		this.UserID = UserID;
	}

	public void persist()
	{

		Connection conn = null;
		PreparedStatement stmt = null;
		try
		{
			conn = DbConnection.getConnectionLive();

			stmt = conn.prepareStatement(insert);
			stmt.setInt(1,SagID);
			stmt.setInt(2,UserID);
			stmt.setString(3,sql);
			stmt.execute();

		} catch (Exception e)
		{
			// The exception is also passed as the related object, so its class name is recorded as
			// the debug class. The message labels SagID as the user.
			EventHandler.addEventERROR(EventHandler.DOMAIN_SECURITY, "Logging query for user :"+SagID+"\n"+sql, e, e);
		} finally
		{
			// Closes the statement and the connection it was prepared on.
			DbClose.close(conn, stmt);
		}

	}
}
