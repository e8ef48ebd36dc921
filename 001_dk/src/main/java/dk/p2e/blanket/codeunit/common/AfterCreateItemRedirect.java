/*
 * Redirects the browser to a configured URL after an item's first save, appending the item's
 * DataID when the URL ends with '='.
 */
package dk.p2e.blanket.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitFormevents;
import dk.p2e.util.Parser;

public class AfterCreateItemRedirect extends CodeunitFormevents {

	String url;
	
	@Override
	public boolean afterUpdateRedirectActive() {
		try {
			String revisionNr = getItemFieldValue("Revision");
			// A Revision above 1 means a later save, so no redirect happens; any exception also
			// turns the redirect off.
			if (Parser.getInteger(revisionNr)>1) return false;
			url = getConfigurationValue();
			if (!url.isEmpty()) return true;
			return false;
		}catch (Exception e){
			return false;
		}		
	}

	@Override
	public String afterUpdateRedirectContent() {
		if (url.endsWith("=")) url+=c.DataID;
		return "<h3>Redirecting to <a href='"+url+"'>"+url+"</a></h3>" + "<script language='JavaScript'>window.location = '"+url+"';</script>";
	}

	
}
