package dk.p2e.blanket.builder;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

/**
 * Handles the creation of status in the database, for converting a list
 * of status names into a series of connected status in the database, mirroring
 * that user created the list as part of form design.
 * 
 *  Status are shaped like a linear line, then meaning one status directly connected
 *  to one other. 
 */

public class CreateStatusHandler {

	final static int STATUS_CREATED = 1;
	final static int STATUS_INPROGRESS = 2;
	final static int STATUS_COMPLETE = 3;
	final static int STATUS_CANCELLED = 4;
	/**
	 * Given a list of status create the needed status for the given form
	 * and optionally inter connect them as well.
     *
	 * @param conn
	 * @param SagID
	 * @param statusList
	 * @param createCancelledStatus, should the cancelled status also be created 
	 * @param createConnectors, should the status be connected
	 * @return number of non empty lines in statuslist
	 */
	public static int createNewStatusFromList(Connection conn, int SagID, String statusList, boolean createCancelledStatus, boolean createConnectors) {
		StringTokenizer st = new StringTokenizer(statusList,"\n");
		int statusCount = 0;
		// The first non-blank line gets master type "created", the middle lines "in progress" and
		// the last line "complete".
		int StatusMasterID=STATUS_CREATED;
		
		while (st.hasMoreElements()) {
			String statusName = (String)st.nextElement();
			statusName = statusName.replaceAll("[\\r\\f]","").trim();
			if (statusName.length()>0) {
				statusCount++;
				
			  createNewStatus(conn,SagID,statusName,StatusMasterID);
			  // This looks at the remaining tokens, not the remaining non-blank ones. Trailing
			  // blank lines make the last real status "in progress".
			  if (st.hasMoreElements()) {
			    StatusMasterID = STATUS_INPROGRESS; 	
			  } else {
			    StatusMasterID = STATUS_COMPLETE;	
			  }
			}
		}
		if (createConnectors) {
		  // The connectors are created before "Cancelled" is added, so the cancelled status is
		  // left out of the linear chain.
		  createStatusConnector(conn,SagID);
		}
		if (createCancelledStatus) {
		  createNewStatus(conn,SagID,"Cancelled",STATUS_CANCELLED);   
		}
		return statusCount;
	} 
	
	/**
	 * Create the linear status structure, by connecting each status of the form
	 * in the status table to the next one.
	 *  
	 * @param conn
	 * @param SagID
	 */
	public static void createStatusConnector(Connection conn, int SagID) {
		// Statuses are chained in the order the query returns them, with no ORDER BY. Statuses
		// that already exist on the form are included too.
		String sql = "SELECT StatusID FROM "+DbNames.FORMSTATUS+" WHERE SagID=?";
		PreparedStatement ps = null;
		try {
          ps = conn.prepareStatement(sql);
		  ps.setInt(1, SagID);
		  ResultSet rs = ps.executeQuery();
		  int FromStatusID = 0;
		  int ToStatusID = 0;
		  
		  // The first row only seeds FromStatusID. Each later row adds one edge, so n statuses
		  // give n-1 connectors.
		  if (rs.next()) {
			  FromStatusID = rs.getInt(1);
		  }
		  
		  while (rs.next()) {
			 ToStatusID = rs.getInt(1);
		     createStatusConnectorSingle(conn,SagID,FromStatusID,ToStatusID);
		     FromStatusID = ToStatusID;
		  }
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			DbClose.close(ps);
		}
		
	}
	/**
	 * Create one of the flow connections between two ID's
	 * 
	 * @param conn
	 * @param SagID
	 * @param fromStatusID
	 * @param toStatusID
	 */
	public static void createStatusConnectorSingle(Connection conn, int SagID, int fromStatusID, int toStatusID) {
		String sql = "INSERT INTO "+DbNames.FORMSTATUSFLOW+" (SagID,FromStatusID,ToStatusID) VALUES (?,?,?)";
		PreparedStatement ps = null;
		try {
          ps = conn.prepareStatement(sql);
		  ps.setInt(1, SagID);
		  ps.setInt(2, fromStatusID);
		  ps.setInt(3, toStatusID);
		  ps.execute();
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			DbClose.close(ps);
		}
	}
	
	/**
	 * Create a new status for a form.
	 * 
	 * @param conn
	 * @param SagID
	 * @param statusName - the new status to create
	 * @param StatusMasterID - the master type of the status
	 */
	public static void createNewStatus(Connection conn, int SagID, String statusName, int StatusMasterID) {
		 String sql = "INSERT INTO "+DbNames.FORMSTATUS+" (SagID,Status,StatusMasterID) VALUES (?,?,?)";
		 PreparedStatement ps = null;
		 try {
           ps = conn.prepareStatement(sql);
		   ps.setInt(1, SagID);
		   ps.setString(2, statusName);
		   ps.setInt(3,StatusMasterID);
           ps.execute();
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			DbClose.close(ps);
		}
	}
	
}
