/*
 * Keeps one MappingContainerTable per table name, so IDs are translated per table through shared
 * UUIDs.
 */
package dk.p2e.blanket.form.synchronize.uuid;

import java.util.Hashtable;

public class MappingContainer {

	Hashtable<String,MappingContainerTable> mappings = new Hashtable<String, MappingContainerTable>();
	
	public void addSourceReferences(String table,Integer DbID,String UUID) {
		
		getMapping(table).addSourceReferences(DbID, UUID);
		
	}
	
	public void addTargetReferences(String table,Integer DbID,String UUID) {
		getMapping(table).addTargetReferences(DbID, UUID);		
	}
	
	/**
	 * Creates and stores an empty mapping on first use, so a lookup on an unknown table adds an
	 * entry and yields null.
	 */
	private MappingContainerTable getMapping(String table) {
		if (mappings.containsKey(table)==false) {
			MappingContainerTable nmt = new MappingContainerTable();
			mappings.put(table, nmt);
			return nmt;
		} else {
			return mappings.get(table);
		}
	}
	

	
	/**
	 * Null when the remote ID or its UUID has no mapping for this table.
	 */
	public Integer getTargetReferences(String table,Integer remoteDbID) {
			return getMapping(table).getTargetReferences(remoteDbID);
	}
	
}
