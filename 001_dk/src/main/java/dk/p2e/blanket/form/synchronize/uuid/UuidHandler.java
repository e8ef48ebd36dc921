package dk.p2e.blanket.form.synchronize.uuid;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.util.DbClose;

import java.sql.Connection;

public class UuidHandler {
	/**
	 * Add uuid field in tables and populate the field.
	 * 
	 * @return True if action performed with success.
	 */
	public static boolean buildAndPopulateUUID(){
		boolean ok = true;
		Connection conn = null;
		try {
			conn = DbConnection.getConnectionLive();
			UuidFieldBuilder builder = new UuidFieldBuilder(conn);
			// The columns must exist before the key queries run, or every update fails.
			builder.createUuidField();
			// Failures on single tables are only logged inside buildSurrogateKeys, so ok reflects
			// mainly errors from the connection or from adding the columns.
			builder.buildSurrogateKeys();
		} catch(Exception e){
			ok = false;
		} finally {
			DbClose.close(conn);
		}
		return ok;
	}
	
	/**
	 * Fills in a random UUID wherever it is still missing.
	 */
	public static void updateMissingUUID(){
		Connection conn = null;
		try {
			conn = DbConnection.getConnectionLive();
			UuidFieldBuilder builder = new UuidFieldBuilder(conn);
			// Errors from getting the connection are swallowed, and failures on single tables are
			// only logged, so callers get no signal that anything failed.
			builder.populateUuidField();
		} catch(Exception e){
		} finally{
			DbClose.close(conn);
		}
	}
}
