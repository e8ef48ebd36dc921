/*
 * Translates between numeric form and field ids and their system names, so callers can pass either
 * an id or a name. Each translation is one single-value lookup against the form or form-field
 * table over the connection given at construction. Each of the four directions keeps its own
 * Hashtable cache for the life of the instance, so a key already in the cache does not reach the
 * database again.
 */
package dk.p2e.blanket.services.reader;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.util.Hashtable;

public class KeyTranslator {
	
	Connection conn;
	public KeyTranslator(Connection conn){
		this.conn = conn;
	}
	
	Hashtable fieldNameLookup = new Hashtable();
	/**
	 * When the input parses to a positive integer it is taken as a FeltID and mapped to its
	 * FeltSystemNavn; any other input is returned unchanged.
	 */
	public String fixFieldName(String fieldId){
		if (Parser.getInteger(fieldId) > 0){
			if (fieldNameLookup.containsKey(fieldId))
				return (String)fieldNameLookup.get(fieldId);
			String fieldName = DbConnection.dLookup("FeltSystemNavn", DbNames.FORMFELT, "FeltID="+fieldId, conn);
			fieldNameLookup.put(fieldId, fieldName);
			return fieldName;
		} else {
			return fieldId;
		}
	}
	
	Hashtable fieldIDLookup = new Hashtable();
	/**
	 * A value that parses to non-zero is returned as the id itself, and only a value parsing to 0
	 * is looked up as a FeltSystemNavn within the given SagID. The cache key is the name alone, so
	 * within one instance the first SagID used for a name decides later results for that name.
	 */
	public int fixFieldID(String fieldName, int SagID){
		int FieldID = Parser.getInteger(fieldName);
		if (FieldID == 0){
			if (fieldIDLookup.containsKey(fieldName))
				return (Integer)fieldIDLookup.get(fieldName);
			// Single quotes are doubled so the name can sit inside the SQL string literal.
			String result = DbConnection.dLookup("FeltID", DbNames.FORMFELT, "FeltSystemNavn='"+fieldName.replace("'", "''")+"' AND SagID = "+SagID, conn);
			int foundFieldID = Parser.getInteger(result);
			fieldIDLookup.put(fieldName, foundFieldID);
			return foundFieldID;
		} else {
			return FieldID;
		}
	}
	
	Hashtable tableNameLookup = new Hashtable();
	public String fixTableName(String tableId){
		if (Parser.getInteger(tableId) > 0){
			if (tableNameLookup.containsKey(tableId))
				return (String)tableNameLookup.get(tableId);
			// The result is DATA_PREFIX plus the form's SagSystemNavn; fixTableID strips that same
			// prefix back off.
			String tableName = DbNames.DATA_PREFIX + DbConnection.dLookup("SagSystemNavn", DbNames.FORM, "SagID="+tableId, conn);
			tableNameLookup.put(tableId, tableName);
			return tableName;
		} else {
			return tableId;
		}
	}
	
	Hashtable tableIdLookup = new Hashtable();
	public int fixTableID(String tableName){
		int SagID = Parser.getInteger(tableName);
		if (SagID == 0){
			// Stripping the prefix lets the prefixed name from fixTableName and the bare
			// SagSystemNavn share one cache entry and one lookup.
			if (tableName.startsWith(DbNames.DATA_PREFIX)){
				tableName = tableName.substring(DbNames.DATA_PREFIX.length());
			}
			if (tableIdLookup.containsKey(tableName))
				return (Integer)tableIdLookup.get(tableName);
			String result = DbConnection.dLookup("SagID", DbNames.FORM, "SagSystemNavn='"+tableName.replace("'", "''")+"'", conn);
			int tableId = Parser.getInteger(result);
			tableIdLookup.put(tableName, tableId);
			return tableId;
		} else {
			return SagID;
		}
	}
}
