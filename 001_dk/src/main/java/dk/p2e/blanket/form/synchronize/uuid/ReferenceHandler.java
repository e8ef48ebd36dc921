/*
 * Fronts one MappingContainer that collects source and target ID/UUID pairs per table. It answers
 * ID translations either directly or, for referencing fields, through TableAll with this mapping.
 * isReference asks TableAll whether a field has a table reference.
 */
package dk.p2e.blanket.form.synchronize.uuid;

import dk.p2e.blanket.database.tables.TableAll;

public class ReferenceHandler {

	MappingContainer mapping = new MappingContainer();
	
	public void addSourceReferences(String table,Integer DbID,String UUID) {
		
		mapping.addSourceReferences(table, DbID, UUID);
	}
	
	public void addTargetReferences(String table,Integer DbID,String UUID) {
		mapping.addTargetReferences(table, DbID, UUID);

	}	
	
	public int getTargetReferences(String table,Integer remoteDbID) {		
		return mapping.getTargetReferences(table, remoteDbID);
	}
	
	public boolean isReference(String table,String field) {

		// Any non-null reference definition from TableAll counts as a reference field.
		if (TableAll.getTableReference(table, field)!=null) return true;
		return false;
	}
	
	public Integer getTargetReferenceID(String table,String field,int remoteID) {

		return TableAll.getTargetReferenceID(mapping, table, field, remoteID);
		
	}
	
	/**
	 * Same translation as getTargetReferences, taking an int remote ID.
	 */
	public int getTargetDirectReferenceID(String table,int remoteID) {
		return mapping.getTargetReferences(table, remoteID);
	}
	
}
