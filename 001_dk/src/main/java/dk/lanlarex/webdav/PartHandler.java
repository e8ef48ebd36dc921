/*
 * Base for handlers that turn one path level into an ordered map of child names to StoredObject
 * entries, read through a JDBC connection the caller supplies.
 */
package dk.lanlarex.webdav;

import java.sql.Connection;
import java.util.LinkedHashMap;

import net.sf.webdav.StoredObject;
import net.sf.webdav.exceptions.WebdavException;

abstract class PartHandler {

    public abstract LinkedHashMap<String, StoredObject> getListing(UrlReference urlHandler, Connection connection) throws WebdavException;

    /**
     * Appends the id in parentheses, so ("Report", 7) gives "Report (7)". Parentheses already in
     * the name are kept.
     */
    public static String getFolderName(String name, int RecordID) {
        String nameFixed = name;
        return nameFixed + " (" + RecordID + ")";
    }
    
    public static StoredObject getFolderDefaultObject() {
        return StoredObjectFactory.getDefaultFolder();
    }
}
