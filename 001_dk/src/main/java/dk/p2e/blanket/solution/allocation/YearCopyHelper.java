/*
 * Checks whether a solution's data for one company and year has rows in that solution's Locked
 * status.
 */
package dk.p2e.blanket.solution.allocation;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.objects.Definition;

public class YearCopyHelper {

	public static int getLockedStatusID(String solutionName,Command c) throws Exception {
		Definition d = c.getDefinition(solutionName);
		int lockedStatusID = DbConnection.dLookupInt("StatusID", "formstatus", "SagID="+d.FORMID+" AND Status='Locked'",c.getConnection());
		// A lookup without a positive StatusID counts as missing and raises an exception instead
		// of returning 0.
		if (lockedStatusID>0) {
			return lockedStatusID;
		}
		else {
			throw new Exception("Locked status for " + solutionName +" not found");
		}
	}
	
	public static boolean isAnyUnitLocked(String solutionName,int year,Command c) throws Exception {
		int lockedID = getLockedStatusID(solutionName,c);
		// Counts the rows of data_<solutionName> that match the command's DataID, the given year
		// and the locked status.
		int lockCount = DbConnection.dLookupInt("COUNT(*)","data_" +solutionName,"COMPANY="+c.DataID+" AND YEAR="+year+" AND StatusID="+lockedID,c.getConnection());
		if (lockCount>0) {
			return true;
		}
		else {
			return false;
		}
	}
	
}
