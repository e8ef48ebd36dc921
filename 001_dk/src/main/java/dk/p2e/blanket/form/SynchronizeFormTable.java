/*
 * Creates or updates the subtable that belongs to one field of a form's data table. Its name is
 * the main table name, then DbNames.SUBTABLE_PREFIX, then the lowercased field system name.
 * changeTable parses the definitions for the given field id and points c.tablename at the subtable
 * while the shared field-structure calls run. It then restores the main table name. Failures go
 * into the returned text and the event log and are not thrown.
 */
package dk.p2e.blanket.form;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.DbStructure;
import dk.p2e.blanket.logging.EventHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * Table structure administration
 */
public class SynchronizeFormTable
{

	public String changeTable(Command c, int feltID, String fieldsysname)
	{
		StringBuilder output = new StringBuilder();

		Connection conn = c.getConnection();

		String tablename = c.tablename;
		FieldCollection fields = new FieldCollection();
		fields.parseFeltDefinitionAll(c, feltID);

		//---- undertabel
		//overskriv c med undertabels tablename og felt
		String subtablename = tablename + DbNames.SUBTABLE_PREFIX + fieldsysname.toLowerCase();
		// c is the only table reference the field-structure calls below receive; the main name is
		// put back once both branches have finished.
		c.tablename = subtablename;
		//caution subtablename added instead of fieldsysname


		output.append("- Undertabel " + tablename + " opdateres\n");
		// A missing subtable is created with getCreateTableData, whereas main tables use
		// getCreateFormData.
		Hashtable metadata = DbStructure.getTableMetadata(conn, subtablename);
		if (metadata == null)
		{
			try
			{
				DbConnection.execute(DbStructure.getCreateTableData(subtablename, conn), conn);
				output.append(fields.structureCreateFields(c));
				output.append("- Undertabellen er oprettet\n");
				EventHandler.addEventINFO(EventHandler.DOMAIN_SYNCHRONIZE, "Subtable created: " + tablename);
			} catch (SQLException ex)
			{
				output.append("Problem med oprettelse af undertabel: " + ex.toString());
				EventHandler.addEvent(EventHandler.DOMAIN_SYNCHRONIZE, EventHandler.SEVERITY_CRITICAL, "Subtable creation failed: " + tablename, null, ex);
			}
		}
		else
		{
			try
			{
				output.append(fields.structureUpdateFields(c, metadata));
				output.append("- Undetabelfelter er nu opdaterede\n");
				EventHandler.addEventINFO(EventHandler.DOMAIN_SYNCHRONIZE, "Subtable synchronized: " + tablename);
			} catch (SQLException eex)
			{
				output.append("Problem med ændring af felter: " + eex.toString());
				EventHandler.addEvent(EventHandler.DOMAIN_SYNCHRONIZE, EventHandler.SEVERITY_CRITICAL, "Structure synchronization failed: " + tablename, null, eex);
			}
		}
		// Reached after either branch, because both branches catch their SQLException, so the
		// caller's command gets its main table name back.
		c.tablename = tablename;

		return output.toString();
	}
}
