/*
 * Abstract base for HTML fragments built from an optional Command and Security, where subclasses
 * implement render and renderNoLinks falls back to it.
 */
package dk.p2e.blanket.form.handler.contentpart;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;

public abstract class ContentPart
{
Command c;
Security s;

public ContentPart()
{
}
public ContentPart(Command c)
{
this.c=c;
}
public ContentPart(Security s)
{
this.s=s;
}
public ContentPart(Command c,Security s)
{
this.c=c;
this.s=s;
}

public abstract String render();
public String renderNoLinks()
{
return render();
}
}
