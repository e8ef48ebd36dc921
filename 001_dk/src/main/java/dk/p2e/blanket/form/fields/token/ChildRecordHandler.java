/*
 * Finds or creates the child record that links to a parent record through a foreign-key field in
 * another solution. The child's table name comes from the child definition, and its DataID is
 * cached in childDataID once guaranteeDataID has resolved it.
 */
package dk.p2e.blanket.form.fields.token;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.CommandFactory;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.form.view.FormViewSingleDatasave;
import dk.p2e.blanket.html.HttpNames;

import java.util.Hashtable;

/**
 * TODO: Move token handling to dk.p2e.blanket.form.handler?
 * 
 * 
 */
public class ChildRecordHandler {
	
	Command c;
	
	int parentSagID;
	int parentDataID;
	
	int childSagID;
	int childDataID;
	String childTableName;
	String childForeignField;

	
	public ChildRecordHandler( int sagID, int dataID, int cSagID, String cField, Command c )
	{
		this.c = c;
		parentSagID = sagID;
		parentDataID = dataID;
		childSagID = cSagID;
		childForeignField = cField;
		
		Definition def = c.getDefinition( cSagID );
		childTableName = def.FORMSYSTEMNAME;
	}
	
	
	/**
	 * The query filters the child data table on the foreign-key field equal to the parent DataID
	 * and sorts by DataID descending, so the lookup returns the highest (newest) matching child.
	 */
	public int lookupNewestDataID()
	{
		String remoteTableName = DbNames.DATA_PREFIX + childTableName;
		String where = childForeignField + "=" + parentDataID + " ORDER BY DataID DESC";
		int remoteDataID = DbConnection.dLookupInt("DataID", remoteTableName, where, c.getConnection() );
		
		return remoteDataID;
	}
	
	/**
	 * A non-positive cached id triggers a lookup first. A lookup result of 0 is treated as "no
	 * child yet", and only then is a record inserted.
	 */
	public int guaranteeDataID()
	{
		if( childDataID <= 0 )
		{
			childDataID = lookupNewestDataID();
			if( childDataID == 0 )
			{
				childDataID = createNewRecord();
			}
		}

		return childDataID;
	}

	
	/**
	 * Inserts through a save command for the child solution, run as the system user, with only the
	 * foreign key posted. It returns 0 on failure; otherwise it re-queries to learn the new
	 * DataID.
	 */
	public int createNewRecord()
	{
		Command remoteSessionSystem = CommandFactory.getSpecificCommand( c, childSagID, HttpNames.COMMAND_SAVE);

		// create values
		Hashtable<String, String> remotePost = new Hashtable<String, String>();
		remotePost.put( HttpNames.DATA_PREFIX + childForeignField, "" + c.DataID );

		FormViewSingleDatasave insertHandler = new FormViewSingleDatasave();
		boolean ok = insertHandler.insertData( remoteSessionSystem, SecurityFactory.getSystemUser(), remotePost );
		if( !ok )
		{
			return 0;
		}
		return lookupNewestDataID();
	}
	
}
