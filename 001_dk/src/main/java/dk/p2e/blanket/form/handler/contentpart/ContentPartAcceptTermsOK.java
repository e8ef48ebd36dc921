/*
 * Handles acceptance of the usage terms: it marks the current user as having accepted, both in the
 * user table and on Security, then returns the main menu list as page content.
 */
package dk.p2e.blanket.form.handler.contentpart;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.view.ViewMainMenu;

import java.util.Hashtable;

public class ContentPartAcceptTermsOK extends CodeunitPagecontent
{



public ContentPartAcceptTermsOK()
{
// The simple menu is turned off for this page.
displaySimpleMenu=false;
}



@Override
public String execute(Command command, Security security, Hashtable parameters)
{
try
{
String sql="UPDATE user SET AcceptedTerms=1 WHERE UserID="+security.getUserID();
DbConnection.executeUpdate(sql,command.getConnection());
// An exception in the update skips this line, so the flag stays as it was.
security.acceptUsageTerms=true;
}
catch (Exception e)
{
}

command.contentHeader.clear();
ViewMainMenu v=new ViewMainMenu();
StringBuilder s=v.showList(command, security);
return s.toString();
}


}
