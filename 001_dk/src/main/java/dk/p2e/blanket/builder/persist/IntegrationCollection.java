package dk.p2e.blanket.builder.persist;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Description held by list of integration jobs which can each be saved to/loaded from database.
 * 
 */
public class IntegrationCollection extends PersistCollection {

	
	// --- Crucial solution data ---
	Vector integration = new Vector();
	/**
	 * Field names must match persistence table classes in PACKAGEPATH, and their declaration order
	 * sets the order of the generated INSERT statements, so the parent integration rows come
	 * first.
	 */
	Vector integrationdatabase = new Vector();
	Vector integrationxml = new Vector();
	Vector integrationfieldmap = new Vector();
	
	
	public IntegrationCollection () {
		super();
		// These assign the static fields shared by every PersistCollection, so constructing this
		// class also changes the root name and package used by any other collection afterwards.
		XMLROOTNAME = "integration";
		PACKAGEPATH = "dk.p2e.blanket.builder.persist";
	}
	
	
	/**
	 * Set integration ids to unique values based on what's used in the persisted system.
	 * 
	 * The table(s) are already initialized from a persisted format. But the changes
	 * to the key fields are tracked out and adjusted in relations
	 * 
	 * 
	 * Pre-conditions
	 * - The tables have been loaded through loadXml
	 * 
	 * Post-conditions
	 * - The integration table uses new unique IntegrationID values.
	 * - The related tables point to the new IntegrationID values
	 */
	public void prepareCreate(Connection conn) {
		// Get unique IDs to be used by persisted data - but not to make an automatic increment unbalanced, simply set our own values
		int nextIntegrationID = 1 + DbConnection.dLookupInt("MAX(IntegrationID)", DbNames.INTEGRATION, "", conn);
		// IDs are handed out from MAX+1 upward, so for example a max of 41 gives the first loaded
		// job 42, the next 43.
		fixReferenceIntegration(integration, integrationdatabase, integrationxml, integrationfieldmap, nextIntegrationID );
		
	}
	
	
	
	/**
	 * Updates a range of interconnected tables to use a new commencing ID.
	 * Base-table is listed as the first table, the rest are tables referencing it.
	 * 
	 * Relies on the integration objects exposing an IntegrationID field.
	 */
	private void fixReferenceIntegration(Vector integrationList, 
			Vector databaseList,
			Vector xmlList,
			Vector fieldMapList,
			int nextID ) {
				
		// Maps each old IntegrationID string to its new one, so child rows can be repointed after
		// the parent loop.
		Hashtable translate = new Hashtable();
		
		//------------------------------------
		// integration
		for (int i=0; i<integrationList.size(); i++) {
			// The parent loop must run before the child loops, or the translate lookups below
			// would find nothing.
			integration item = (integration)integrationList.elementAt(i);
			// The key is the old ID as a String, so child lookups must use exactly the same text.
			translate.put(item.IntegrationID, "" + nextID);
			item.IntegrationID = "" + nextID; nextID++;
			
			// Fix job name
			item.JobName = item.JobName + " (copy)";
		}
		
		//------------------------------------
		// database
		for (int i=0; i<databaseList.size(); i++) {
			integrationdatabase databaseItem = (integrationdatabase)databaseList.elementAt(i);
			// A child whose IntegrationID is not among the loaded jobs gets null here and is then
			// left out of its INSERT.
			databaseItem.IntegrationID = (String)translate.get(databaseItem.IntegrationID);
			
			// Remove DB references as integration and system might be differnet, refettempt after create
			databaseItem.RemoteDatabaseID = null;
			// Cleared so the row does not point at a database or table that may not exist in the
			// target system.
			databaseItem.TargetTable = null;
		}
		//------------------------------------
		// xml
		for (int i=0; i<xmlList.size(); i++) {
			integrationxml xmlItem = (integrationxml)xmlList.elementAt(i);
			xmlItem.IntegrationID = (String)translate.get(xmlItem.IntegrationID);
			
			// Remove DB references and credentials as integration and system might be differnet, refettempt after create
			xmlItem.TargetTable = null;
			// Credentials are cleared so a copy never carries them into the new integration.
			xmlItem.LocationUsername = null;
			xmlItem.LocationPassword = null;
		}
		//------------------------------------
		// fieldmap
		for (int i=0; i<fieldMapList.size(); i++) {
			integrationfieldmap fieldMapItem = (integrationfieldmap)fieldMapList.elementAt(i);
			// Same lookup rule as the other children: an unmatched ID becomes null.
			fieldMapItem.IntegrationID = (String)translate.get(fieldMapItem.IntegrationID);
			
			// Local fields may not be present in the target system
			fieldMapItem.LocalFieldName = null;
		}
		
		
	}
	
	
}
