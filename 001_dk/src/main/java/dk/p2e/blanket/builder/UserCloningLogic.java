/*
 * Creates a new user account on the caller's behalf, limited to groups the caller belongs to.
 * userClone checks the email and the requested groups, rejects an email that already has a user,
 * then has createUser insert the row and send a welcome with a random password. addGroupsToUser
 * then links each group and records the caller as creator. Every statement runs on the caller's
 * connection, and an audit event is logged at the end.
 */
package dk.p2e.blanket.builder;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.queries.NamedQuery;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.handler.UserHandler;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Vector;

public class UserCloningLogic {
  
  public static void userClone(Security security, String name, String email, String groups, Connection conn) throws Exception {
    
    if(email.isEmpty())
      throw new Exception("No valid email specified");
    
    Vector<Integer> allowedGr = security.getListOfGroups();
    
    Vector<Integer> newGroups = new Vector<Integer>();
    // Groups are split on single spaces, so "3 7" gives 3 and 7; a string of only spaces gives no
    // entries.
    String[] group = groups.split(" ");
    for(int i=0; i < group.length; i++){
      int newGroup = Parser.getInteger(group[i]);
      // One group outside the caller's list aborts the whole clone before anything is written.
      if(allowedGr.contains(newGroup) == false)
        throw new Exception("You can only assign groups that you are an member of");
      else
        newGroups.add(newGroup);
    }
    
    // Reached with an empty list when groups held only spaces, for example " ".
    if(newGroups.size() == 0)
      throw new Exception("No groups specified for new user");
    
    /**
     * VERIFY NO EXISTING USER
     */
    String existingUser = DbConnection.dLookupSafe("UserID", "user", "EMAIL=?", email, conn);
    // A non-null lookup result means a user with this email already exists.
    if(existingUser != null)
      throw new Exception("User allready exists");
    
    // The new user receives the caller's exclusive group ID, not a group of its own.
    int newUserID = createUser(security.getExclusiveGroupID(), name, email, conn);
    
    addGroupsToUser(newUserID, newGroups, security.getUserID(), conn);
    
    EventHandler.addEventINFO(EventHandler.DOMAIN_SECURITY, "Cloned user: " + name + ", " + email + ", groups(" + groups +")", security.getUserID());
  }
  
  private static int createUser(int exclusiveGroup, String name, String email, Connection conn) throws Exception{
    PreparedStatement ps = null;
    try{
      String password = UserHandler.getRandomPassword();
      ps = conn.prepareStatement(NamedQuery.userClone);
      ps.setString(1, name);
      ps.setString(2, email);
      // The email is bound to both the second and third placeholders.
      ps.setString(3, email);
      ps.setString(4, password);
      ps.setInt(5, exclusiveGroup);
      ps.setInt(6, Policy.defaultLanguageID);
      ps.executeUpdate();
      // read before the welcome message, whose own inserts would move the last insert id
      int newUserID = DbConnection.dLookupLastRecordID("user", "DataID", conn);
      
      // A failed welcome message is ignored, so the user row stays and group assignment still
      // runs.
      try{
        UserHandler.sendWelcomeMessage(email, email, password, conn);
      }catch(Exception ee){
      }
      
      return newUserID;
      
    }catch(Exception e){
      throw e;
    }finally{
      DbClose.close(ps);
    }
  }
  
  private static void addGroupsToUser(int newUserID, Vector<Integer> groups, int creatorUserID, Connection conn) throws Exception {
    PreparedStatement ps = null;
    try{
      ps = conn.prepareStatement(NamedQuery.userCloneGroup);
      // One prepared statement is reused for every group; a duplicate group such as "3 3" is
      // inserted twice.
      for(int i=0; i < groups.size(); i++){
        ps.setInt(1, newUserID);
        ps.setInt(2, groups.get(i));
        ps.setInt(3, creatorUserID);
        ps.executeUpdate();
        ps.clearParameters();
      }
    }catch(Exception e){
      throw e;
    }finally{
      DbClose.close(ps);
    }
  }
}
