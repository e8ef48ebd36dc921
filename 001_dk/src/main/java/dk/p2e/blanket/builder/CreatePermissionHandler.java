package dk.p2e.blanket.builder;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.queries.NamedQuery;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Static methods for creating new permissions in the database. 
 * A permission is the right for a security group to access a given status or StatusID 0 
 * in case it is the fundamental access right for the form.
 */
public class CreatePermissionHandler {

	public static void createNewPermission(Connection conn, int SagID, int StatusID, int GroupID, boolean READ, boolean WRITE) {
	
		int permissionREAD=0;
		int permissionWRITE=0;
		if (READ) {permissionREAD=1;}
		if (WRITE) {permissionWRITE=1;}
		
		PreparedStatement ps = null;
		try {
          ps = conn.prepareStatement(NamedQuery.permissionCreate);
          ps.setInt(1,SagID);
          ps.setInt(2,StatusID);
          ps.setInt(3,GroupID);
          //TODO: Hmm, hvorfor skal der ikke være GroupTypeID her i styr permissions ?
		  ps.setInt(4,0);
		  ps.setInt(5,permissionREAD);
		  ps.setInt(6,permissionWRITE);
          ps.execute();
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			DbClose.close(ps);
		}
	}
	
	public static void createRoleReaderPermission(Connection conn, int SagID, int GroupID) {
        // StatusID 0 is the form's basic access right. Readers get read only.
        createNewPermission(conn,SagID,0,GroupID,true,false);		
	}
	
	public static void createRoleWriterPermission(Connection conn, int SagID, int GroupID) {
		createNewPermission(conn,SagID,0,GroupID,true,true);		
   }
	
	public static void createRoleCreatorPermission(Connection conn, int SagID, int GroupID) {
		 // Creators get read and write on the first status with StatusMasterID 1.
		 int StatusID = DbConnection.dLookupInt("MIN(StatusID)", "formstatus", "SagID="+SagID+" AND StatusMasterID="+1, conn);
		 createNewPermission(conn,SagID,StatusID,GroupID,true,true);		
	}
	
}
