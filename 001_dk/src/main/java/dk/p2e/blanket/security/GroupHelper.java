/*
 * Loads user groups from the database, compares them with directory group names, and writes
 * membership changes. The matching methods read only the keys of the directory Hashtable. They
 * consider only groups whose isLDAP is true, and return Vectors of Group that addGroupMembership
 * and removeGroupMembership accept. Each added or removed membership is logged as a security event
 * naming the user id and group.
 */
package dk.p2e.blanket.security;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.queries.NamedQuery;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.handler.UserHandler;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

@SuppressWarnings("unchecked")
public class GroupHelper {

    public static Vector loadGroupsAll(Connection conn) throws Exception {
	// Groups marked as deleted are left out, so they can never be matched or added.
	PreparedStatement ps = conn.prepareStatement("SELECT * FROM usergroup WHERE IsDeleted=0");
	return loadGroups(ps);
    }

    public static Vector loadGroupsUser(int UserID, Connection conn) throws Exception {
	PreparedStatement ps = conn.prepareStatement(NamedQuery.selectUserGroupSQL);
	ps.setInt(1, UserID);
	return loadGroups(ps);
    }

    /**
     * Columns are read by name, so any query passed in must return GroupID, Groupname, LDAPNAME
     * and AllowCreateUsers.
     */
    private static Vector loadGroups(PreparedStatement ps) throws Exception {
	Vector groups = new Vector();
	ResultSet rs = null;
	try {
	    rs = ps.executeQuery();
	    while (rs.next()) {
		Group g = new Group(rs.getInt("GroupID"), rs.getString("Groupname"), rs.getString("LDAPNAME"), rs.getBoolean("AllowCreateUsers"));
		groups.add(g);
	    }
	} finally {
	    DbClose.close(rs);
	}
	return groups;
    }

    public static void addGroupMembership(int UserID, Vector NewGroups, Connection conn) throws Exception {
	PreparedStatement ps = null;
	try {
	    // One prepared insert is reused for every group, with all three parameters set again on
	    // each pass; the third is always Policy.accountSystemUserID.
	    ps = conn.prepareStatement(NamedQuery.groupMemberInsert);
	    Enumeration e = NewGroups.elements();
	    while (e.hasMoreElements()) {
		Group g = (Group) e.nextElement();
		ps.setInt(1, UserID);
		ps.setInt(2, g.GroupID);
		ps.setInt(3, Policy.accountSystemUserID);
		ps.execute();

		EventHandler.addEventINFO(EventHandler.DOMAIN_SECURITY, "User " + UserID + " added to group " + g.GroupName);

	    }
	} finally {
	    DbClose.close(ps);
	}
    }

    public static void removeGroupMembership(int UserID, Vector RemoveGroups, Connection conn) throws Exception {
	PreparedStatement ps = null;
	try {
	    ps = conn.prepareStatement(NamedQuery.groupMemberRemove);
	    Enumeration e = RemoveGroups.elements();
	    while (e.hasMoreElements()) {
		Group g = (Group) e.nextElement();

		// The membership row id is looked up and copied to history before the delete runs, so the
		// copy is taken while the row still exists.
		int RecordID = DbConnection.dLookupInt("ID", DbNames.USERGRUPPE, "UserID=" + UserID + " AND GroupID=" + g.GroupID, conn);
		UserHandler.copyMembershipToHistory(RecordID, Policy.accountSystemUserID);
		ps.setInt(1, UserID);
		ps.setInt(2, g.GroupID);
		ps.execute();

		EventHandler.addEventINFO(EventHandler.DOMAIN_SECURITY, "User " + UserID + " removed from group " + g.GroupName);

	    }
	} finally {
	    DbClose.close(ps);
	}
    }

    /**
     * Returns system groups whose directory name is present in GroupsLDAP. Groups with a blank
     * directory name never match, whatever the directory holds.
     */
    public static Vector matchGroupsLDAP(Hashtable GroupsLDAP, Vector GroupsSystem) {
	Vector result = new Vector();
	Enumeration e = GroupsSystem.elements();
	while (e.hasMoreElements()) {
	    Group g = (Group) e.nextElement();
	    if (g.isLDAP() && GroupsLDAP.containsKey(g.LDAPNAME)) {
		Systemout.printldap("match fundet: " + g.GroupName);
		result.add(g);
	    }
	}
	return result;
    }

    /**
     * Returns the user's directory-backed groups whose name no longer appears in GroupsLDAP.
     * Groups without a directory name are never reported, so memberships that do not come from the
     * directory stay untouched.
     */
    public static Vector removedGroupsLDAP(Hashtable GroupsLDAP, Vector UserGroups) {
	Vector result = new Vector();
	Enumeration e = UserGroups.elements();
	while (e.hasMoreElements()) {
	    Group g = (Group) e.nextElement();
	    if (g.isLDAP() && GroupsLDAP.containsKey(g.LDAPNAME) == false) {
		Systemout.printldap("fjernede grupper: " + g.GroupName);
		result.add(g);
	    }
	}
	return result;
    }

    // alle grupper der diff fra grupper bruger allerede er oprettet i
    public static Vector newGroupsLDAP(Hashtable GroupsLDAP, Vector GroupsSystem, Vector UserGroups) {

	Vector result = new Vector();

	Vector matches = matchGroupsLDAP(GroupsLDAP, GroupsSystem);

	// Serves as a set of the directory names the user already holds; only its keys are checked.
	Hashtable userLDAP = new Hashtable();

	Enumeration e = UserGroups.elements();
	while (e.hasMoreElements()) {
	    Group g = (Group) e.nextElement();
	    if (g.isLDAP()) {
		userLDAP.put(g.LDAPNAME, g.LDAPNAME);
	    }
	}

	// Example: with directory names {A,B}, system groups A, B and C, and a user already in A, the
	// matches are A and B, and only B is returned.
	e = matches.elements();
	while (e.hasMoreElements()) {
	    Group g = (Group) e.nextElement();
	    String name = g.LDAPNAME;
	    Systemout.printldap("checking: [" + name + "]");
	    if (userLDAP.containsKey(name) == false) {
		result.add(g);
		Systemout.printsecurity(g.GroupName + " added");
	    }
	}

	return result;
    }

    // RETURNERER TRUE, HVIS BRUGEREN HAR GRUPPE MED OPRETRET BRUGERE
    public static boolean allowCreate(Vector GroupsMatching) {
	// Returns at the first group that allows user creation; an empty vector gives false.
	Enumeration e = GroupsMatching.elements();
	while (e.hasMoreElements()) {
	    Group g = (Group) e.nextElement();
	    if (g.AllowCreateUsers) {
		return true;
	    }
	}
	return false;
    }
}
