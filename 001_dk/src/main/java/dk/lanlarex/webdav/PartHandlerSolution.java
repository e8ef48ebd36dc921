/*
 * Lists the SagID entries the current user may open, as folders. The query text comes from the
 * UrlReference and must return SagNavn, SagID and Timestamp columns.
 */
package dk.lanlarex.webdav;

import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.LinkedHashMap;

import net.sf.webdav.StoredObject;
import net.sf.webdav.exceptions.WebdavException;

public class PartHandlerSolution extends PartHandler {

    @Override
    public LinkedHashMap<String, StoredObject> getListing(UrlReference urlHandler, Connection connection) throws WebdavException {
         LinkedHashMap<String, StoredObject> folderFiles
                = new LinkedHashMap<String, StoredObject>();
        ResultSet rs = null;
        try {
            String sql = urlHandler.getUserAllowedForms();
            rs = connection.createStatement().executeQuery(sql);

            while (rs.next()) {
                StoredObject so = new StoredObject();
                so.setFolder(true);
                so.setCreationDate(rs.getDate("Timestamp"));
                so.setLastModified(rs.getDate("Timestamp"));
                // Names carry the SagID in parentheses, such as "Orders (3)", so
                // PathEncoding.decodeRecordID can read the id back from the name.
                String url = PathEncoding.endcodeRecordID(rs.getString("SagNavn"), rs.getInt("SagID"));
                folderFiles.put(url, so);
            }
        } catch (Exception e) {
            throw new WebdavException("Error reading folder: " + e.getMessage());
        } finally {
            DbClose.close(rs);
        }
        return folderFiles;
    }
}
