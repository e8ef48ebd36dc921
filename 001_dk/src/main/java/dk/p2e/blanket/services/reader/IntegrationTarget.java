package dk.p2e.blanket.services.reader;

/**
 * Names the destination table and which operations are allowed: inserting new records, updating
 * existing ones, or both.
 */
public class IntegrationTarget {

	public IntegrationTarget(String tableName, boolean doCreate, boolean doUpdate) {
		this.tableName = tableName;
		this.doCreate = doCreate;
		this.doUpdate = doUpdate;
	}

	String tableName;
	boolean doCreate; //Create a new record?
	boolean doUpdate; //Update existing records?
	
}
