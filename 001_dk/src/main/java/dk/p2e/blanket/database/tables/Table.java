/*
 * Holds one table's synchronization metadata: its name, primary key, flags and the foreign-key
 * references of its fields. References come in through addTableReference and are indexed by local
 * field name, which the query methods then test or read; the in-use query, display name and
 * identity subselect are assigned directly by code in the same package.
 */
package dk.p2e.blanket.database.tables;

import dk.p2e.blanket.form.synchronize.uuid.MappingContainer;

import java.util.Hashtable;

public class Table {
	String tablename;
	String primaryKey;
	boolean doSynchronize;
	boolean isReferenced;

	String inUseBySolutionQuery;
	String displayName;
	String identityCompareSubselect;
    
	public Table(String tablename, String primaryKey, boolean doSynchronize, boolean isReferenced) {
		this.tablename = tablename;
		this.primaryKey = primaryKey;
		this.doSynchronize = doSynchronize;
		this.isReferenced = isReferenced;
	}
	/**
	 * Every reference goes into fieldReferences, and the other two maps get only those with the
	 * back-reference or null-to-zero flag set; keys are local field names, so a later reference on
	 * the same field replaces the earlier one.
	 */
	Hashtable<String,TableReference> fieldReferences=new Hashtable<String,TableReference>();
	Hashtable<String,TableReference> fieldBackReferences=new Hashtable<String,TableReference>();
	Hashtable<String,TableReference> fieldTranslateNullToZero=new Hashtable<String,TableReference>();
	
	public void addTableReference(TableReference ref) {
		fieldReferences.put(ref.localFieldName, ref);
		if (ref.isBackReference) {
			fieldBackReferences.put(ref.localFieldName, ref);
		}
		if (ref.translateNullToZero) {
			fieldTranslateNullToZero.put(ref.localFieldName, ref);
		}
	}
	
	public boolean isFieldReference(String fieldName) {
		return fieldReferences.containsKey(fieldName);

	}
	public boolean isFieldBackReference(String fieldName) {
		return fieldBackReferences.containsKey(fieldName);
	}
	public boolean isTranslateNullToZero(String fieldName) {
		return fieldTranslateNullToZero.containsKey(fieldName);
	}
	public TableReference getFieldReference(String fieldName) {
		return fieldReferences.get(fieldName);
	}
	/**
	 * Throws NullPointerException when fieldName has no reference; otherwise hands the referenced
	 * table's name and the remote key to the mappings.
	 */
	public Integer getTargetReferenceID(MappingContainer mappings, String fieldName, int RemoteKeyID) {
		String remoteTableName=fieldReferences.get(fieldName).remoteTableName;
		return mappings.getTargetReferences(remoteTableName,RemoteKeyID);
	}
	public String getPrimaryKey() {
		return primaryKey;
	}
	public String getTableName() {
		return tablename;
	}
	public String getIndetifierSubselectSQL() {
		return identityCompareSubselect;
	}
}
