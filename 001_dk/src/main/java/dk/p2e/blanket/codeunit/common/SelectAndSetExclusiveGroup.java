/*
 * Lets members of one configured group switch the exclusive group of their session. Without the
 * ExclusiveGroupID parameter it lists exclusive, non-deleted groups, each as a link back to this
 * command with that group's id. Following a link stores the id with setExclusiveGroupID and shows
 * a confirmation with a button to main. Any exception, including a failed permission check, is
 * shown as an error heading with its message.
 */
package dk.p2e.blanket.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.ResultSet;
import java.util.Hashtable;

public class SelectAndSetExclusiveGroup extends CodeunitPagecontent {
  static String PARAM_GROUP = "ExclusiveGroupID";

  @Override
  public String execute(Command command, Security user, Hashtable parameters) {
    ResultSet rs = null;
    try {
      // Defaults to -1 when the configuration value is absent, and only members of that group pass
      // the check.
      int GroupAllowedToChangeExlusiveGroupID = Parser.getInteger(getConfigurationValue("GroupAllowedToChangeExlusiveGroupID", "-1"));
      if (!user.hasGroup(GroupAllowedToChangeExlusiveGroupID))
        throw new Exception("Operation only permitted for GroupID " + GroupAllowedToChangeExlusiveGroupID);

      StringBuilder output = new StringBuilder();

      // The parameter's presence picks the set branch, and its value is stored exactly as Parser
      // reads it.
      if (parameters.containsKey(PARAM_GROUP)) {
        int GroupID = Parser.getInteger( parameters.get(PARAM_GROUP) );
        user.setExclusiveGroupID(GroupID);

        output.append("<h3>").append(getConfigurationValue("HeaderGroupSetSucces", "Group set")).append("</h3>");
        output.append("<a class='btn btn-default' href='main'>").append(command.language.GeneralSubmit).append("</a>");
      }
      else {
        String sql =
            "SELECT GroupID, Groupname FROM usergroup \n" +
            "WHERE usergroup.IsExclusive = 1 AND usergroup.IsDeleted = 0 \n" +
            "ORDER BY 2";

        output.append("<h3>").append(getConfigurationValue("HeaderGroupSetSelect", "Select group")).append("</h3>");
        output.append("<ul>");

        // The result set is closed in the finally block, after both success and error.
        rs = command.getConnection().createStatement().executeQuery(sql);
        while (rs.next()) {
          String url = getChangeGroupLink( rs.getInt(1), rs.getString(2) );
          output.append("<li>").append(url).append("</li>");
        }
        output.append("</ul>");
      }

      return output.toString();
    } catch (Exception e) {
      return "<h3>Error</h3><p>" + e.getMessage() + "</p>";
    } finally {
      DbClose.close(rs);
    }
  }

  private String getChangeGroupLink(int groupID, String Group) {
    String url = "?command=dk.p2e.blanket.codeunit.common.SelectAndSetExclusiveGroup&" + PARAM_GROUP + "=" + groupID;
    return "<a href='" + url + "'>" + Group + "</a>";
  }
}
