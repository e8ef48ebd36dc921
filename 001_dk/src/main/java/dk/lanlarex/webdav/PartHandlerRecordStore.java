/*
 * Lists the form fields of one SagID whose FeltTypeID is 50, 51 or 53 as folders. Each folder is
 * named by FeltNavn with FeltID in parentheses. Any failure is rethrown as a WebdavException, and
 * the result set is closed in every case.
 */
package dk.lanlarex.webdav;

import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.LinkedHashMap;

import net.sf.webdav.StoredObject;
import net.sf.webdav.exceptions.WebdavException;

public class PartHandlerRecordStore extends PartHandler {
    

    @Override
    public LinkedHashMap<String, StoredObject> getListing(UrlReference urlHandler, Connection connection) throws WebdavException {
      LinkedHashMap<String, StoredObject> folderFiles
                = new LinkedHashMap<String, StoredObject>();
        ResultSet rs = null;
        try {
            String sql = "SELECT * FROM formfield WHERE FeltTypeID IN (50,51,53) AND SagID=" + urlHandler.solutionSagID;
            rs = connection.createStatement().executeQuery(sql);

            while (rs.next()) {
                StoredObject so = new StoredObject();
                so.setFolder(true);
                // The single Timestamp column supplies both the creation and the modification
                // date.
                so.setCreationDate(rs.getDate("Timestamp"));
                so.setLastModified(rs.getDate("Timestamp"));
                // FeltNavn "Files" with FeltID 12 gives "Files (12)".
                String url = PathEncoding.endcodeRecordID(rs.getString("FeltNavn"), rs.getInt("FeltID"));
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
