/*
 * Recomputes stored values for one SagID in the live database by running each field's own SQL
 * update statement. refreshValues opens a live sync Command and collects every field whose
 * getSqlUpdateDefinitions is not empty. It runs those statements one at a time, so a failing
 * statement is reported in the HTML list and the rest still run. The command's connection is
 * closed in finally whatever happens.
 */
package dk.p2e.blanket.form;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.util.Vector;

/**
 * Recalculates dynamic fields in LIVE
 * For field that uses reference from other tables like subtables, lookup lists
 * Update codes must also be provided using <code>Field.getSqlUpdateDefinitions</code>
 */
public class ValueRecalculate
{

	public static StringBuilder refreshValues(int SagID)
	{
		boolean isLive = true;
		// Setting isLive to true puts the command in live mode, and initialize is called before
		// any field definitions are parsed.
		Command c = new Command(SagID, 0, HttpNames.COMMAND_SYNC, isLive);
		c.initialize();
		StringBuilder result = new StringBuilder();
		try
		{
			// The two vectors are filled in step, so a field name and its statement share the same
			// index; the second loop depends on this.
			Vector<String> fieldNames = new Vector<String>();
			Vector<String> updateStatements = new Vector<String>();

			FieldCollection fields = new FieldCollection(); //always all fields including temporal
			fields.parseFeltDefinitionAll(c, 0);
			for (int i = 0; i < fields.size(); i++)
			{
				Field field = (Field) fields.elementAt(i);
				String update = field.getSqlUpdateDefinitions();
				if (!Parser.isEmpty(update))
				{
					fieldNames.add(field.FieldName);
					updateStatements.add(update);
				}
			}

			result.append("<h3>Updated field values</h3>").append("</br>\n");
			for (int i = 0; i < fieldNames.size(); i++)
			{
				String sql = updateStatements.get(i);
				String fieldResult = "";
				try
				{
					//insert updates values
					Systemout.println(sql);
					// Each statement runs on the command's connection. An exception becomes that
					// field's list entry, with the SQL shown beneath it.
					DbConnection.executeUpdate(sql, c.getConnection());
					fieldResult = "Updated";
				} catch (Exception e)
				{
					fieldResult = "Error: " + e.getMessage() + "</li>" + "<blockquote>" + sql + "</blockquote>";
				}
				result.append("<li>").append(fieldNames.elementAt(i)).append(": ").append(fieldResult).append("</br>\n");
			}
		} catch (Exception e)
		{
			String message = "ERROR refreshing dynamic values";
			EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, message, "SagID =" + SagID, e);
			result.append("<br/>\n").append(message);
			// An error outside the per-field try returns only this message and drops any lines
			// already built.
			return new StringBuilder(message);
		} finally
		{
			c.closeConnection();
		}
		return result;
	}
	
	

}
