/*
 * One random numeric code with its creation time, sent by SMS and valid for
 * PassCodeHandler.maxAllowedAge seconds.
 */
package dk.lanlarex.passcode;

import dk.p2e.blanket.form.handler.SmsDelivery;

import java.security.SecureRandom;
import java.sql.Connection;

public class PassCodeInstance {

	private static final SecureRandom RANDOM = new SecureRandom();

	int UserID;
	String passcode;
	long timestamp = System.currentTimeMillis();

	public PassCodeInstance() {
		this.timestamp = System.currentTimeMillis();
		// A double in [0,1) times 1000000, rounded, gives 0 to 1000000 with no leading zeros, e.g.
		// 0.0421 gives "42100", so codes vary in length.
		passcode = ""+ Math.round(RANDOM.nextDouble() * 1000000);
	}

	void sendPasscode(int UserID, Connection conn) throws MissingCellPhoneException {
		SmsDelivery.sendSms(UserID, passcode, conn, true);
		System.out.println("--------------------------------------");
		System.out.println("SENT PASSCODE");
		System.out.println("--------------------------------------");		
	}

	boolean isTooOld() {
		// Integer division truncates, so a code 180.9 seconds old counts as 180 and is still
		// valid.
		long ageSec = (System.currentTimeMillis() - timestamp) / 1000;
		return ageSec > PassCodeHandler.maxAllowedAge();
	}

	public boolean verifyPasscode(String passcodeToTest) {
		if (isTooOld()) {
			return false;
		}
		return passcode.equals(passcodeToTest);
	}
}
