package dk.p2e.blanket.form.measure;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.ApplicationCache;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Handles opening and closing of a table and keeps records
 */
public class MeasureDbHandler {
	
	static int lastSagID = 0;
	static String tablename = "";
	static ApplicationCache cache = ServerRessources.getCache(true);	//FIXME : live/test
	static PreparedStatement ps = null;
	static int recordCount = 0;	//count records inserted

	/**
	 * Reuses one static prepared statement while consecutive entries share a SagID, since each
	 * SagID maps to its own table.
	 */
	public static void addEntry(Connection conn, MeasureDTO line) {
		//prepare the insert statement for the item's table when the SagID changes
		if (line.SagID != lastSagID) {
			// Table name is DATA_PREFIX + the definition's FORMSYSTEMNAME + MEASURE_POSTFIX.
			tablename = DbNames.DATA_PREFIX+cache.getDefinition(line.SagID, conn).FORMSYSTEMNAME + DbNames.MEASURE_POSTFIX;	//FIXME : check definition !
			String sql = "INSERT INTO "+tablename+" (SagID,DataID,UserID,StatusID,TimeActive,TimeTotal) VALUES (?,?,?,?,?,?)";
			try {
				// Flushes and closes the previous table's statement before switching tables.
				if (ps != null) {
					finalizeStorage();
				}
				ps = conn.prepareStatement(sql);
			} catch (Exception e) {
				e.printStackTrace();
			}
			lastSagID = line.SagID;
		}
		//Save data
		try {
			ps.setInt(1, line.SagID);
			ps.setInt(2, line.DataID);
			ps.setInt(3, line.UserID);
			ps.setInt(4, line.StatusID);
			ps.setInt(5, line.activeTime);
			ps.setInt(6, line.totalTime);
			// In batch mode rows are only written when finalizeStorage runs executeBatch.
			if (Policy.measureInsertUsingBatch)
				ps.addBatch();
			else
				ps.execute();
			// Counted even in batch mode, before the batch is executed.
			recordCount ++;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Must be called after the last addEntry so batched rows are executed; resetting lastSagID
	 * forces a fresh statement next time.
	 */
	public static void finalizeStorage() {
		if (Policy.measureInsertUsingBatch) {
			try {
				ps.executeBatch();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		//close preparedstatement
		DbClose.close(ps);
		//force a new statement on the next entry
		ps = null;
		lastSagID = 0;
	}

	/**
	 * Returns rows counted since the last reset and starts the count again at zero.
	 */
	public static int readAndResetRecordCount() {
		int created = recordCount;
		recordCount = 0;
		return created;
	}

}
