/*
 * Checks whether the values submitted for a form's unique-key fields are already used by another
 * visible record of the same form. The constructor assigns the command, security, connection and
 * form definition itself. isKeyUnique loads only the active unique-part fields the user may see,
 * adds an escaped equality test for each one present in the parameters, excludes the current
 * record and records in hidden statuses, and counts what is left.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;

import java.util.Hashtable;

import javax.servlet.ServletException;

public class FormViewListDatafind extends FormViewList 
{

	public FormViewListDatafind(Command _command, Security _security)
	{
		this.command = _command;
		this.security = _security;
	
		command.fields = fields;
		this.conn = command.getConnection();
		SagID = command.SagID;		
		formProperties = command.getDefinition(SagID);
	}
	

	public boolean isKeyUnique(Hashtable parameters) throws ServletException
	{
		// The check is allowed only for forms with unique testing switched on; otherwise it
		// throws.
		if (!formProperties.DOUNIQUETEST)
			throw new ServletException();

		String where = " WHERE "
				+ DbNames.FORMFELT
				+ ".IsActive=1 AND " + DbNames.FORMFELT + ".IsUniquePart = 1 AND "
				+ DbNames.FORMFELT + ".SagID = " + command.SagID;

		String field = security.getAllowedFieldsSQL(command.SagID, command.StatusID, command.tablename, where);
		        
		fields.parseFeltDefinition(command, 0, field, command.getConnection());

		StringBuilder check = new StringBuilder();
		for (int i = 0; i < fields.size(); i++)
		{
			Field f = (Field) fields.elementAt(i);
			if (parameters.containsKey(f.getFieldName()))
			{
				f.initialize(command, this.security);
				// Each value is translated by its field before being escaped and compared.
				String value = f.translateInputValue((String) parameters.get(f.getFieldName()));
				check.append(f.FieldName + "='" + DbConnection.escapeSQL(value) + "' AND ");
			}
		}
		// Add check on present ID
		check.append(" DataID <> " + command.DataID); 
		check.append(" AND " + command.tablename + ".StatusID NOT IN (SELECT formstatus.StatusID FROM formstatus WHERE formstatus.IsHidden=1 AND formstatus.SagID="+ command.SagID + ")");

		int count = DbConnection.dLookupInt("COUNT(*)", command.tablename, check.toString(), this.conn);
		return (count == 0);
	}

}
