/*
 * Shows user editors and administrators the active users per exclusive group. It can drill down to
 * the users of one group or to the group memberships of one user. execute dispatches on request
 * parameters, and the links built by getLocalLink point back to this command with one of those
 * parameters, which chains the three views together. Viewers who have exclusive groups are limited
 * to them through SQL conditions built from getExclusiveGroupListSql. Query errors go to
 * errorRegistration, and whatever HTML was built so far is still returned.
 */
package dk.p2e.blanket.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

public class PageUsersByGroup  extends CodeunitPagecontent {

  @Override
  public String execute(Command command, Security user, Hashtable parameters) {

    // Checked before any parameter is read, so no view is reachable without one of these two
    // roles.
    if (!user.isUserEditor() && !user.isAdministrator())
      return "Insufficient permissions to display list of users";

    // If both a user id and a group id are present, the user view wins.
    String UserID = (String)parameters.get(HttpNames.REF_USERID);
    if (UserID != null)
      return getItemUser(command, user, UserID);

    String GroupID = (String)parameters.get(HttpNames.REF_GROUPID);
    if (GroupID != null)
      return getItemGroup(command, user, GroupID);

    return getList(command, user);
  }

  private String getItemUser(Command command, Security user, String UserID) {
    int userID = Parser.getInteger(UserID);

    // Static SQL check. no need to check query parameter access.
    String where = "UserID=" + userID;
    // With exclusive groups, the target user must also belong to one of them: by membership under
    // advanced group security, otherwise by the user's own ExclusiveGroup column. The else pairs
    // with the inner if, so neither condition is added when the viewer has no exclusive group.
    if (user.hasExclusiveGroup())
      if (Policy.doAdvancedGroupSecurity)
        where += " AND user.UserID IN (SELECT usergroupmember.UserID FROM usergroupmember WHERE GroupID IN " + user.getExclusiveGroupListSql() + " )";
      else
        where += " AND user.ExclusiveGroup IN " + user.getExclusiveGroupListSql();

    String userFullName = DbConnection.dLookup("Name", "user", where, command.getConnection());
    // A null name covers both a missing user and one outside the viewer's groups, and both give
    // the same denial.
    if (userFullName == null)
      return "Permission denied";

    ResultSet rs = null;
    PreparedStatement ps = null;
    StringBuilder list = new StringBuilder("<hr>Groups for: " + userFullName + "<hr>\n");

    try {
      Connection conn = command.getConnection();

      // Lists the groups the user is a member of through usergroupmember, sorted by group name.
      String NamedQueryUserItemGroup = " SELECT usergroup.GroupID, usergroup.Groupname FROM usergroupmember INNER JOIN usergroup ON usergroupmember.GroupID = usergroup.GroupID  WHERE usergroupmember.UserID = ? ORDER BY 2 ";
      ps = conn.prepareStatement(NamedQueryUserItemGroup);
      ps.setInt(1, userID);
      rs = ps.executeQuery();

      list.append("<table>\n");
      // Only the group name in column 2 is shown; groups are not turned into links.
      while (rs.next()) {
        String group = rs.getString(2);
        list.append("<tr><td>" + group + "</td></tr>\n");
      }
      list.append("</table>\n");

      list.append("<hr>\n");
    } catch (Exception e) {
      errorRegistration(e);
    } finally {
      DbClose.close(ps);
      DbClose.close(rs);
    }

    return list.toString();
  }

  private String getItemGroup(Command command, Security user, String GroupID) {
    int groupID = Parser.getInteger(GroupID);

    String groupName = ANYGROUP;
    // A group id of 0 or below keeps the ANYGROUP heading. Viewers limited to exclusive groups may
    // continue only if they are administrators.
    if (groupID > 0) {
      String where = "GroupID = " + groupID;
      if (user.hasExclusiveGroup())
        where += " AND GroupID IN " + user.getExclusiveGroupListSql();

      groupName = DbConnection.dLookup("Groupname", "usergroup", where, command.getConnection());
      if (groupName == null)
        return "Permission denied";
    } else
      if (user.hasExclusiveGroup() && !user.isAdministrator())
        return "Permission denied";

    ResultSet rs = null;
    PreparedStatement ps = null;
    StringBuilder list = new StringBuilder("<hr>Users in: " + groupName + "<hr>\n");

    try {
      Connection conn = command.getConnection();
      // Binds the group id to user.ExclusiveGroup, so an id of 0 lists the active users whose
      // ExclusiveGroup is 0.
      ps = conn.prepareStatement(sqlItemGroup);
      ps.setInt(1, groupID);
      rs = ps.executeQuery();

      list.append("<table>\n");
      list.append("<tr><th>User name</th><th>Permissions</th></tr>\n");
      while (rs.next()) {
        StringBuilder roles = new StringBuilder();
        // Each true flag adds a bracketed tag; a user with IsUserEditor and IsAnalyst set shows
        // "[UserEditor] [Analyst] ". ReadOnly is 1 minus the highest AllowWrite over the user's
        // groups' form permissions. A user in no such group gets NULL, which getBoolean reads as
        // false.
        if (rs.getBoolean("ReadOnly") ) roles.append("[Reader] ");
        if (rs.getBoolean("IsDataReadOnly")) roles.append("[ReadOnly] ");
        if (rs.getBoolean("IsUserEditor"  )) roles.append("[UserEditor] ");
        if (rs.getBoolean("IsAnalyst")) roles.append("[Analyst] ");

        // Column 2 is the name shown, and column 1 is the UserID passed in the link that opens the
        // user view.
        String userItem = getLocalLink(rs.getString(2), HttpNames.REF_USERID, rs.getString(1));
        list.append("<tr><td>" + userItem + "</td><td>" + roles + "</td></tr>\n");
      }
      list.append("</table>\n");

      list.append("<hr>\n");
    } catch (Exception e) {
      errorRegistration(e);
    } finally {
      DbClose.close(ps);
      DbClose.close(rs);
    }

    return list.toString();
  }

  private String getList(Command command, Security user) {
    String sqlq  = sqlList;
    // The literal 1=1 in sqlList is the placeholder swapped for the group filter; without
    // exclusive groups it stays and matches every row.
    if (user.hasExclusiveGroup())
      sqlq = sqlq.replace("1=1", "usergroup.GroupID IN " + user.getExclusiveGroupListSql());

    StringBuilder list = new StringBuilder("<hr>Active users per member group<hr>\n");

    ResultSet rs = null;
    try {
      Connection conn = command.getConnection();
      rs = conn.createStatement().executeQuery(sqlq);

      list.append("<table>\n");
      list.append("<tr><th>Group name</th><th>Total</th><th>Readers</th></tr>\n");
      while (rs.next()) {
        String groupid = rs.getString("GroupID");
        String group   = rs.getString("Groupname");
        String count   = rs.getString("CountAll");
        // A zero reader count shows an empty cell rather than 0, and a NULL sum also reads as 0
        // through getInt.
        String readOnlyStr = "";
        int readOnly = rs.getInt("ReadOnly");
        if (readOnly > 0) readOnlyStr = "" + readOnly;

        // Users whose ExclusiveGroup has no usergroup row come back from the LEFT JOIN with a NULL
        // name; they are shown as ANYGROUP and linked with group id 0.
        if (group == null) {
          group = ANYGROUP;
          groupid = "0";
        }
        list.append("<tr><td>" + getLocalLink(group, HttpNames.REF_GROUPID, groupid) + "</td><td>" + count + "</td><td>" + readOnlyStr + "</td></tr>\n");
      }
      list.append("</table>\n");
      list.append("<hr>\n");

    } catch (Exception e ) {
      errorRegistration(e);
    } finally {
      DbClose.close(rs);
    }

    return list.toString();
  }

  /**
   * Builds a relative link back to this command with one parameter, and inserts the name as the
   * link text without change.
   */
  private String getLocalLink(String name, String parameter, String value) {
    String link = "?command=dk.p2e.blanket.codeunit.common.PageUsersByGroup&" + parameter + "=" + value;
    return "<a href='" + link + "'>" + name + "</a>";
  }

  /**
   * Counts active users per ExclusiveGroup as CountAll and sums their ReadOnly flags from the same
   * subquery as sqlItemGroup. GROUP BY 1 groups on GroupID, and ORDER BY 2 sorts by group name.
   * The text must keep 1=1, because getList replaces it.
   */
  static final String sqlList =
" SELECT GroupID, Groupname, COUNT(*) as CountAll, SUM(countoperational.ReadOnly) as ReadOnly  FROM user LEFT JOIN (SELECT u.UserID, (1 - MAX(fp.AllowWrite)) as ReadOnly FROM user as u JOIN usergroupmember AS ugm ON ugm.UserID = u.UserID JOIN formpermission AS fp ON fp.GroupID = ugm.GroupID GROUP BY 1 ) as countoperational ON user.UserID = countoperational.UserID  LEFT JOIN usergroup ON user.ExclusiveGroup = usergroup.GroupID  WHERE user.IsActive=1 AND 1=1  GROUP BY 1  ORDER BY 2 ";

  static final String sqlItemUser =
" SELECT usergroup.GroupID, usergroup.Groupname FROM usergroupmember INNER JOIN usergroup ON usergroupmember.GroupID = usergroup.GroupID  WHERE usergroupmember.UserID = ? ORDER BY 2 ";

  /**
   * getItemGroup reads UserID and Name by position as columns 1 and 2, so their order must stay.
   */
  static final String sqlItemGroup =
" SELECT user.UserID, user.Name, user.IsDataReadOnly, user.IsUserEditor, user.IsAnalyst, countoperational.ReadOnly  FROM user LEFT JOIN (SELECT u.UserID, (1 - MAX(fp.AllowWrite)) as ReadOnly FROM user as u JOIN usergroupmember AS ugm ON ugm.UserID = u.UserID JOIN formpermission AS fp ON fp.GroupID = ugm.GroupID GROUP BY 1 ) as countoperational ON user.UserID = countoperational.UserID  WHERE user.ExclusiveGroup = ? AND user.IsActive=1 ORDER BY 2 ";


  /**
   * Used both as the heading in getItemGroup and as the link text in getList.
   */
  static final String ANYGROUP = "--- N/A ---";
}
