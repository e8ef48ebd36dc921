/*
 * Embeds a form's list in a dashboard by parsing a stored list URL. Query-prefixed parameters
 * become list parameters, and SagID selects the form. FormViewListWidget draws the list, with a
 * page size taken from maxLength.
 */
package dk.lanlarex.dashboard;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.CommandFactory;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.view.FormViewListWidget;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.Parser;

import java.util.Hashtable;

public class WidgetListCommand extends Widget {

	String urlParameters;

	public WidgetListCommand(String urlParameters) {
		this.urlParameters = urlParameters;
	}

	@Override
	public String renderInner(Command c, Security s) {
		int SagID = 0;
		Hashtable params = new Hashtable();
		
		// Only %20 and &amp; are decoded, so an HTML-escaped link still splits on plain
		// ampersands.
		urlParameters = urlParameters.replace("%20", " ");
		urlParameters = urlParameters.replace("&amp;", "&");
		// Only the text after the first '?' is parsed. For example, main?command=list&SagID=5
		// yields command=list and SagID=5.
		String[] parts = urlParameters.split("\\?")[1].split("&");
		for(int i = 0; i < parts.length; i++) {
			String[] nv = parts[i].split("=");
			String name = nv[0];
			String value = nv.length > 1 ? nv[1] : "";
			
			// Query-prefixed names pass through, except QUERY_NEW. A part with no '=' gets an
			// empty value, and names other than SagID are ignored.
			if (name.startsWith(HttpNames.QUERY_PREFIX)) {
				if (!name.equals(HttpNames.QUERY_NEW)) {
					params.put(name, value);
				}
			} else if (name.equals("SagID")) {
				SagID = Parser.getInteger(value);
			}
		}
		
		
		// A maxLength of zero or less falls back to a page size of 10 rows.
		int listLength = maxLength > 0 ? maxLength : 10;
		params.put(HttpNames.PAGE_SIZE, "" + listLength);
		
		
		if (SagID > 0) {
			Command listCommand = CommandFactory.getListCommand(c, SagID);
			FormViewListWidget table = new FormViewListWidget(listCommand, s);
	
			return this.getTitleHeader() + table.showList(params);			
		}
		
		
		
		// Reached when no SagID parameter produced a value above zero.
		return "No SagID configured";
	}

}
