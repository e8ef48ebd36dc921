package dk.p2e.blanket.form.measure;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Measuring the time spend on a specific item in the system.
 * 
 * The time per item is accumulated for a given period of time. 
 * The time spend on a specific item is counted. In addition to that, 
 * the time is also credited to the user for this specific item of work.
 * 
 * When changing to another item, the work is suspended and the user is credited for a different amount of time.
 * The time credited to the user is less than the total amout of time .
 * 
 * Terminology :	Active time = the accumulated time the user spend working with a specific item
 * 					Total		= the total time, including multiple users
 * 
 * TODO : Hvad hvis brugeren faktisk tilgår mere end et item på tiden ? Han er allerede krediteret tid, hvis vi lader to samtidigt normaliseret tælle.
 */

public class MeasureHandler {

	Hashtable items = new Hashtable();
	Hashtable user = new Hashtable();
	long entrys = 0;
	public static int ageSeconds = 10;

	/**
	 * amountTotal is first divided among the user's recent items, so parallel work is not credited
	 * twice.
	 */
	public void addTime(int UserID, int SagID, int DataID, int amountActive, int amountTotal) {

		//Get the total time spend by the user
		if (!user.containsKey(UserID)) {
			user.put(UserID, new MeasureUser(amountTotal));
		}
		else {
			MeasureUser u = (MeasureUser) user.get(UserID);
			// For a known user the credited total is the shared share, not the raw amount.
			amountTotal = u.addItemTime(amountTotal);
		}

		//handle the contiueous measure
		String key = getKey(SagID, DataID);
		if (!items.containsKey(key)) {
			MeasureItem m = new MeasureItem(SagID, DataID, UserID, amountActive, amountTotal);
			items.put(key, m);
			entrys++;
		}
		else {
			MeasureItem m = (MeasureItem) items.get(key);
			m.addTime(UserID, amountActive, amountTotal);
		}

		//debug
		if (Policy.debugDataLoads)
			Systemout.println("User-" + UserID + ": adding " + amountTotal + " seconds to item = " + SagID + ":" + DataID);

	}

	/**
	 * Throws NullPointerException if the pair has no pending item.
	 */
	public int getActiveTime(int SagID, int DataID) {
		String key = getKey(SagID, DataID);
		MeasureItem m = (MeasureItem) items.get(key);
		return m.getActiveTime();
	}

	public int getTotalTime(int SagID, int DataID) {
		String key = getKey(SagID, DataID);
		MeasureItem m = (MeasureItem) items.get(key);
		return m.getTotalTime();
	}

	private static String getKey(int SagID, int DataID) {
		return SagID + "-" + DataID;
	}

	/**
	 * The connection is always closed when saving is done.
	 */
	public void saveMeasureAll(boolean isLive) {
		Connection conn = null;
		try {
			conn = DbConnection.getConnection(isLive);
			saveMeasureAll(conn);
		} catch (Exception e) {
		} finally {
			DbClose.close(conn);
		}
	}

	/**
	 * Writes every pending item, then clears all pending items and returns the rows counted.
	 */
	private int saveMeasureAll(Connection conn) {
		Enumeration mis = items.elements();
		while (mis.hasMoreElements()) {
			MeasureItem mi = (MeasureItem) mis.nextElement();
			mi.saveMeasureItemToDb(conn);
		}
		MeasureDbHandler.finalizeStorage();
		items = new Hashtable();
		entrys = 0;
		return MeasureDbHandler.readAndResetRecordCount();	//count of measures created so far
	}

	/**
	 * Writes and drops one pending item; returns 0 when nothing is pending for that pair.
	 */
	public int saveMeasureSpecific(Connection conn, int SagID, int DataID) {
		String key = getKey(SagID, DataID);
		if (items.containsKey(key)) {
			MeasureItem m = (MeasureItem) items.get(key);
			m.saveMeasureItemToDb(conn);
			MeasureDbHandler.finalizeStorage();
			items.remove(key);
			entrys--;
			return MeasureDbHandler.readAndResetRecordCount();	//count of measures created so far
		}
		else {
			return 0;
		}
	}

}
