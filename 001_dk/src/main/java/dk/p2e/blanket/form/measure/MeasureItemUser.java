/*
 * Accumulates one user's active and total time on a single measured item; each addTime call adds
 * to both sums.
 */
package dk.p2e.blanket.form.measure;

public class MeasureItemUser {

	int UserID;
	int activeTime = 0;
	int totalTime = 0;

	public MeasureItemUser(int UserID, int activeTime, int totalTime) {
		this.UserID = UserID;
		this.activeTime = activeTime;
		this.totalTime = totalTime;
	}

	public void addTime(int activeTime, int totalTime) {
		this.activeTime = this.activeTime + activeTime;
		this.totalTime = this.totalTime + totalTime;
	}

}
