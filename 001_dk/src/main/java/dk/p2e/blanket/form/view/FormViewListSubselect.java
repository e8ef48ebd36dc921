/*
 * Builds an SQL subselect that returns the distinct values of one reference column, DataID by
 * default, for the records of a given form. Those records match either a saved view's stored query
 * parameters or the user's current query for that form. The where clause is always wrapped in the
 * user's record-access filter.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.CommandFactory;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.handler.QueryFactory;
import dk.p2e.util.Systemout;

public class FormViewListSubselect extends FormViewList
{	
	public FormViewListSubselect(Command _command, Security _security) {
		super(_command, _security);
	}
	
	// Subselect helper: get subselect sql e.g. subselect, subscribe
	public String getSubselectSQL(Security security, int SagID, int ViewID)
	{	return getSubselectSQL(security, SagID, "DataID", ViewID);
	}
	
	public String getSubselectSQL(Security security, int SagID, String refFieldName, int ViewID)
	{	command = CommandFactory.getListCommand(command, SagID);
		fields.parseFeltDefinition(security, command, 0);
	    
	    String dataTableName=command.tablename;
	    
	    // With a table named t, the default column gives "SELECT DISTINCT t.DataID FROM t WHERE
	    // ...", which is ready to use inside an IN clause.
	    return "SELECT DISTINCT " + dataTableName + "." + refFieldName + " FROM " + dataTableName + " WHERE " + getSecureWhereFromView(ViewID, SagID, security);
	}

	public String getSecureWhereFromView(int ViewID, int SagID, Security _security)
	{
		// A ViewID of zero or below uses the user's current query for the form instead of a saved
		// view.
		if (ViewID>0)
		{	// Use ViewID
			// The view's ViewLink value holds HTTP-style query parameters, and QueryFactory turns
			// them into a where clause for this form's fields.
			String queryParametersHttp = DbConnection.dLookup("ViewLink", DbNames.VIEW, "ViewID=" + ViewID, conn);
			String whereRaw = QueryFactory.getWhere (command, _security, fields, queryParametersHttp);
			
			return _security.wrapAllowedRecordsSQL(whereRaw, formProperties, conn);
		}
		else
		{	// Use normal queries
			String whereRaw = _security.queries.getQuery(SagID).getWhereClause();
			return _security.wrapAllowedRecordsSQL(whereRaw, formProperties, conn);
		}
	}

	/**
	 * A manual runner that connects directly without the pool, builds a command as the system user
	 * and prints the resulting subselect SQL.
	 */
	public static void main(String[] args)
	{	Policy.connectionPoolActive=false;
		DbConnection.setConnectionInformation(1, "localhost", "exampledb", "exampledbtest", "dbuser", "dbpassword");

		try
		{	Security user=SecurityFactory.getSystemUser();
			Command dummy=new Command(28);
			dummy.initialize();
		
			FormViewListSubselect test=new FormViewListSubselect (dummy, user);
	
			String sql=test.getSubselectSQL(user, dummy.SagID, 70);

			Systemout.printsql(sql);
		}
		catch (Exception e)
		{	e.printStackTrace();
		}
	}
}
