package dk.p2e.blanket.services;

import dk.p2e.blanket.database.DbConnection;

import java.sql.Connection;

/**
 * Counts and reports changes of records in a table
 * 
 * Used for giving feedback to user on operations performed by Service
 * 
 *
 */
public class ServiceTableCounter {
	
	Connection conn;
	String table;
	String where;
	int before;
	int after;
	boolean countAfter = false;
	
	public ServiceTableCounter( String table, Connection conn ) {
		this.table = table;
		this.where = "";
		this.conn = conn;
		
		// The before count is taken at construction, so the counter must be created before the
		// change it measures.
		before = countRecords();
	}
	
	public ServiceTableCounter( String table, String where, Connection conn ) {
		this.table = table;
		this.where = where;
		this.conn = conn;
		
		before = countRecords();
	}

	private	int countRecords() {
		return DbConnection.dLookupInt( "COUNT(*)", table, where, conn );
	}
	
	/**
	 * The after count is taken once, on first use, and cached; later changes are not seen.
	 */
	private void ensureCountAfter() {
		if ( countAfter == false ) {
			after = countRecords();
			countAfter = true;
		}
	}

	public boolean anyChanges() {
		ensureCountAfter();
		return before != after;
	}
	
	public int getDifference() {
		ensureCountAfter();
		// The sign is before minus after, so an increase in records gives a negative value.
		return before-after;
	}
	
	/**
	 * Count/AfterCount + text
	 */
	public String getMessage() {
		return getMessage( " items processed" );
	}
	
	/**
	 * Count/AfterCount + postFix
	 * 
	 * @param postFix
	 * @return the count difference followed by postFix, or empty if nothing changed
	 */
	public String getMessage( String postFix ) {
		ensureCountAfter();
		if ( before != after ) {
			// The absolute value is used, so growth and shrinkage read the same.
			return Math.abs( before-after ) + postFix;
		}
		return "";
	}
}
