/*
 * Runs a whole import: importFile picks a Datahandler by file ending, the handler loads the file
 * into columns, and saveToDatabase turns them into a form definition, field definitions, a data
 * table and its rows. Each constructor opens the design connection and importFile closes it. The
 * table and data statements are repeated on the live database unless Policy disables the designer
 * test environment, and every executed statement is appended to sqlLog.
 */
package dk.p2e.blanket.builder.fileimport;

import dk.p2e.blanket.builder.CreateFieldHandler;
import dk.p2e.blanket.builder.DbCreate;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Gateway to turn a file import into a solution.
 */
public class FileImport
{
	Datahandler dh;
	
	int SagID = 0;
	String SystemName = "";
	String DisplayName = "";
	Connection connDesign;
	boolean skipFormRecordGeneration;
	
	public String importErrorMessage = "";
	public StringBuilder sqlLog = new StringBuilder();
	
	/**
	 * New solution: the ID is one above the highest existing form ID, the system name comes from
	 * DbCreate, and a form row is inserted on save.
	 */
	public FileImport(String DisplayName)
	{
		connDesign = DbConnection.getConnectionDesign();
		skipFormRecordGeneration=false;
		SagID = DbCreate.getHighestFormID(connDesign) +1;
		this.DisplayName = DisplayName;
		SystemName = DbCreate.getNextValidSolutionName(connDesign, DisplayName);
	}
	
	/**
	 * Existing solution: the names are read from its form row, and no form row is inserted.
	 */
	public FileImport(int SagID)
	{
		connDesign = DbConnection.getConnectionDesign();
		skipFormRecordGeneration=true;
		this.SagID = SagID;
		DisplayName = DbConnection.dLookup("SagNavn", "form", "SagID="+SagID, connDesign);
		SystemName = DbConnection.dLookup("SagSystemNavn", "form", "SagID="+SagID, connDesign);
	}
	
	/**
	 * As above, but with the names supplied by the caller.
	 */
	public FileImport(int SagID, String DisplayName, String SystemName)
	{
		connDesign = DbConnection.getConnectionDesign();
		skipFormRecordGeneration=true;
		this.SagID = SagID;
		this.DisplayName = DisplayName;
		this.SystemName = SystemName;
	}
	
	public boolean importFile(String fileURL)
	{
		boolean result = false;
		// Only .csv, .xml and .xsd endings are matched, in any case; any other file returns false.
		if(fileURL.toUpperCase().endsWith(".CSV"))
			result = importFromCSV(fileURL);
		else if(fileURL.toUpperCase().endsWith(".XML"))
			result = importFromXML(fileURL);
		else if(fileURL.toUpperCase().endsWith(".XSD"))
			result = importFromXSD(fileURL);
		
		// Closed whether or not an ending matched, so one object serves one import.
		try{connDesign.close();}catch(SQLException ex){ex.printStackTrace();}
		return result;
	}
	
	public boolean importFromCSV(String fileURL)
	{
		dh = new DatahandlerCSV();
		return importGeneric(fileURL);
	}
	
	public boolean importFromXML(String fileURL)
	{
		dh = new DatahandlerXML();
		return importGeneric(fileURL);
	}
	
	public boolean importFromXSD(String fileURL)
	{
		dh = new DatahandlerXSD();
		return importGeneric(fileURL);
	}
	
	private boolean importGeneric(String fileURL)
	{
		try
		{
			// loadData logs its own errors, and a false result stops the import before any SQL
			// runs.
			if(!dh.loadData(fileURL)) return false;
			// A solution backup (<solution> root) is created by its handler and leaves no columns
			return dh.getColumnCount() == 0 || saveToDatabase();
		}
		catch (Exception ex)
		{
			EventHandler.addEventERROR(EventHandler.DOMAIN_DESIGNER, "Error importing file data: " +importErrorMessage, this, ex);
			return false;
		}
	}
	
	private boolean saveToDatabase()
	throws Exception
	{
		// Order matters: the block must exist before the field rows that carry its BlockID, and
		// the table must exist before its data.
		if(!skipFormRecordGeneration)
		executeSql(dh.buildSqlDefinition(SagID, SystemName, DisplayName), false);
		
		int BlockID = CreateFieldHandler.createNewBlock(connDesign,SagID);
			executeSql(dh.buildSqlDefinitionFields (SagID, BlockID), false);
			// Only the table and data statements go to live; form and field definitions stay in
			// the design database.
			executeSql(dh.buildSqlCreateTable(SystemName), true);
			executeSql(dh.buildSqlInsertData(SagID, SystemName), true);
		return true;
	}
			
	/** 
	 * Carry out actual sql statements one by one
	 */
	private void executeSql(java.util.Vector sql, boolean copyLive)
	throws Exception
	{
		safeBatchExecute(sql, connDesign);
		if(copyLive && !Policy.disableDesignerTestEnvironment)
		{
			Connection connLive = DbConnection.getConnectionLive();
			try
			{
				// Live failures are ignored and do not fail the import; the finally block closes
				// the live connection.
				safeBatchExecute(sql, connLive);
			}
			catch (Exception e)
			{}
			finally
			{DbClose.close(connLive);}
		}
	}
	
	private void safeBatchExecute(Vector sql, Connection conn)
	{
		try
		{
			Statement batch = conn.createStatement();
			
			for(Enumeration stmts = sql.elements(); stmts.hasMoreElements();)
			{
				String sqlSingle = (String) stmts.nextElement();
				// Statements are appended back to back with no separator, before the batch runs.
				sqlLog.append(sqlSingle);
				batch.addBatch(sqlSingle);
				if(Policy.debugQuerySQL) Systemout.printsql(sqlSingle);
			}
			// The whole list is sent as one batch; an SQLException is logged and rethrown, so
			// saveToDatabase does not report success.
			batch.executeBatch();
			
		}
		catch (SQLException ex)
		{
			EventHandler.addEventERROR(EventHandler.DOMAIN_DESIGNER, "Error inserting import data", this, ex);
			throw new RuntimeException(ex);
		}
	}
}
