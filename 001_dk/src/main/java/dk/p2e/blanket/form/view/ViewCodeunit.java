/*
 * Runs the application codeunit named in the command through CodeunitPagecontentHandler and
 * returns its page content. The JavaScript imports are appended unless flagNoLinks is set.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.codeunit.CodeunitPagecontentHandler;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.util.Systemout;

import java.util.Hashtable;

/**
 * Executes application codeunits
 */
public class ViewCodeunit 
{
	public ViewCodeunit()  { }

	public StringBuilder showList(Command c, Security s, Hashtable parameters)
	{
		StringBuilder output = new StringBuilder();

		String codeunitName = c.codeunitName; 

		//Render and execute...
		Systemout.printcodeunit("Executing codeunit:"+codeunitName);
		// Whatever text the handler returns is passed on unchanged as the page body.
		String content = CodeunitPagecontentHandler.doExecuteCodeUnit(codeunitName, c, s, parameters);
		output.append(content);

		if (!c.flagNoLinks) 
			output.append(ScriptElements.jsImports(c));

		return output;
	}
}
