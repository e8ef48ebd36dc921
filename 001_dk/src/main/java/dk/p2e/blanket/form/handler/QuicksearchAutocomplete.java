/*
 * Builds the SQL for quick-search autocomplete on one definition. When the cached Definition
 * enables quick search, it selects each record's Resume with its DataID in italics, filtered by an
 * escaped LIKE, the user's allowed-records clause and any status filter. Otherwise it returns a
 * query yielding a fixed refusal text.
 */
package dk.p2e.blanket.form.handler;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.ApplicationCache;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.InterfaceAutocomplete;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.util.Systemout;

import java.sql.Connection;

public class QuicksearchAutocomplete implements InterfaceAutocomplete {

	@Override
	public String getAutoCompleteQuery(String param, boolean isParamNumber, int SagID, Connection conn, Security user)
	{
		String sql = "SELECT 'Lookups not allowed'"; //default SQL in case of hackings

	    ApplicationCache cache = ServerRessources.getCache(true);
		Definition d = cache.getDefinition(SagID, conn);
		
		if(d.DOQUICKSEARCH)
		{
			String lookupTablename = d.FORMSYSTEMNAME; //the table has been accepted for lookups
			sql = "SELECT CONCAT(Resume,' <i>',CAST(DataID AS CHAR),'</i>') " +
					"FROM " + DbNames.DATA_PREFIX + lookupTablename + " WHERE Resume LIKE '%" + DbConnection.escapeSQL(param) + "%' " +
					user.getAllowedRecordsSQL(d,conn);
			
			String statusFilter = cache.getStatusFilter(SagID, false, conn);
			// The filter is joined with AND only when non-empty, so no dangling AND is left.
			if(!statusFilter.isEmpty())
			{
				sql += " AND " + statusFilter;			
			}
			Systemout.printsql(sql);
		}
		return sql;
	}



}
