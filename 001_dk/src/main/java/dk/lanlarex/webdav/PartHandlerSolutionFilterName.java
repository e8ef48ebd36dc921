/*
 * Returns the fixed listing of filter folders, whose names match the Names filter constants; each
 * is backed by the default folder object.
 */
package dk.lanlarex.webdav;

import java.sql.Connection;
import java.util.LinkedHashMap;

import net.sf.webdav.StoredObject;
import net.sf.webdav.exceptions.WebdavException;

public class PartHandlerSolutionFilterName extends PartHandler {

    @Override
    public LinkedHashMap<String, StoredObject> getListing(UrlReference urlHandler, Connection connection) throws WebdavException {
        // The LinkedHashMap keeps insertion order, so clients see all, name, page, status and time
        // in that order.
        LinkedHashMap<String, StoredObject> folderFiles = new LinkedHashMap<String, StoredObject>();
        folderFiles.put("all", getFolderDefaultObject());
        folderFiles.put("name", getFolderDefaultObject());
        folderFiles.put("page", getFolderDefaultObject());
        folderFiles.put("status", getFolderDefaultObject());
        folderFiles.put("time", getFolderDefaultObject());        
       return folderFiles;
    }
}
