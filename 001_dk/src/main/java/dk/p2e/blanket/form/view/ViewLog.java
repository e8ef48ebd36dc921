/*
 * Base for log views, each of which renders its list from a command.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;

/**
 * Superclass for log views.
 */
public abstract class ViewLog 
{
	public abstract StringBuilder showList(Command c, Security s);
}
