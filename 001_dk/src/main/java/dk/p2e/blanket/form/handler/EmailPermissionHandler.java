package dk.p2e.blanket.form.handler;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.util.AeSimpleMD5;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Hashtable;

/** Helper class that decides whether an email is allowed access, using one
 * EmailPermissionObject per solution. */
public class EmailPermissionHandler {

	/** A solution indexed table of objects that contain the permission
	 * configuration for that solution. */
	Hashtable emailPermissionObjects = new Hashtable();

	/** Keys are all emails of active system users. */
	HashMap systemUsers = new HashMap();
	
	/**
	 * Set before the query runs, so a failed load is never retried and the user set stays empty.
	 */
	boolean systemUsersLoaded = false;

	/** Check for configurations whether this user is allowed to access
	 * or not. Checks may use system users, passcodes, email domains, member
	 * users, contact emails or combinations. The configurations are fetched
	 * from the formfield table and kept per solution.
	 * @param SagID Pass for lookup - it's already fetched and available in the form handler.
	 * @param FeltID Pass for lookup - it's already fetched and available in the form handler.
	 * @param DataID Pass for lookup - it's already fetched and available in the form handler.
	 */
	public boolean testUser(String email,String solution,int SagID,int FeltID,int DataID,String Passcode,Connection conn){
		// One object per solution, kept for the life of this handler. SagID and FeltID are used
		// only on the first call for a solution; later calls reuse that configuration.
		EmailPermissionObject epo = null;
		if (emailPermissionObjects.containsKey(solution)){
			epo = (EmailPermissionObject) emailPermissionObjects.get(solution);
		} else {
			epo = new EmailPermissionObject(SagID, FeltID, solution, conn);
			emailPermissionObjects.put(solution, epo);
		}
		// Order matters: a denied solution wins over everything, then an unrestricted one allows
		// everyone.
		if (epo.isEmailDenied()) return false;
		if (epo.noRestrictions()) return true;
		
		// A passcode mismatch denies at once. A match only lets the checks below run.
		if ((epo.testPASSCODE) && (!testPasscode(solution, DataID, Passcode))) return false;
		// The remaining checks are alternatives, and the first one that matches grants access.
		if ((epo.testSYSTEMUSER) && (testSystemUsers(email,conn))) return true;
		if ((epo.testPERMISSION) && (epo.testMemberUsers(email))) return true;
		if ((epo.testDOMAINS) && (epo.testTrustedDomains(email))) return true;
		if ((epo.testISCONTACT) && (epo.testIsContact(email,DataID,conn))) return true;
		return false;
	}
	
	
	private boolean testPasscode(String solution,int DataID,String Passcode){
		// Exact, case-sensitive comparison; a null Passcode gives false.
		return (AeSimpleMD5.getEmailPasscode(solution, DataID).equals(Passcode));
	}
	
	/** Check that email is present in the list of system users */
	private boolean testSystemUsers(String email,Connection conn){
		/** Make sure the list of system users has been initialized*/
		if (!systemUsersLoaded){
			loadSystemUsers(conn);
		}
		/** Does the specified email match a user in the list?*/
		return systemUsers.containsKey(email);
	}
	
	
	// Load all active system users once. The list is not reloaded, so users
	// added later are not included. Users are not related to a specific
	// solution.
	private void loadSystemUsers(Connection conn){
		systemUsersLoaded = true;
		ResultSet rs = null;
		String sql = "SELECT EMAIL FROM "+DbNames.USER+" WHERE IsDeleted=0 AND IsActive=1";
		try{
			rs = conn.createStatement().executeQuery(sql);
			while (rs.next()){
				// Only the key matters; the map is used as a set.
				systemUsers.put(rs.getString(1),1);
			}
		} catch (Exception e){
			/**Could not load Users*/
		} finally {
			DbClose.close(rs);
		}
		
	}
}
