/*
 * Rebuilds the directory group and user tables from a full directory listing. Each import runs a
 * delete query first, then inserts one row per directory entry through a single prepared
 * statement. An SQLException is logged as a service error event and not thrown to the caller. main
 * turns off communication debugging, opens a live connection, imports groups and then users, and
 * closes the connection.
 */
package dk.p2e.blanket.security;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.queries.NamedQuery;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ImportLDAP
{
  public static void importGroups(Connection conn) {

	    Vector groups=InterfaceLDAP.showGroupsAll();

	    PreparedStatement ps = null;
	    try {
	      // Clearing first makes the table mirror the current listing; an SQLException after this
	      // point skips the remaining entries.
	      DbConnection.execute(NamedQuery.ldapGroupDelete, conn);

	      ps = conn.prepareStatement(NamedQuery.ldapGroupCreate);
	      
	      Enumeration e = groups.elements();
	      while (e.hasMoreElements()) {
	        String group = (String)e.nextElement();
	        // The first column gets the common name and the second gets the full entry name
	        // returned by the directory search.
	        ps.setString(1, stripCN(group));
	        ps.setString(2, group);
	        ps.execute();
	      }
	    }
	    catch(SQLException ex) {
	    	EventHandler.addEventERROR(EventHandler.DOMAIN_SERVICE,"LDAP group import failed",null,ex);
	    }
	    finally {
	      	DbClose.close(ps);		
	    }

	  }
  
  public static void importUsers(Connection conn) {

	    Vector	users=InterfaceLDAP.showUserInformationAll();

	    PreparedStatement ps = null;
	    try {
	      conn.createStatement().execute(NamedQuery.ldapUserDelete);

	      ps = conn.prepareStatement(NamedQuery.ldapUserCreate);
	      
	      Enumeration e = users.elements();
	      while (e.hasMoreElements()) {
	        Hashtable properties = (Hashtable)e.nextElement();
	        
	        String name = (String)properties.get("name");
	        String mail = (String)properties.get("mail");

	        // A user with neither given name nor surname comes back with an empty name and gets no
	        // row.
	        if (name.length()>0) {
			        ps.setString(1, name);
			        ps.setString(2, mail);
	        		ps.setString(3, (String)properties.get("user"));
	        		ps.setString(4, (String)properties.get("ldap"));
			        try {
			        	ps.execute();
			        }
			        // fejl ved dubletter ignoreres
			        catch (Exception e_){};
	        }
	      }
	    }
	    catch(SQLException ex) {
	    	EventHandler.addEventERROR(EventHandler.DOMAIN_SERVICE,"LDAP user import failed",null,ex);
	    }
	    finally {
	      DbClose.close(ps);		
	    }

	  }
  
  /**
   * Example: for "CN=Sales,OU=Groups", start is 0 and end is 8, so the result is "Sales". With no
   * comma, or a comma at index 3 or below, the path is returned whole.
   */
  private static String stripCN(String path)
  {
    int start = path.indexOf("CN=");
    int end   = path.indexOf(",");

    if (end>3) {
      return path.substring(start+3,end);
    }

    return path;
  }
  
  public static void main(String[] args)
  {
    // debug policy
	  Policy.debugLdapCommunication = false;
	  
	// opret databaseforbindelse
	  DbConnection dbc = new DbConnection();
	  Connection conn = dbc.getConnectionLive();
	  
	  try {
		  // Groups are imported before users, and each import opens its own directory session.
		  importGroups(conn);
		  importUsers(conn);
		  conn.close();		  
	  }
	  catch (Exception e) {
		  e.printStackTrace();
	  }
  }
}
