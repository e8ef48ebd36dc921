package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;

 /** Handler class for form status log and status workflow log. */
public class ViewLogStatus extends ViewLog{	
	/**
	 * Show entries of the form status log
	 * @param c
	 * @param s
	 * @return output
	 */
	@Override
	public StringBuilder showList(Command c, Security s){
		// Both logs can show together; the action log needs one record, since DataID must be above
		// 0.
		boolean status=c.getDefinition().DOSTATUSLOG;
		boolean action=c.getDefinition().hasStatusActions && c.DataID>0;
		StringBuilder table=new StringBuilder();
		if(status){
			ViewLogStatusResume log=new ViewLogStatusResume();
			table.append(log.showList(c, s));
		}
		// The separator is added only when both tables are written.
		if(status && action){
			table.append("<br/>");
		}
		if(action){
			ViewLogStatusAction log=new ViewLogStatusAction();
			table.append(log.showList(c, s));
		}
		return table;
	}

}
