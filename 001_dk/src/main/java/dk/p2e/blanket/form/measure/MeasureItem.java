package dk.p2e.blanket.form.measure;

import dk.p2e.blanket.form.Policy;

import java.sql.Connection;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The entrys are collected from the servlet. The SagID, DataID and times are transfered
 * the list of MeasureItem holds data until a specific time of day (or after "n" instances).
 * 
 * Information is collected into MeasureItem's for associating time with users.
 * When time expires the information is updated in the database. 
 * 
 */
public class MeasureItem {
	int SagID = 0;
	int DataID = 0;
	int StatusID = 9999;	//FIXME : find id unknown
	int activeTimeSum = 0;
	int totalTimeSum = 0;
	Hashtable userEntrys = new Hashtable();

	/**
	 * With anonymous measuring on, every user is recorded under the anonymous account.
	 */
	public MeasureItem(int SagID, int DataID, int UserID, int activeTime, int totalTime) {
		this.SagID = SagID;
		this.DataID = DataID;
		this.activeTimeSum = activeTime;
		this.totalTimeSum = totalTime;
		if (Policy.measureAnonoumous) {
			UserID = Policy.accountAnonoumousMeasure;
		}
		createUserEntry(UserID, activeTime, totalTime);
	}

	/**
	 * The item sums grow for every call; per-user entries are keyed after any anonymous
	 * substitution.
	 */
	public void addTime(int UserID, int activeTime, int totalTime) {
		activeTimeSum = activeTimeSum + activeTime;
		totalTimeSum = totalTimeSum + totalTime;
		if (Policy.measureAnonoumous) {
			UserID = Policy.accountAnonoumousMeasure;
		}
		if (userEntrys.containsKey(UserID)) {
			updateUserEntry(UserID, activeTime, totalTime);
		}
		else {
			createUserEntry(UserID, activeTime, totalTime);
		}
	}

	private void createUserEntry(int UserID, int activeTime, int totalTime) {
		MeasureItemUser entry = new MeasureItemUser(UserID, activeTime, totalTime);
		userEntrys.put(UserID, entry);
	}

	private void updateUserEntry(int UserID, int activeTime, int totalTime) {
		MeasureItemUser entry = (MeasureItemUser) userEntrys.get(UserID);
		entry.addTime(activeTime, totalTime);
	}

	public int getTotalTime() {
		return totalTimeSum;
	}

	public int getActiveTime() {
		return activeTimeSum;
	}

	/**
	 * Writes one row per user entry; the StatusID is the same for all rows.
	 */
	public void saveMeasureItemToDb(Connection conn) {
		Enumeration entry = userEntrys.elements();
		while (entry.hasMoreElements()) {			
			MeasureItemUser ue = (MeasureItemUser) entry.nextElement();
			MeasureDTO m = new MeasureDTO(SagID, DataID, StatusID, ue.UserID, ue.activeTime, ue.totalTime);	
			MeasureDbHandler.addEntry(conn, m);
		}
	}

}
