/*
 * Keeps the timed claims of users on one SagID/DataID pair and reports whether another user's
 * claim is still live.
 */
package dk.p2e.blanket.form.measure;

import java.util.Vector;

public class ConcurrencyItem {
	
	int SagID = 0;
	int DataID = 0;

	Vector userList = new Vector();
	long maxValidUntill = 0;
	

	public ConcurrencyItem(int UserID, int SagID, int DataID) {
		this.SagID = SagID;
		this.DataID = DataID;
		addUser(UserID);
	}
	
	private void addUser(int UserID) {
		ConcurrencyItemUsage usage = new ConcurrencyItemUsage(UserID);
		userList.add(usage);
		maxValidUntill = usage.validUntil;
	}

	public boolean inUse(int UserID) {
		// maxValidUntill always holds the expiry of the latest claim, so once it has passed, every
		// claim has expired and the list is cleared.
		if (maxValidUntill < System.currentTimeMillis()) {
			userList.removeAllElements();
		}
		// The caller's own claim is added on every call, which extends it; only unexpired claims
		// by other users count as a conflict.
		addUser(UserID);
		for (int i = userList.size()-1; i >= 0; i--) {
			ConcurrencyItemUsage usage = (ConcurrencyItemUsage) userList.get(i);
			if (usage.validUntil > System.currentTimeMillis()) {
				if (usage.UserID != UserID) {
					return true;
				}
			}
		}
		return false;
	}

}
