/*
 * Shows the shared maintenance warning text in normal rendering and nothing in the no-links
 * version.
 */
package dk.p2e.blanket.form.handler.contentpart;

import dk.p2e.blanket.form.server.MaintenenceWarning;

/**
* Displays the current maintenance warning message
*/
public class ContentPartMaintenceWarning extends ContentPart
{



@Override
public String render()
{
return MaintenenceWarning.getMessage();
}

@Override
public String renderNoLinks()
{
return "";
}
}
