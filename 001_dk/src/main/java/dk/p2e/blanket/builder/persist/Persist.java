package dk.p2e.blanket.builder.persist;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.queries.NamedQuery;
import dk.p2e.blanket.form.ApplicationCache;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

/**
 * Static entry points for copying solutions and integration jobs to and from the persistence table
 * as XML.
 */
public class Persist {

	
	
	//------------------------------------------
	// PERSISTENCE TYPE
	//------------------------------------------
	
	/**
	 * Persistence data connected to a complete solution 
	 */
	private final static int TYPE_SOLUTION = 1;
	
	/**
	 * Persistence data connected to an integration job.
	 */
	private final static int TYPE_INTEGRATION = 2;
	
	
	/**
	 * A solution definition template for use in new solutions
	 */
	private final static int TYPE_SOLUTION_BUNDLE = 4;

	
	
	//------------------------------------------------------------------------------------
	//---  CREATE
	//------------------------------------------------------------------------------------
	

	/**
	 * Create a solution defined in the database as per its PersistenceID.
	 * Hereunder definition, section and sql. Etc.
	 * 
	 * Does not perform validation on previous entries.
	 * The connection should not be transactional
	 * 
	 * @param PersistenceID ID for the XML description to load
	 */
	public static void createSolution (int PersistenceID) {
		// Each overload without a connection opens a design connection and closes it after the
		// call.
		Connection conn = DbConnection.getConnectionDesign();
		createSolution (PersistenceID, conn);
		DbClose.close(conn);
	}
	
	/**
	 * Create a solution defined in the database as per its PersistenceID.
	 * Hereunder definition, section and sql. Etc.
	 * 
	 * Does not perform validation on previous entries.
	 * The connection should not be transactional
	 * 
	 * @param PersistenceID ID for the XML description to load. The entryis given a new SagID
	 */
	public static void createSolution (int PersistenceID, Connection conn) {
		// ID 0 means the lookup is not filtered by OldReferenceID.
		String xmlDefinition = getPersistenceXML (PersistenceID, Persist.TYPE_SOLUTION, 0, conn);
		// A missing definition gives null XML, which loadXML reports and leaves the collection
		// empty.
		createSolution (xmlDefinition, conn);
	}

	/**
	 * Create a solution defined as an xml structure.
	 * Hereunder definition, section and sql. Etc.
	 * 
	 * Does not perform validation on previous entries.
	 * The connection should not be transactional
	 * 
	 * @param xmlDefinition The XML definition
	 */
	public static void createSolution (String xmlDefinition, Connection conn) {
		Systemout.println("Create solution: Initiatied");
		
		// Load objects from the XML format and do what is necessary to create a new solution in the database
		// - Reset all ID-keys (solution, form, sql, events)
		// - Initialized sequences so they match what is being produced
		
		FormCollection load = new FormCollection();
		load.loadXML(xmlDefinition);
		Systemout.println("Create solution: XML loaded");
		
		
		// New IDs must be set before sql() builds the INSERT text, because the IDs are baked into
		// the statements.
		load.prepareCreate(conn);
		Vector sql = load.sql();
		
		// Do transaction 
		executeBatchTransaction(sql, conn);
		Systemout.println("Create solution: SQL complete");
	}

	
	
	/**
	 * Create a integration job defined in the database as per its PersistenceID.
	 * Hereunder definition, section and sql. Etc.
	 * 
	 * Does not perform validation on previous entries.
	 * The connection should not be transactional
	 * 
	 * @param PersistenceID ID for the XML description to load
	 */
	public static void createIntegration (int PersistenceID) {
		Connection conn = DbConnection.getConnectionDesign();
		createIntegration (PersistenceID, conn);
		DbClose.close(conn);
	}
	
	/**
	 * Create a integration job defined in the database as per its PersistenceID.
	 * Hereunder definition, section and sql. Etc.
	 * 
	 * Does not perform validation on previous entries.
	 * The connection should not be transactional
	 * 
	 * @param PersistenceID ID for the XML description to load
	 */
	public static void createIntegration (int PersistenceID, Connection conn) {
		// A missing definition gives null XML, which loadXML reports and leaves the collection
		// empty.
		String xmlDefinition = getPersistenceXML (PersistenceID, Persist.TYPE_INTEGRATION, 0, conn);
	
		// Load objects from the XML format and do what is necessary to create a new integration in the database
		// - Reset all ID-keys

		IntegrationCollection load = new IntegrationCollection();
		load.loadXML(xmlDefinition);
		// Renumbers IDs and clears system-specific references before the INSERTs are built.
		load.prepareCreate(conn);
		
		Vector sql = load.sql();
		executeBatchTransaction(sql, conn);
	}

	
	
	
	
	
	
	
	
	//------------------------------------------------------------------------------------
	//---  RESTORE overwites content with backup data
	//------------------------------------------------------------------------------------
	
	
	/**
	 * Replaces an "old" solution from a backup based on.
	 * Hereunder definition, section and sql. Etc.
	 * 
	 * Does not perform validation on previous entries.
	 * The connection should not be transactional
	 * 
	 * @param targetSagID The targetted solution. This id/sag remains the same.
	 * @param PersistenceID ID for the XML description to load
	 */
	public static void restoreSolution (int targetSagID, int PersistenceID) {
		Connection conn = DbConnection.getConnectionDesign();
		restoreSolution (targetSagID, PersistenceID, conn);
		DbClose.close(conn);
	}
	
	/**
	 * Replaces an "old" solution from a backup based on.
	 * Hereunder definition, section and sql. Etc.
	 * 
	 * Does not perform validation on previous entries.
	 * The connection should not be transactional.
	 * 
	 * If the the targetted sag/id does already does exist, then it is simply fully replace as opposed to just overwritten
	 * 
	 * @param targetSagID The targetted solution. This id/sag remains the same.
	 * @param PersistenceID ID for the XML description to load
	 */
	public static void restoreSolution (int targetSagID, int PersistenceID, Connection conn) {
		
		// Restore keeps the target ID only when that solution exists; otherwise it falls back to
		// creating a new one.
		if (dLookupExists("SagID", targetSagID, DbNames.FORM, conn)) {
			// Passing targetSagID means only a backup taken from this solution can match.
			String xmlDefinition = getPersistenceXML (PersistenceID, Persist.TYPE_SOLUTION, targetSagID, conn);
			if (xmlDefinition == null) return;
			
			// Load objects from the XML format

			FormCollection load = new FormCollection();
			load.loadXML(xmlDefinition);
			// Unlike create, restore keeps the stored IDs, so the rows land back under the same
			// ID.
			load.prepareRestore(conn);
			
			Vector sql = load.sql();
			
			// Remove existing solution
			try {
				// The delete opens the batch transaction, so a failing batch also restores the old
				// solution.
				conn.setAutoCommit(false);
				DbConnection.executePreparedUpdate(NamedQuery.formDelete, targetSagID, conn);
			} catch (Exception e) {
				// Solution does not exists ... possibly access rights
			}
			
			
			// Do create transaction
			executeBatchTransaction(sql, conn);
		} else {
			// The target solution does not exist, simply create
			createSolution (PersistenceID, conn);
		}
	}

	
	
	
	/**
	 * Replaces an "old" integration from a backup based on.
	 * Hereunder definition, section and sql. Etc.
	 * 
	 * Does not perform validation on previous entries.
	 * The connection should not be transactional
	 * 
	 * @param targetIntegrationID The targetted solution. This id/sag remains the same.
	 * @param PersistenceID ID for the XML description to load
	 */
	public static void restoreIntegration (int targetIntegrationID, int PersistenceID) {
		Connection conn = DbConnection.getConnectionDesign();
		restoreIntegration (targetIntegrationID, PersistenceID, conn);
		DbClose.close(conn);
	}
	
	/**
	 * Replaces an "old" integration from a backup based on.
	 * Hereunder definition, section and sql. Etc.
	 * 
	 * Does not perform validation on previous entries.
	 * The connection should not be transactional.
	 * 
	 * If the the targetted sag/id does already does exist, then it is simply fully replace as opposed to just overwritten
	 * 
	 * @param targetIntegrationID The targetted integration. This id/sag remains the same.
	 * @param PersistenceID ID for the XML description to load
	 */
	public static void restoreIntegration (int targetIntegrationID, int PersistenceID, Connection conn) {
		
		// Restore keeps the target ID only when that integration exists; otherwise it falls back
		// to creating a new one.
		if (dLookupExists("IntegrationID", targetIntegrationID, DbNames.INTEGRATION, conn)) {
			// The target exists ... restore
			String xmlDefinition = getPersistenceXML (PersistenceID, Persist.TYPE_INTEGRATION, targetIntegrationID, conn);
			if (xmlDefinition == null) return;
			
			// Load objects from the XML format

			IntegrationCollection load = new IntegrationCollection();
			load.loadXML(xmlDefinition);
			// The default prepareRestore does nothing, so the stored IntegrationIDs are inserted
			// unchanged.
			load.prepareRestore(conn);
			
			Vector sql = load.sql();
			
			// Remove existing integration
			try {
				// The delete opens the batch transaction, so a failing batch also restores the old
				// integration; any exception from it is swallowed.
				conn.setAutoCommit(false);
				DbConnection.executePreparedUpdate(NamedQuery.integrationDelete, targetIntegrationID, conn);
			} catch (Exception e) {
				// Integration does not exists ... possibly access rights
			}
			
			
			
			// Do create transaction
			executeBatchTransaction(sql, conn);
		} else {
			// The target integration does not exist, simply create
			createIntegration (PersistenceID, conn);
		}
	}
	
	
	
	
	
	
	
	
	
	
	
	
	
	
	//------------------------------------------------------------------------------------
	//---  BACKUP FROM ID
	//------------------------------------------------------------------------------------
	
	/**
	 * Backup solution based on the ID of the "sag".
	 * Hereunder definition, section and sql. Etc.
	 * 
	 * Does not perform validation on previous entries.
	 * The connection should not be transactional
	 * 
	 * @param SagID The unique solution id. ID for the XML description to load
	 */
	public static void backupSolution (int SagID) {
		Connection conn = DbConnection.getConnectionDesign();
		backupSolution (SagID, conn);
		DbClose.close(conn);
	}
	
	/**
	 * Backup solution based on the ID of the "sag".
	 * Hereunder definition, section and sql. Etc.
	 * 
	 * Does not perform validation on previous entries.
	 * The connection should not be transactional
	 * 
	 * @param SagID The unique solution id. ID for the XML description to load
	 */
	public static void backupSolution (int SagID, Connection conn) {
		
		FormCollection load = new FormCollection();
		// The where clause is built by concatenating the integer ID.
		load.load(conn, "SagID=" + SagID);
		String xmlDefinition = load.saveXml();
		
		ApplicationCache temp = ServerRessources.getCache(true);
		Definition s = temp.getDefinition(SagID, conn);
		// Assumes the cache returns a definition; a null here throws before anything is stored.
		String title = s.FORMNAME + " (" + s.FORMSYSTEMNAME + ")";
		
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(NamedQuery.persistenceCreate);
			ps.setInt(1, Persist.TYPE_SOLUTION);
			ps.setString(2, title);
			ps.setString(3, xmlDefinition);
			// Stored as OldReferenceID, which restoreSolution later matches against the target.
			ps.setInt(4, SagID);
			ps.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(ps);
		}
		
	}

	
	
	/**
	 * Backup of solution based on section.
	 *  
	 * Does not perform validation on previous entries.
	 * The connection should not be transactional
	 *
	 * @param SectionID Unique section id
	 */
	public static void backupSection (int SectionID) {
		Connection conn = DbConnection.getConnectionDesign();
		backupSection (SectionID, conn);
		DbClose.close(conn);
	}
	
	/**
	 * Backup of solution based on section.
	 *  
	 * Does not perform validation on previous entries.
	 * The connection should not be transactional
	 *
	 * @param SectionID Unique section id
	 */
	public static void backupSection (int SectionID, Connection conn) {
		
		// The same subquery selects both the forms to save and the names listed in the
		// description.
		String inner = "SELECT SagID FROM form WHERE SectionID=" + SectionID;
		String where = "SagID IN (" + inner + ")";
		
		FormCollection load = new FormCollection();
		load.load(conn, where);
		String xmlDefinition = load.saveXml();

		
		// 1. look up section name
		final String sectionName = DbConnection.dLookup("Section", DbNames.FORMSECTION, "SectionID=" + SectionID, conn);
		final int solutionsCount = DbConnection.dLookupInt("COUNT(*)", DbNames.FORM, "SectionID=" + SectionID, conn);
		// For example 3 forms in a section named Sales give "Sales (3 items)".
		final String title = sectionName + " (" + solutionsCount + " items)";
		
		
		ApplicationCache temp = ServerRessources.getCache(true);
		StringBuilder solutionDescriptions = new StringBuilder();
		solutionDescriptions.append("Data content");
		
		ResultSet rs = null;
		try {
			// This statement is not closed here; only the result set is.
			rs = conn.createStatement().executeQuery(inner);
			
			while(rs.next()) {
				Definition s = temp.getDefinition(rs.getInt(1), conn);
				// Solutions missing from the cache are skipped without adding a line.
				if (s != null) solutionDescriptions.append("\n- " + s.FORMNAME );
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(rs);
		}
		
		
		
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(NamedQuery.persistenceCreateTemplate);
			// Stored as a bundle rather than a plain solution, with no old reference ID.
			ps.setInt(1, Persist.TYPE_SOLUTION_BUNDLE);
			ps.setString(2, title);
			ps.setString(3, xmlDefinition);
			ps.setString(4, solutionDescriptions.toString());
			ps.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(ps);
		}
		
	}
	
	
	
	
	

	
	
	/**
	 * Backup integration based on the ID of the integration job.
	 * 
	 * Does not perform validation on previous entries.
	 * The connection should not be transactional
	 * 
	 * @param IntegrationID The id of the integration job to backup.
	 */
	public static void backupIntegration (int IntegrationID) {
		Connection conn = DbConnection.getConnectionDesign();
		backupIntegration (IntegrationID, conn);
		DbClose.close(conn);
	}
	
	/**
	 * Backup integration based on the ID of the integration job.
	 * 
	 * Does not perform validation on previous entries.
	 * The connection should not be transactional
	 * 
	 * @param IntegrationID The id of the integration job to backup.
	 */
	public static void backupIntegration (int IntegrationID, Connection conn) {
		
		IntegrationCollection load = new IntegrationCollection();
		load.load(conn, "IntegrationID=" + IntegrationID);
		String xmlDefinition = load.saveXml();
		
		
		// The job name becomes the backup title; it is null if the job does not exist.
		String title = DbConnection.dLookup("JobName", DbNames.INTEGRATION, "IntegrationID=" + IntegrationID, conn);
		
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(NamedQuery.persistenceCreate);
			ps.setInt(1, Persist.TYPE_INTEGRATION);
			ps.setString(2, title);
			ps.setString(3, xmlDefinition);
			// Stored as OldReferenceID, which restoreIntegration later matches against the target.
			ps.setInt(4, IntegrationID);
			ps.execute();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(ps);
		}
		
	}

	
	
	
	
	
	
	
	
	
	
	/**
	 * Transacionel utførelse af en batch command
	 * 
	 */
	private static void executeBatchTransaction(Vector sql, Connection conn) {
		
		// All statements run as a single batch in one transaction: either all rows are inserted or
		// the rollback undoes them all.
		Statement st = null;
		try {
			conn.setAutoCommit(false);
			st  = conn.createStatement();
			for (int i=0; i<sql.size(); i++) {
				// A null entry from a failed row sql() ends up in the batch and makes the whole
				// batch fail.
				Systemout.printsql( (String)sql.get(i));
				st.addBatch( (String)sql.get(i) );
			}
			st.executeBatch();
			conn.commit();
		} catch (Exception e) {
			// Errors are logged, rolled back and passed on, so callers can tell that the create
			// failed.
			EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, e.getMessage(), null, e);
			try {conn.rollback();} catch (Exception ee) {ee.printStackTrace();}
			throw new RuntimeException(e);
		}finally  {
			DbClose.close(st);
			// Autocommit is restored because the callers of this method expect a non-transactional
			// connection.
			try {conn.setAutoCommit(true);} catch (Exception ee) {ee.printStackTrace();}
		}
	}

	
	
	/**
	 * Returns null when no row matches or the query fails.
	 */
	private static String getPersistenceXML(int PersistenceID, int TypeID, int ID, Connection conn) {
		String xmlDefinition = null;
		ResultSet rs = null;
		try {
			// This is a string cause its much easier to work on at this point
			String sql = "SELECT XmlContent FROM " + DbNames.PERSISTENCE + " WHERE PersistenceID=" + PersistenceID;
			// A positive ID also requires the stored OldReferenceID to match, so a backup cannot
			// be restored onto another target.
			if (ID > 0) {
				sql += " AND OldReferenceID=" + ID;
			}
			rs = conn.createStatement().executeQuery(sql);
			if (rs.next()) xmlDefinition = rs.getString(1);
			else throw new Exception( "No such definition found" );
		} catch (Exception e) {
			// Missing definition results in null
		} finally  {
			DbClose.close(rs);
		}
		return xmlDefinition;
	}
	
	
	
	private static boolean dLookupExists (String nameID, int valueID, String table, Connection conn) {
		int count = DbConnection.dLookupInt("COUNT(*)", table, nameID + "=" + valueID, conn);
		// Treats any count of at least one as existing.
		if (count < 1) return false;
		return true;
	}
	
	
	
	//------------------------------------------------------------------------
	
	/**
	 * Simple test-driver based on main method
	 * @param args
	 */
	public static void main (String[] args) {
		// Local test driver that creates solution 1163 on a live connection.
		Policy.connectionPoolActive = false;
		Policy.debugExceptions = true;
		Policy.debugQuerySQL = true;
		DbConnection.setConnectionInformation(1, "localhost", "sampledb", "sampledbtest", "root", "PASSWORD_PLACEHOLDER");
		
		
		Policy.connectionPoolActive = false;
		Connection conn = DbConnection.getConnectionLive();
		
		Systemout.println(DbConnection.getDbSchemaLive());
		Persist.createSolution(1163, conn);
		
		DbClose.close(conn);
	}
	
}
