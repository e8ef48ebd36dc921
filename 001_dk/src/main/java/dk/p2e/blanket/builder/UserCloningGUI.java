/*
 * Renders a page that lets an administrator or user editor create a new user by cloning. The name,
 * email and selected groups are posted back and passed to UserCloningLogic.userClone. Until a
 * clone succeeds, the form is shown again with the entered values and one checkbox for each group
 * of the current user. After a success, only the success message is shown. Any other user gets
 * only an error string.
 */
package dk.p2e.blanket.builder;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

public class UserCloningGUI extends CodeunitPagecontent
{
    /**
     * These request parameter names are shared by the form fields written here and the values read
     * back in execute.
     */
    static String httpName = "newUserName";
    static String httpEmail = "newUserEmail";
    static String httpGroups = "newUserGroups";
    
    @Override
    public String execute(Command c, Security user, Hashtable parameters)
    {
        if (user.isAdministrator() || user.isUserEditor())
        {
            StringBuilder s = new StringBuilder();
            boolean creationComplete = false;
            
            // A missing parameter becomes empty, so a clone is attempted only when both name and
            // email are non-empty.
            String name = parameters.containsKey(httpName) ? (String) parameters.get(httpName) : "";
            String email = parameters.containsKey(httpEmail) ? (String) parameters.get(httpEmail) : "";
            
            if (name.length() > 0 && email.length() > 0)
            {
                // If the groups parameter is absent, groups is null and is passed on unchanged.
                String groups = (String) parameters.get(httpGroups);
                
                try 
                {
                    UserCloningLogic.userClone(user, name, email, groups, c.getConnection());
                    s.append("<h3 class='systemmessage'>" + c.language.UserCloneSucces + "</h3>");                    
                    s.append(c.language.UserCloneSuccesMessage);
                    // Set only after userClone returns, so the form is skipped only on success.
                    creationComplete = true;
                }
                
                catch (Exception e)
                {
                    e.printStackTrace();
                    s.append("<h3 class='systemwarning'>" + c.language.UserCloneFailed + "</h3>");
                    // On failure the exception message is shown under a warning, and the form
                    // follows below it so the user can retry.
                    s.append(e.getMessage());
                }
            }
            
            
            // Input fields
            if (!creationComplete)
            {
                s.append("<h3 class='systemmessage'>" + c.language.UserCloneHeader + "</h3>");
                s.append("<form method=\"post\">");
                // The hidden command value is the text between the first and second "=" of
                // Policy.serviceUserCloningURL, e.g. "…?command=clone" gives "clone", so the
                // posted form carries that command.
                s.append(ElementInput.htmlHidden("command", Policy.serviceUserCloningURL.split("=")[1]));
                s.append("<table>");
                s.append("<tr>");
                s.append("<th>"); 
                s.append(c.language.UserCloneParamName);
                s.append("</th>");
                s.append("<td>");
                s.append(ElementInput.htmlInput(httpName, name, 30, true));
                s.append("</td>");
                s.append("</tr>");
                s.append("<tr>");
                s.append("<th>"); 
                s.append("Email");
                s.append("</th>");
                s.append("<td>");
                s.append(ElementInput.htmlInput(httpEmail, email, 30, true));
                s.append("</td>");
                s.append("</tr>");
                s.append("<tr>");
                s.append("<th colspan=2>"); 
                s.append(c.language.UserCloneParamGroups);
                s.append("<br>\n");
                s.append("</th>");
                s.append("</tr>");
                s.append("<tr>");
                s.append("<td colspan=2>"); 
                // Only groups that the logged-in user belongs to are offered.
                s.append(getUserGroups(user.getUserID(), c.getConnection()));
                s.append("</td>");
                s.append("</tr>");
                s.append("<tr>");
                s.append("<td colspan=2 align=right>");
                s.append(ElementInput.htmlSubmitButton(c.language.UserCloneHeader, email));
                s.append("</td>");
                s.append("</tr>");
                s.append("</table>");
                s.append("</form>");
            }
            
            return s.toString();
        }
        else
        {
            return "Error: Operation not allowed";
        }
    }
    
    /**
     * Lists the user's groups through their membership rows, skipping rows with IsDeleted set,
     * sorted by group name.
     */
    static String selectGroups = "SELECT usergroup.GroupID, Groupname FROM usergroup JOIN usergroupmember ON usergroup.GroupID = usergroupmember.GroupID WHERE usergroupmember.UserID=? AND IsDeleted=0 ORDER BY Groupname";
    
    public static String getUserGroups(int UserID, Connection conn)
    {
        StringBuilder s = new StringBuilder();
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = conn.prepareStatement(selectGroups);
            ps.setInt(1, UserID);
            rs = ps.executeQuery();
            boolean first = true;
            while (rs.next())
            {
                // Every checkbox shares the httpGroups name and takes the group ID and group name
                // from the query.
                s.append(ElementInput.htmlCheckboxNamed(httpGroups, rs.getString(1), rs.getString(2), first) + "<br/>\n");
                first = false;
            }
        }
        catch (Exception e)
        {
            // On a query error, the checkboxes built so far are still returned.
            e.printStackTrace();
        }
        finally 
        {
            DbClose.close(rs);
            DbClose.close(ps);
        }
        
        return s.toString();
    }
    
    /**
     * Prints the group checkboxes for user ID 1 over a live connection, with the pool off and
     * exception debugging on.
     */
    public static void main(String[] args)
    {
        Policy.connectionPoolActive = false;
        Policy.debugExceptions = true;

        Connection conn = null;
        try
        {
            conn = DbConnection.getConnectionLive();
            System.out.println(getUserGroups(1, conn));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            DbClose.close(conn);
        }
    }
}
