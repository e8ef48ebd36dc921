/*
 * Carries one row of measured time for a SagID/DataID pair and a user into the database insert.
 */
package dk.p2e.blanket.form.measure;

public class MeasureDTO {

	public int SagID;
	public int DataID;
	public int UserID;

	public int StatusID;
	public int activeTime;
	public int totalTime;

	/**
	 * The constructor takes StatusID before UserID, unlike the field order.
	 */
	public MeasureDTO(int SagID, int DataID, int StatusID, int UserID, int activeTime, int totalTime) {
		this.SagID = SagID;
		this.DataID = DataID;
		this.UserID = UserID;
		this.StatusID = StatusID;
		this.activeTime = activeTime;
		this.totalTime = totalTime;
	}

}
