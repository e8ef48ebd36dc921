/*
 * Lists the stored files of one record and field as file entries named by FileName. Each entry
 * carries FileSize as its length and FileDate as both its creation and modification time.
 */
package dk.lanlarex.webdav;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.LinkedHashMap;

import net.sf.webdav.StoredObject;
import net.sf.webdav.exceptions.WebdavException;

public class PartHandlerRecordStoreFiles extends PartHandler {

    @Override
    public LinkedHashMap<String, StoredObject> getListing(UrlReference urlHandler, Connection connection) throws WebdavException {
        LinkedHashMap<String, StoredObject> folderFiles
                = new LinkedHashMap<String, StoredObject>();
        // Rows with IsDeleted set are left out of the listing.
        String sql = "SELECT FileName, FileDate, FileSize FROM "
                + urlHandler.getFileTableName()
                + " WHERE DataID = " + urlHandler.recordDataID + " AND FeltID = "
                + urlHandler.solutionFieldID + " AND IsDeleted=0";
        ResultSet rs = null;
        try {
            rs = connection.createStatement().executeQuery(sql);
            while (rs.next()) {
                StoredObject so = new StoredObject();
                so.setFolder(false);
                // getTimestamp keeps the time of day, whereas the folder listings read only the
                // date with getDate.
                so.setCreationDate(rs.getTimestamp("FileDate"));//timestamps
                so.setLastModified(rs.getTimestamp("FileDate"));//timestamps
                so.setResourceLength(rs.getLong("FileSize"));
                // If two rows share a FileName they collapse into one entry, and the later row
                // wins.
                String url = rs.getString("FileName");
                folderFiles.put(url, so);
            }
        } catch (Exception e) {            
            throw new WebdavException("Error reading folder: " + e.getMessage());
        }
        return folderFiles;
    }
}
