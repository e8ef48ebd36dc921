/*
 * Keeps one passcode per user ID in memory and sends it by SMS. A request made while the last code
 * is still young resends that same code; otherwise a new code replaces it. Verification succeeds
 * only for an unexpired match, and releasePasscode drops the entry.
 */
package dk.lanlarex.passcode;

import java.sql.Connection;
import java.util.Hashtable;

public class PassCodeHandler {

	private static int Policy_MAX_PASSCODE_AGE_SECONDS = 180; 
	
	
	Hashtable<Integer, PassCodeInstance> passcodesRegistry = new Hashtable<Integer, PassCodeInstance>();

	public void createPasscode(int UserID, Connection conn) throws MissingCellPhoneException {
		if (passcodesRegistry.containsKey(UserID)) {
			PassCodeInstance pci = passcodesRegistry.get(UserID);
			if (!pci.isTooOld()) {
				pci.sendPasscode(UserID, conn);
				return;
			}
		}
		PassCodeInstance pci = new PassCodeInstance();
		pci.sendPasscode(UserID, conn);
		// The instance is stored only after sending returns, so a MissingCellPhoneException leaves
		// any old entry in place.
		passcodesRegistry.put(UserID, pci);
	}

	public boolean verifyPasscode(int UserID, String passcode) {
		if (passcodesRegistry.containsKey(UserID)) {
			return passcodesRegistry.get(UserID).verifyPasscode(passcode);
		}
		return false;
	}
	public void releasePasscode(int UserID) {
		passcodesRegistry.remove(UserID);
	}
	public static int maxAllowedAge() {
		return Policy_MAX_PASSCODE_AGE_SECONDS;
	}
	
	
}
