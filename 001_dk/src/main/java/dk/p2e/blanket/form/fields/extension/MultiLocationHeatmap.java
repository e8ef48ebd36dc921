/*
 * Page-content codeunit that renders the heatmap list by passing the command, user and parameters
 * to MultiLocationHeatmapView and returning its text.
 */
package dk.p2e.blanket.form.fields.extension;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.view.MultiLocationHeatmapView;

import java.util.Hashtable;

public class MultiLocationHeatmap extends CodeunitPagecontent
{
	public String execute(Command c, Security user, Hashtable parameters) 
	{
		MultiLocationHeatmapView heatmap = new MultiLocationHeatmapView(c,user);
		StringBuilder s = heatmap.showList(parameters);
		
		return s.toString();
	}
}
