/*
 * Copies the form-definition tables from a source connection to a target connection, replacing a
 * whole target table whenever its newest timestamp differs from the source's.
 * synchronizeDefinitionAll runs every table copy in one target transaction and collects a text
 * report. transferLines does the per-table work and reads the two static flags. dryRun decides
 * whether the DELETE and INSERT statements run or are only printed. anyChanges records whether any
 * table differed. synchronizeDataStorageAll separately walks the forms flagged DoSatelite in the
 * target and hands each one's data table to SynchronizeForm.
 */
package dk.p2e.blanket.form.synchronize.satelite;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.CommandFactory;
import dk.p2e.blanket.form.SynchronizeForm;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class SynchronizeSateliteForm {


	/**
	 * When true, transferLines only prints its SQL; the transaction, constraint toggling and
	 * commit in synchronizeDefinitionAll still happen.
	 */
	public static boolean dryRun=true;
	
	/**
	 * Reset at the start of synchronizeDefinitionAll and set by transferLines on the first table
	 * whose timestamps differ, in dry runs too.
	 */
	private static boolean anyChanges = false;
	
	
	public static boolean anyChangesInLastRun() { return anyChanges;}
	
	public static String synchronizeDefinitionAll(Connection connSource,Connection connTarget) {
		
		anyChanges = false;
		StringBuilder output = new StringBuilder("");
		// Checked before the transaction starts, so an unsuitable target is left untouched.
		if (SateliteHelper.isTargetSateliteSlave(connTarget)==false) return "Target is not suitable satelite server";
		
		try {		
			
			output.append("Transferring structure data\n");
			
			// With autocommit off, the deletes and inserts for every table below commit or roll
			// back together.
			connTarget.setAutoCommit(false);
			DbConnection.execute(DbConnection.DB_CONSTRAINTS_DISABLE(),connTarget);
			
			//moves forms
			output.append(transferLines(DbNames.FORM,connSource,connTarget));		
			output.append(transferLines(DbNames.FORMPAGE,connSource,connTarget));
			output.append(transferLines(DbNames.FORMFELT,connSource,connTarget));
			output.append(transferLines(DbNames.FORMFELTLOOKUP,connSource,connTarget));
			output.append(transferLines(DbNames.FORMFELTKATEGORI,connSource,connTarget));

			//moves process flow
			output.append(transferLines(DbNames.FORMSTATUS,connSource,connTarget));
			output.append(transferLines(DbNames.FORMSTATUSFLOW,connSource,connTarget));
			output.append(transferLines(DbNames.FORMSTATUSACTION,connSource,connTarget));
			output.append(transferLines(DbNames.FORMSTATUSDEPEND,connSource,connTarget));
			output.append(transferLines(DbNames.FORMSTATUSROUTING,connSource,connTarget));
				
			//moves form variations
			output.append(transferLines(DbNames.FORMVARIANT,connSource,connTarget));
			output.append(transferLines(DbNames.FORMVARIANTFELT,connSource,connTarget));
			
			//moves settings
			output.append(transferLines(DbNames.FORMPERMISSION,connSource,connTarget));
			output.append(transferLines(DbNames.FORMCONFIG,connSource,connTarget));
			
			// Constraints are re-enabled before commit; on an SQLException this and the commit are
			// skipped, the transaction is rolled back, constraints are enabled again and the output so
			// far is returned.
			DbConnection.execute(DbConnection.DB_CONSTRAINTS_ENABLE(),connTarget);
			connTarget.commit();
			connTarget.setAutoCommit(true);
			output.append("\nsSatelite master > slave synchronization completed\n");
		} catch (SQLException ex) {
			ex.printStackTrace();
			try { connTarget.rollback(); DbConnection.execute(DbConnection.DB_CONSTRAINTS_ENABLE(),connTarget); connTarget.setAutoCommit(true); } catch (SQLException re) { re.printStackTrace(); }
		}
		
		return output.toString(); 
	}
	
	
	/**
	 * Returns a report line; a failure is logged and rethrown so the caller's transaction rolls
	 * back.
	 */
	private static String transferLines(String tablename, Connection connSource,Connection connTarget) throws SQLException {

		
		try {
			// Each table name is qualified with its own connection's catalog, so one name resolves
			// in both databases.
			String tableSource = connSource.getCatalog()+"."+tablename;
			String tableTarget = connTarget.getCatalog()+"."+tablename;
						
			// Tables count as in sync only when the maxima are equal: source 500 and target 480
			// copy, and so would target 520, because direction is not compared.
			int sourceTime = DbConnection.dLookupInt("Max(UNIX_TIMESTAMP(Timestamp))", tableSource, "",connSource);
			int targetTime = DbConnection.dLookupInt("Max(UNIX_TIMESTAMP(Timestamp))", tableTarget, "",connTarget);
			
			//up to date
			if (sourceTime==targetTime) return "- "+tablename+" allready in sync\n";			
			anyChanges = true;
			
			//deletes existing data in target
			String sqlDelete = "DELETE FROM "+tableTarget;
			System.out.println("> "+sqlDelete);
			if (dryRun==false) DbConnection.executeUpdate(sqlDelete,connTarget);
			
			//Generate copy SQL
			
			ArrayList<String> fieldNames= SateliteHelper.getTableFieldNames(connTarget, tableTarget);
			StringBuilder fieldList = new StringBuilder();
			for (int i=0;i<fieldNames.size();i++) { 
				fieldList.append(fieldNames.get(i));
				if (i<fieldNames.size()-1) fieldList.append(",");
			}
			
			// Every INSERT is built in memory before any runs, so the source is fully read first.
			String sqlRead = "SELECT * FROM "+tableSource;
			ResultSet rs = connSource.createStatement().executeQuery(sqlRead);
			ArrayList<String> insertList = new ArrayList<String>();
			while (rs.next()) {
				
				StringBuilder insertValues = new StringBuilder();
				for (int i=0;i<fieldNames.size();i++) {
					String value = rs.getString(fieldNames.get(i));
					insertValues.append( SateliteHelper.sqlWrapValue(value) );
					if (i<fieldNames.size()-1) insertValues.append(",");
				}
				
				// For target columns Id and Navn, each source row gives INSERT INTO catalog.table
				// (Id,Navn) VALUES (wrappedId,wrappedNavn);.
				String insertFull = "INSERT INTO "+tableTarget +" ("+fieldList.toString()+") VALUES ("+insertValues.toString()+");";
				insertList.add(insertFull);			
			}
			
			for (int i=0;i<insertList.size();i++) {
				System.out.println("> "+insertList.get(i));
				if (dryRun==false) DbConnection.executeUpdate(insertList.get(i),connTarget);			
			}
			
			return "- Moving data from "+tableSource+" to "+tableTarget+"\n";
		}
		catch (SQLException ex) {
			EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, "Data transfer failed for: "+tablename, null, ex);				
			throw ex;
		}		
	}
	
	/**
	 * Reads the forms marked DoSatelite=1 from the target's FORM table and synchronizes each data
	 * table, named DATA_PREFIX plus SagSystemNavn. A failing form is reported as FAILED and the
	 * loop goes on. A failure of the query itself is printed, and the lines gathered so far are
	 * returned. dryRun is not consulted here.
	 */
	public  static String  synchronizeDataStorageAll(Connection connTarget) { 
		
		ResultSet rs = null;StringBuilder result = new StringBuilder();
		try {
			
			rs = connTarget.createStatement().executeQuery("SELECT SagID, SagNavn, SagSystemNavn FROM "+DbNames.FORM +" WHERE DoSatelite=1");
			while (rs.next()) {
				// The name is read outside the inner try so the FAILED line can still name the
				// form.
				String solution = rs.getString(2);
				try {
				    int SagID = rs.getInt(1);				    
				    String tablename = DbNames.DATA_PREFIX+ rs.getString(3);
				    
				    // The command carries the same connection, ID and table name that are passed
				    // to synchronizeDataStorage.
				    Command remoteSyncCommand = CommandFactory.getDefaultCommand(true);
				    remoteSyncCommand.conn = connTarget;
				    remoteSyncCommand.SagID = SagID;
				    remoteSyncCommand.tablename=tablename;
				    
					SynchronizeForm.synchronizeDataStorage(SagID, tablename, connTarget, remoteSyncCommand);
					result.append("* SUCCES: "+solution+"\n");
				} catch (Exception ee) {
					result.append("* FAILED: "+solution+"\n");					
				}			
			}
		 	
		} catch (Exception  e) {e.printStackTrace();} finally {DbClose.close(rs);}
		
		return "Satelite storage synchronization:\n"+result.toString();
	}
	
}
