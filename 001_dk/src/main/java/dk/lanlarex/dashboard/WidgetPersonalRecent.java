/*
 * Lists the records of one form that the current user opened most recently, newest first, each
 * linking to its edit page. It replaces the inherited SQL with one built from the form's data
 * table and its access-log table. It then reuses getData and a clickable list renderer.
 */
package dk.lanlarex.dashboard;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;

import java.util.ArrayList;

public class WidgetPersonalRecent extends WidgetQuery {


	public WidgetPersonalRecent() {
		layoutWidth = 2;
		layoutHeight = 2;
	}
	
	/**
	 * Caching is off because the SQL is built per call with the current user's ID.
	 */
	@Override
	public boolean useCache() {
		return false;
	}

	
	
	@Override
	public String renderInner(Command c, Security s) {
		// sqlStatement must be assigned before getData runs, because getData reads that field.
		sqlStatement = getRecentSql(c, s, 10);
		int targetSagID = c.getDefinition(solution).FORMID;
		String urlTemplate = "main?command=edit&SagID="+targetSagID+"&DataID=";
		
	    ArrayList<ArrayList<String>> data = getData(c, s);

		return getTitleHeader() + DataRenderer.renderListClickable(urlTemplate, data);
	}
	
	
	
	private String getRecentSql(Command c, Security s, int length) {

		String tableName = c.getDefinition(solution).getDbTableName();
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT DISTINCT data.DataID, data.Resume ");
		builder.append(" FROM ").append(tableName).append(" as data ");
		// The log table name is the data table name plus ACCESSLOG_POSTFIX. Joining on DataID with
		// DISTINCT lists a record once, even when it was opened many times.
		builder.append(" JOIN ").append(tableName).append(DbNames.ACCESSLOG_POSTFIX).append(" as logs ");
		
		builder.append(" ON data.DataID = logs.DataID ");
		builder.append(" WHERE logs.UserID = ").append(s.getUserID());
		builder.append(" ORDER BY  logs.AccessedAt DESC ");
		builder.append(getQueryLimit());
		
		return builder.toString();
	}


}
