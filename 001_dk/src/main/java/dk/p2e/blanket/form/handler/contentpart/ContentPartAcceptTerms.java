/*
 * Renders the usage-terms page from configured text, with a yes button that runs the accept
 * handler and a no button that logs out.
 */
package dk.p2e.blanket.form.handler.contentpart;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.html.ElementCommand;

public class ContentPartAcceptTerms extends ContentPart
{
static final String configMessage="Content.UsageAndLegalTerms";
Command c;

public ContentPartAcceptTerms(Command command)
{
this.c=command;
}


@Override
public String render()
{
// A line that starts with an asterisk becomes a list item, then each remaining newline gets a br
// tag; e.g. "a\n*b" becomes "a<br>\n<li>b".
String message=c.getSystemConfigurationValue(configMessage).replace("\n*", "\n<li>").replace("\n", "<br>\n");
String okLink="main?command="+ContentPartAcceptTermsOK.class.getName();
String noLink="login?logout=true";
return "<p>"+message+"</p>" +
"<p>" +
ElementCommand.wrapCodeunitButton(c.language.BooleanTrue,okLink) +
ElementCommand.wrapCodeunitButton(c.language.BooleanFalse,noLink) +
"</p>" +
"<style>#LanlaRexPage { display: none; }"+"</style>" +
"<br>"
;
}

}
