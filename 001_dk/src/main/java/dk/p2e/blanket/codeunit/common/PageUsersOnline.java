/*
 * Renders a heading and a bullet list of online users, one item per row of NamedQuery.userOnline,
 * showing the row's second column.
 */
package dk.p2e.blanket.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.database.queries.NamedQuery;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;

public class PageUsersOnline extends CodeunitPagecontent {

  @Override
  public String execute(Command command, Security user, Hashtable parameters) {

    StringBuilder list = new StringBuilder("Users online\n");

    ResultSet rs = null;
    try {
      Connection conn = command.getConnection();
      rs = conn.createStatement().executeQuery(NamedQuery.userOnline);
      list.append("<ul>\n");
      // On an error the list is returned as far as it got, so the heading still shows, possibly
      // without a closed list.
      while (rs.next()) {
        String item = "<li>" + rs.getString(2) + "\n";
        list.append(item);
      }
      list.append("</ul>\n");
    } catch (Exception e ) {
      errorRegistration(e);
    } finally {
      DbClose.close(rs);
    }

    return list.toString();
  }
}
