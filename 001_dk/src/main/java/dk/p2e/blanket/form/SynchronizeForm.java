/*
 * Copies a form definition from the design database to the live one and builds or alters the data
 * tables that the definition describes. synchronizeDefinition runs in one transaction with
 * constraints turned off. It passes each definition table to transferLines, which deletes the
 * target rows for the SagID and then copies the source rows back in. synchronizeDataStorage
 * creates or alters the form's main data table from the parsed fields. Only if that step succeeds
 * does it mark the definition state and add indexes, then add the side tables that the Definition
 * flags ask for. Each side-table helper appends an OK or FAILED line to a shared StringBuilder and
 * logs any exception instead of throwing it.
 */
package dk.p2e.blanket.form;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.DbNamesState;
import dk.p2e.blanket.database.DbStructure;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.logging.EventHandler;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * Table structure administration
 */
public class SynchronizeForm
{

	/**
	 * Deploys the definition rows of one SagID from the test (design) database into the same
	 * tables of the connection's (live) database. It returns a progress log. If an SQLException reaches this method, it prints
	 * the stack trace, rolls the transaction back and returns the log gathered so far.
	 */
	public static String synchronizeDefinition(int SagID, Connection conn)
	{
		StringBuilder output = new StringBuilder("");
		try
		{
			output.append("Transferring structure data\n");
			// With autocommit off, every delete and insert below joins one transaction, so the
			// rollback in the catch block undoes all tables together. Without this, each statement
			// would commit on its own and a failure could leave live half copied.
			conn.setAutoCommit(false); // ENABLE COMMIT FOR ALL OR NONE APPROACH

			// Constraints are turned off before any table is touched, so the deletes and inserts
			// are not rejected while related tables are only partly copied.
			DbConnection.execute(DbConnection.DB_CONSTRAINTS_DISABLE(), conn);

			//tables from TEST to LIVE
			output.append(transferLines(SagID, DbNames.FORM, conn));
			// Each call throws on failure, so the first failing table skips the remaining tables,
			// the re-enable and the commit, and control goes straight to the rollback.
			output.append(transferLines(SagID, DbNames.FORMPAGE, conn));
			output.append(transferLines(SagID, DbNames.FORMFELT, conn));
			output.append(transferLines(SagID, DbNames.FORMFELTLOOKUP, conn));
			output.append(transferLines(SagID, DbNames.FORMFELTKATEGORI, conn));
			output.append(transferLines(SagID, DbNames.FORMFELTCHOICE, conn));
			output.append(transferLines(SagID, DbNames.FORMSTATUS, conn));
			output.append(transferLines(SagID, DbNames.FORMSTATUSFLOW, conn));
			output.append(transferLines(SagID, DbNames.FORMSTATUSACTION, conn));
			output.append(transferLines(SagID, DbNames.FORMSTATUSDEPEND, conn));
			output.append(transferLines(SagID, DbNames.FORMSTATUSROUTING, conn));
			output.append(transferLines(SagID, DbNames.FORMVARIANT, conn));
			output.append(transferLines(SagID, DbNames.FORMVARIANTFELT, conn));
			output.append(transferLines(SagID, DbNames.FORMPERMISSION, conn));
			output.append(transferLines(SagID, DbNames.FORMTEMPLATE, conn));
			output.append(transferLines(SagID, DbNames.FORMCONFIG, conn));

			// Constraints are turned back on before the commit; if this statement throws, the
			// whole transfer is rolled back as well.
			DbConnection.execute(DbConnection.DB_CONSTRAINTS_ENABLE(), conn);
			conn.commit();
			// Autocommit is set back on in both the success path and the rollback path, so the
			// connection leaves this method in autocommit mode either way.
			conn.setAutoCommit(true); //RELEASE
			output.append("\nDesign-Live synchronization completed\n");
		} catch (SQLException ex)
		{
			ex.printStackTrace();
			// The error is only added to the returned log; no exception leaves this method, so
			// callers must read the text to learn of a failure.
			output.append("- Error: " + ex.getMessage() + "\n");
			try
			{
				// A failure while rolling back is only printed, and the log gathered so far is
				// still returned.
				conn.rollback();
				conn.setAutoCommit(true); //RELEASE
			} catch (SQLException rex)
			{
				rex.printStackTrace();
			}
		}
		return output.toString();
	}

	/**
	 * Replaces the target table's rows for SagID with the source rows. An SQLException is logged
	 * and rethrown, so the caller can roll back the whole transfer.
	 */
	private static String transferLines(int SagID, String tablename, Connection conn) throws SQLException
	{
		try
		{
			// The source is qualified with the test database name; the target is unqualified and
			// resolves against the connection's current database.
			String tableSource = DbConnection.getNameTestDb() + "." + tablename; //TEST
			String tableTarget = tablename;
			// Deleting the target rows for this SagID first means a repeated run replaces rows
			// instead of adding duplicates.
			DbConnection.executeUpdate(DbStructure.deleteLinesSql(SagID, tableTarget), conn);
			String copy = DbStructure.copyLinesSql(SagID, tableSource, tableTarget);
			// Live adds a codeunit's missing configuration defaults itself (Definition.getConfiguration),
			// under ids of its own that the design's rows may hold too: those are copied without their ids.
			if (tablename.equals(DbNames.FORMCONFIG))
				copy = "INSERT INTO " + tableTarget + " (SagID,ConfigName,ConfigValue,UUID,InSync) SELECT SagID,ConfigName,ConfigValue,UUID,InSync FROM " + tableSource + " WHERE SagID = " + SagID;
			DbConnection.executeUpdate(copy, conn);
			return ("- Moving data from " + tableSource + " to " + tableTarget + "\n");
		} catch (SQLException ex)
		{
			EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, "Data transfer failed for: " + tablename, null, ex);
			throw ex;
		}
	}

	/**
	 * Synchronizes the object structure and data storage
	 * @param SagID Project (form) id
	 * @param tablename Table name
	 * @param conn Connection
	 * @param c Command
	 * @return Summary of success or failures
	 */
	public static String synchronizeDataStorage(int SagID, String tablename, Connection conn, Command c)
	{
		StringBuilder output = new StringBuilder();

		FieldCollection fields = new FieldCollection();
		// The fields collection filled here is what structureCreateFields and
		// structureUpdateFields act on below, so it must be parsed before either branch runs.
		fields.parseFeltDefinitionAllUncached(c, 0); //always before using any commands

		output.append(ElementContent.wrapTableHeader("Synchronizing table " + tablename) + "\n");

		//----- data------
		boolean tableSynchronizationOk = false;
		// A null result is taken to mean the table does not exist. In that case the table is
		// created and every field is added; otherwise the existing column metadata is handed to
		// the update step.
		Hashtable metadata = DbStructure.getTableMetadata(conn, tablename);
		if (metadata == null)
		{
			try
			{
				// Fields are added only after the table itself has been created. If adding them
				// throws, the table stays but tableSynchronizationOk stays false, and the later
				// steps are skipped.
				DbConnection.execute(DbStructure.getCreateFormData(tablename, conn), conn);
				output.append(wrapResultLines(fields.structureCreateFields(c)));
				output.append(ElementContent.wrapSystemMessage("Table and all fields created\n"));
				EventHandler.addEventINFO(EventHandler.DOMAIN_SYNCHRONIZE, "Main table created: " + tablename);
				tableSynchronizationOk = true;
			} catch (SQLException ex)
			{
				EventHandler.addEvent(EventHandler.DOMAIN_SYNCHRONIZE, EventHandler.SEVERITY_CRITICAL, "Structure synchronization failed: " + tablename, null, ex);
				output.append(ElementContent.wrapErrorMessage("Problem adding table: " + ex.toString() + "\n"));
			}
		}
		else
		{
			try
			{
				output.append(wrapResultLines(fields.structureUpdateFields(c, metadata)));
				output.append(ElementContent.wrapSystemMessage("\nAll fields updated\n"));
				EventHandler.addEventINFO(EventHandler.DOMAIN_SYNCHRONIZE, "Main table synchronized: " + tablename);
				tableSynchronizationOk = true;
			} catch (SQLException eex)
			{
				EventHandler.addEvent(EventHandler.DOMAIN_SYNCHRONIZE, EventHandler.SEVERITY_CRITICAL, "Structure synchronization failed: " + tablename, null, eex);
				output.append(ElementContent.wrapErrorMessage("Problem altering field: " + eex.toString() + "\n"));
			}
		}

		// The state update, the indexes and the side tables run only when the main table was
		// created or updated without an SQLException; otherwise only the abort message is
		// appended.
		if (tableSynchronizationOk) //now invoke other tables
		{
			// Uses the command's own connection, not conn, to set the sync state on the form row
			// and its field rows.
			updateDefinitionStates(c);

			//--- create mandatory all projects indexes
			try
			{
			// A failure on either index is logged but does not stop the side tables below; if the
			// first index fails, the second is not attempted.
			DbConnection.createIndex(tablename, "Resume", conn);
			DbConnection.createIndex(tablename, "StatusID", conn);
			} catch (Exception e)
			{
				EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, "Failed to create default indexes", new SynchronizeForm(), e);
			}

			
			// The Definition loaded for SagID decides which side tables exist. Each helper reports
			// its own result, so one failure does not stop the others.
			Definition d = new Definition(SagID, conn);

			if (d.DOACCESSLOG)
			{
				createAccessLogTable(tablename, output, conn);
			}
			if (d.DOSTATUSLOG)
			{
				createStatusLogTable(tablename, output, conn);
			}
			if (d.DOREVISION )
			{
				createRevisionLogTable(tablename, output, conn);
			}
			if (d.DOMEASURETIME)
			{
				createMeasureTable(tablename, output, conn);
			}
			if (d.FILTERMEMBERUSERS)
			{
				createMemberUserTable(tablename, output, conn);
			}
			if (d.FILTERMEMBERGROUPS)
			{
				createMemberGroupTable(tablename, output, conn);
			}
			if (d.hasStatusActions)
			{
				createActionLogTable(tablename, output, conn);
			}
		}
		else
		{
			output.append(ElementContent.wrapErrorMessage("\nSynchroniztion aborted"));
		}

		return output.toString();
	}


	/**
	 * The result text is inserted as is between the list tags, so any markup inside it reaches the
	 * page unchanged.
	 */
	private static String wrapResultLines(String result)
	{
		return "<ul class='syncLineResult'>" + result + "</ul>";
	}

	/**
	 * Live mode picks STATE_SYNC_LIVE and test mode picks STATE_SYNC_TEST. Field rows whose
	 * StateID is not above STATE_NEW_FIELD keep their state. Field rows are updated before the
	 * form row. Exceptions are caught here and are not reported to the caller.
	 */
	private static void updateDefinitionStates(Command c)
	{
		
		Connection conn = c.getConnection();
		int newStateID = c.liveMode ? DbNamesState.STATE_SYNC_LIVE : DbNamesState.STATE_SYNC_TEST; 
		try
		{
			String sqlForm = "UPDATE " + DbNames.FORM + " SET StateID=" + newStateID + " WHERE SagID=" + c.SagID;
			String sqlFields = "UPDATE " + DbNames.FORMFELT + " SET StateID=" + newStateID + " WHERE SagID=" + c.SagID + " AND StateID > " + DbNamesState.STATE_NEW_FIELD;
			DbConnection.execute(sqlFields, conn);
			DbConnection.execute(sqlForm, conn);
		}
		catch (Exception e)
		{
		}
	}



	/**
	 * Every side-table helper below follows the same pattern: one DbStructure create call for
	 * tablename, an OK or FAILED line appended to output, and an event logged on any exception.
	 */
	private static void createAccessLogTable(String tablename, StringBuilder output, Connection conn)
	{
		try
		{
			DbStructure.executeCreateTableAcccesLog(tablename, conn);
			output.append("- Access log table OK\n");
		} catch (Exception e)
		{
			output.append("- Access log FAILED\n");
			EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, "Table creation failed: " + tablename, null, e);
		}
	}

	private static void createStatusLogTable(String tablename, StringBuilder output, Connection conn)
	{
		try
		{
			DbStructure.executeCreateTableStatusLog(tablename, conn);
			output.append("- Status log table OK\n");
		} catch (Exception e)
		{
			output.append("- Status log FAILED\n");
			EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, "Table creation failed: " + tablename, null, e);
		}
	}

	private static void createRevisionLogTable(String tablename, StringBuilder output, Connection conn)
	{
		try
		{
			DbStructure.executeCreateTableRevisionLog(tablename, conn);
			output.append("- Revision log table OK\n");
		} catch (Exception e)
		{
			output.append("- Revision log FAILED\n");
			EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, "Table creation failed: " + tablename, null, e);
		}
	}

	/**
	 * Public, unlike the other helpers that take output, so code outside this class can create the
	 * action log table and collect its result line in its own buffer.
	 */
	public static void createActionLogTable(String tablename, StringBuilder output, Connection conn)
	{
		try
		{
			DbStructure.executeCreateTableActionLog(tablename, conn);
			output.append("- Action log table OK\n");
		} catch (Exception e)
		{
			output.append("- Action log FAILED\n");
			EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, "Table creation failed: " + tablename, null, e);
		}
	}

	private static void createMeasureTable(String tablename, StringBuilder output, Connection conn)
	{
		try
		{
			DbStructure.executeCreateTableMeasure(tablename, conn);
			output.append("- Measure table OK\n");
		} catch (Exception e)
		{
			output.append("- Measure FAILED\n");
			EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, "Table creation failed: " + tablename, null, e);
		}
	}

	private static void createMemberUserTable(String tablename, StringBuilder output, Connection conn)
	{
		try
		{
			DbStructure.executeCreateTableMemberUser(tablename, conn);
			output.append("- Member list table OK\n");
		} catch (Exception e)
		{
			output.append("- Member FAILED\n");
			EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, "Table creation failed: " + tablename, null, e);
		}
	}

	private static void createMemberGroupTable(String tablename, StringBuilder output, Connection conn)
	{
		try
		{
			DbStructure.executeCreateTableMemberGroup(tablename, conn);
			output.append("- Member group table OK\n");
		} catch (Exception e)
		{
			output.append("- Member FAILED\n");
			EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, "Table creation failed: " + tablename, null, e);
		}
	}

	/**
	 * The overloads without an output parameter pass a fresh StringBuilder that is then dropped,
	 * so the only record of a failure is the logged event.
	 */
	public static void createAccessLogTable(String tablename, Connection conn)
	{
		createAccessLogTable(tablename, new StringBuilder(), conn);
	}

	public static void createStatusLogTable(String tablename, Connection conn)
	{
		createStatusLogTable(tablename, new StringBuilder(), conn);
	}

	public static void createMeasureTable(String tablename, Connection conn)
	{
		createMeasureTable(tablename, new StringBuilder(), conn);
	}

	/**
	 * Creates the member user table, the same table that the FILTERMEMBERUSERS flag selects in
	 * synchronizeDataStorage.
	 */
	public static void createMemberTable(String tablename, Connection conn)
	{
		createMemberUserTable(tablename, new StringBuilder(), conn);
	}





}
