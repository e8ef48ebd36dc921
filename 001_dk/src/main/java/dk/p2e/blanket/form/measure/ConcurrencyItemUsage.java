/*
 * One user's claim on an item, valid for 15 seconds from construction.
 */
package dk.p2e.blanket.form.measure;

public class ConcurrencyItemUsage {
		
	int UserID = 0;
	long validUntil ;

	public ConcurrencyItemUsage(int UserID) {
		this.UserID = UserID;
		this.validUntil = System.currentTimeMillis() + (1000*15);	//ok for 15 sekonder
	}
		
}
