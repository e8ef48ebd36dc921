package dk.p2e.blanket.form.handler;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.StringHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;

/** Additional functionality to EmailPermissionHandler. Keeps metadata, connection
 * configurations and details about how a solution test if an email is allowed 
 * access or not. */
public class EmailPermissionObject {

	/** Solution key */
	String solution = "";
	
	int SagID = 0;
	
	/** Optimize storage of this solutions configuration. */
	boolean emailDenied = false;
	boolean noRestrictions = false;
	
	public static final String OPTION_PASSCODE = "PASSCODE";
	public static final String ALLOW_DOMAINS = "DOMAIN";
	public static final String ALLOW_ISCONTACT = "EMAILENTRY";
	public static final String ALLOW_SYSTEMUSER = "SYSTEMUSER";
	public static final String ALLOW_PERMISSION = "PERMISSION";
	
	boolean testDOMAINS = false;
	boolean testPASSCODE = false;
	boolean testISCONTACT = false;
	boolean testSYSTEMUSER = false;
	boolean testPERMISSION = false;
	
	/** List of the solutions trusted domains, example example.example etc. */
	HashMap trustedDomains = new HashMap();
	
	/** List of searchData collaborating email. */
	HashMap searchDataEmails = new HashMap();
	
	/** List of member users (permission granted) within this solution */ 
	HashMap memberUserEmails = new HashMap();
	
	/** Create a new instance of this class and initialize
	 * with the passed parameters. */
	public EmailPermissionObject(int SagID,int FeltID,String solution,java.sql.Connection conn){
		this.solution = solution;
		this.SagID = SagID;
		String options = null;
		String sql = "SELECT Configuration1, Configuration2 FROM "+DbNames.FORMFELT+" WHERE SagID="+SagID+" AND FeltID="+FeltID;
		ResultSet rs = null;
		try{
			rs = conn.createStatement().executeQuery(sql);
			if (rs.next()){
				options = rs.getString("Configuration1");
				if ((options == null) || (options.equals(""))){
					noRestrictions = true;
				} else {
					if (options.contains(OPTION_PASSCODE)) testPASSCODE = true;
					if (options.contains(ALLOW_SYSTEMUSER)) testSYSTEMUSER = true;
					if (options.contains(ALLOW_DOMAINS)) {
						testDOMAINS = true;
						loadTrustedDomains(rs.getString("Configuration2"));
					}
					if (options.contains(ALLOW_PERMISSION)){ 
						testPERMISSION = true;
						loadMemberUsers(conn);
					}
					if (options.contains(ALLOW_ISCONTACT)) testISCONTACT = true;
				}
			} else emailDenied = true;
		} catch (Exception e){
			/**Configuration could not be read: deny.*/
			emailDenied = true;
		} finally {
			DbClose.close(rs);
		}
	}
	
	/** Return true if this Email Permission Object is configured to deny
	 * all email addresses from view and edit rights. */
	public boolean isEmailDenied(){
		return emailDenied;
	}
	
	/** Return true if there are no restrictions configured */
	public boolean noRestrictions(){
		return noRestrictions;
	}
	
	boolean testTrustedDomains(String email){
		String[] parts = email.split("@");
		return trustedDomains.containsKey(parts[1]);
	}
	
	boolean testMemberUsers(String email){
		return memberUserEmails.containsKey(email);
	}
	
	boolean testIsContact(String email,int DataID,Connection conn){
		String contactTable = DbNames.DATA_PREFIX+solution+DbNames.CONTACTS_POSTFIX;
		int matchCount = Parser.getInteger(DbConnection.dLookupSafe("COUNT(*)", contactTable, "ContactEmail = ?", email, conn));
		return (matchCount >= 1);
	}
	
	/** Load the newline separated string of trusted domains into a hash map. 
	 * The list is cleaned with StringHelper.cleanString before splitting. */
	void loadTrustedDomains(String trustedDomainList){
		trustedDomainList = StringHelper.cleanString(trustedDomainList);
		String[] domains = trustedDomainList.split("\n");
		for (int i=0; i < domains.length; i++){
			String domain = domains[i];
			trustedDomains.put(domain,1);
		}
	}
	
	/** Load all users who has been granted Permission for this solution. Notice,
	 * that we do not discriminate between users regarding permission to edit/view or
	 * delete. */
	void loadMemberUsers(Connection conn){
		String sql = "SELECT DISTINCT "+DbNames.USER+".EMAIL FROM "+DbNames.USER
			+" JOIN "+DbNames.USERGRUPPE+" ON "+DbNames.USERGRUPPE+".UserID="+DbNames.USER+".UserID"
			+" JOIN "+DbNames.FORMPERMISSION+" ON "+DbNames.FORMPERMISSION+".GroupID="+DbNames.USERGRUPPE+".GroupID"
			+" WHERE "+DbNames.FORMPERMISSION+".SagID=? AND ("+DbNames.FORMPERMISSION+".AllowRead>0 OR "+DbNames.FORMPERMISSION+".AllowWrite>0)";
		ResultSet rs = null;
		try{
			PreparedStatement ps = conn.prepareStatement(sql);
			ps.setInt(1, SagID);
			rs = ps.executeQuery();
			while (rs.next()){
				memberUserEmails.put(rs.getString(1),1);
			}
		} catch (Exception e){
			/**Users cannot be loaded*/
		} finally {
			DbClose.close(rs);
		}
		
	}
}
