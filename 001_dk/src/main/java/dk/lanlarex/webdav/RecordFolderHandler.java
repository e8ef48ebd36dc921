/*
 * Builds WebDAV listings from database rows, mapping each entry name to a StoredObject.
 * getRootListing makes one folder per row of the form table, named by SagSystemNavn.
 * getFolderListing makes one file per undeleted row of the solution's file table for the given
 * record and field. The caller supplies the Connection and keeps it open.
 */
package dk.lanlarex.webdav;

import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;

import net.sf.webdav.StoredObject;
import net.sf.webdav.exceptions.WebdavException;

public class RecordFolderHandler {
    public static Hashtable<String, StoredObject> getRootListing(String sessionId, Connection conn) throws WebdavException {
        Hashtable<String, StoredObject> folderFiles = new Hashtable<String, StoredObject>();
        ResultSet rs = null;
        try {
            String sql = "SELECT * FROM form";
            rs = conn.createStatement().executeQuery(sql);
            while (rs.next()) {
                StoredObject so = new StoredObject();
                so.setFolder(true);
                so.setCreationDate(rs.getDate("Timestamp"));
                so.setLastModified(rs.getDate("Timestamp"));
                String url = rs.getString("SagSystemNavn");
                // Hashtable keys are unique, so a repeated name keeps only the last row. A null
                // name throws NullPointerException, which the catch turns into WebdavException.
                folderFiles.put(url, so);
            }

        } catch (Exception e) {
            throw new WebdavException("Error reading folder: " + e.getMessage());
        } finally {
            DbClose.close(rs);
        }
        return folderFiles;
    }

    public static Hashtable<String, StoredObject> getFolderListing(UrlReference urlHandler, Connection connection) throws WebdavException {
        Hashtable<String, StoredObject> folderFiles = new Hashtable<String, StoredObject>();
        // The table name comes from the solution name, and the record and field IDs are written
        // into the query text. IsDeleted=0 hides removed files.
        String sql = "SELECT FileName, FileDate, FileSize FROM " + urlHandler.getFileTableName() + " WHERE DataID = " + urlHandler.recordDataID + " AND FeltID = " + urlHandler.solutionFieldID + " AND IsDeleted=0";
        ResultSet rs = null;
        try {
            rs = connection.createStatement().executeQuery(sql);
            while (rs.next()) {
                StoredObject so = new StoredObject();
                so.setFolder(false);
                so.setCreationDate(rs.getTimestamp("FileDate"));
                so.setLastModified(rs.getTimestamp("FileDate"));
                // The size comes from the stored FileSize column, not from the file content.
                so.setResourceLength(rs.getLong("FileSize"));
                String url = rs.getString("FileName");
                folderFiles.put(url, so);
            }
            return folderFiles;

        } catch (Exception e) {
            throw new WebdavException("Error reading folder: " + e.getMessage());
        }
    }
}
