/*
 * Lazily creates two shared StoredObject templates: a folder, and a file of length 1, each dated
 * at its first request. Every caller gets the same instance, so a change made to it is seen by all
 * callers.
 */
package dk.lanlarex.webdav;

import java.util.Date;

import net.sf.webdav.StoredObject;

public class StoredObjectFactory {

	private static StoredObject defaultFolder; 
	private static StoredObject defaultFile; 
	
	public static StoredObject getDefaultFolder() {
		if (defaultFolder == null) {
			defaultFolder = new StoredObject();
			defaultFolder.setFolder(true);
			defaultFolder.setCreationDate(new Date());
			defaultFolder.setLastModified(new Date());
		}
		return defaultFolder;
	}
	
	public static StoredObject getDefaultFile() {
		if (defaultFile == null) {
			defaultFile = new StoredObject();
			defaultFile .setFolder(false);
			defaultFile.setCreationDate(new Date());
			defaultFile.setLastModified(new Date());
			defaultFile.setResourceLength(1);
		}
		return defaultFile;
	}
}
