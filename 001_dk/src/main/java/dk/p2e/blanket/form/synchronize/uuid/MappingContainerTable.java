/*
 * Holds two maps: source ID to UUID, and UUID to target ID. A lookup joins them, so source 7
 * mapped to "u" and "u" mapped to target 12 give 12. Re-adding a key overwrites it.
 */
package dk.p2e.blanket.form.synchronize.uuid;

import java.util.Hashtable;

public class MappingContainerTable {

	Hashtable<Integer,String> sourceMappings = new Hashtable<Integer, String>();
	Hashtable<String, Integer> targetMappings = new Hashtable<String, Integer>();
	
	public void addSourceReferences(Integer DbID,String UUID) {
		
		sourceMappings.put(DbID, UUID);
		
	}
	
	public void addTargetReferences(Integer DbID,String UUID) {
		
		targetMappings.put(UUID, DbID);
		
	}	
	
	public Integer getTargetReferences(Integer remoteDbID) {
	
		String UUID =  sourceMappings.get(remoteDbID);
		// An unknown source ID gives null without touching the target map.
		if (UUID!=null) {
			return targetMappings.get(UUID);
		} else return null;
		
		
	}
	
}
