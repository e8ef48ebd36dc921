/*
 * Lists the views the current user saved for one form, sorted by title, as clickable links read
 * from the userview table through the inherited getData.
 */
package dk.lanlarex.dashboard;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;

import java.util.ArrayList;

public class WidgetPersonalViews extends WidgetQuery {


	public WidgetPersonalViews() {
		layoutWidth = 1;
		layoutHeight = 2;
		
	}
	
	/**
	 * Not cached, since the rows are filtered by the current user's ID.
	 */
	@Override
	public boolean useCache() {
		return false;
	}

	
	@Override
	public String renderInner(Command c, Security s) {
		int targetSagID = c.getDefinition(solution).FORMID;
		// The target form ID is resolved first because the SQL filters on it.
		sqlStatement = getViewsSql(c, s, 10, targetSagID);
		    
	    ArrayList<ArrayList<String>> data = getData(c, s);

	    // The link contains all the relevant information, so we only use a blank template.
		return getTitleHeader()+ DataRenderer.renderListClickable("", data);
	}
	
	
	
	private String getViewsSql(Command c, Security s, int length, int targetSagID) {
		// ViewLink is selected as the first column. With the blank template given to the renderer,
		// the stored link is the whole target.
		return "SELECT ViewLink, ViewTitle FROM userview "+
				" WHERE SagID="+targetSagID+" AND UserID="+s.getUserID()+
				" ORDER BY ViewTitle "+
				getQueryLimit();
	}
	


}
