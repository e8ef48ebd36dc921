/*
 * Lists, as folders, the values a client can pick for the filter named in the request path. These
 * are a single "all" entry, the three time orders, page numbers derived from the row count, the
 * distinct first letters of Resume, or the active statuses of the SagID. The SQL templates are
 * fields whose ? is replaced by text rather than bound as a JDBC parameter. An unknown filter name
 * gives an empty listing. A failed query gives a single error-named folder instead of an
 * exception.
 */
package dk.lanlarex.webdav;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.LinkedHashMap;

import net.sf.webdav.StoredObject;
import net.sf.webdav.exceptions.WebdavException;

public class PartHandlerSolutionFilterValue extends PartHandler {
    
    @Override
    public LinkedHashMap<String, StoredObject> getListing(UrlReference urlHandler, Connection connection) throws WebdavException {
        
        UrlCommand command = urlHandler.getUrlCommand();

        // Lists the values available for the chosen filter



        if (command.getPartFilterName().equals(Names.FILTERNAME_ALL)) { //<all>
            // Each branch builds its own map and returns at once, so only one filter is handled
            // per call.
            LinkedHashMap<String, StoredObject> folderFiles = new LinkedHashMap<String, StoredObject>();
            folderFiles.put("all", getFolderDefaultObject());
            return folderFiles;


        } else if (command.getPartFilterName().equals(Names.FILTERNAME_TIME)) { //Time

            LinkedHashMap<String, StoredObject> folderFiles = new LinkedHashMap<String, StoredObject>();
            folderFiles.put("created", getFolderDefaultObject());
            folderFiles.put("changed", getFolderDefaultObject());
            folderFiles.put("shifted", getFolderDefaultObject());
            return folderFiles;

        } else if (command.getPartFilterName().equals(Names.FILTERNAME_PAGE)) { //Page numbers

            LinkedHashMap<String, StoredObject> folderFiles = new LinkedHashMap<String, StoredObject>();
            // 45 rows give 1 + 45 / 20 = 3 pages. An exact multiple such as 40 also gives 1 + 2 =
            // 3.
            int pages = DbConnection.dLookupInt("COUNT(*)", urlHandler.getRecordTableName(), "1=1", connection);
            pages = 1 + (pages / 20);
            for (int i = 1; i <= pages ; i++) {
                folderFiles.put("" + i, getFolderDefaultObject());
            }
            return folderFiles;



        } else if (command.getPartFilterName().equals(Names.FILTERNAME_NAME)) { //First letter in *

            LinkedHashMap<String, StoredObject> folderFiles = new LinkedHashMap<String, StoredObject>();
            ResultSet rs = null;
            // The record table name replaces the ?. Each distinct first character becomes one
            // folder, and the name filter later matches that letter with LIKE.
            String sql = selectFirstLetter.replace("?", urlHandler.getRecordTableName());
            try {
                rs = connection.createStatement().executeQuery(sql);
                while (rs.next()) {
                    folderFiles.put(rs.getString(1), getFolderDefaultObject());
                }
            } catch (Exception e) {
                // On failure the listing holds one marker folder and the SQL and stack trace are
                // printed, so the client still gets a valid listing.
                folderFiles.put("ERROR_NO_VALID_RECORDS", getFolderDefaultObject());
                System.out.println(sql);
                e.printStackTrace();
                return folderFiles;
            } finally {
                DbClose.close(rs);
            }
            return folderFiles;


        } else if (command.getPartFilterName().equals(Names.FILTERNAME_STATUS)) { //Active states of the solution

            LinkedHashMap<String, StoredObject> folderFiles = new LinkedHashMap<String, StoredObject>();
            ResultSet rs = null;
            // The SagID is inserted into the template as text.
            String sql = selectStatusNames.replace("?", "" + urlHandler.solutionSagID);
            try {
                rs = connection.createStatement().executeQuery(sql);
                while (rs.next()) {
                    // Status folders carry StatusID in parentheses, which is the form
                    // PartHandlerRecord decodes for its status filter.
                    String s = PathEncoding.endcodeRecordID(rs.getString(1), rs.getInt(2));
                    folderFiles.put(s, getFolderDefaultObject());
                }
            } catch (Exception e) {
                folderFiles.put("ERROR_NO_VALID_STATES", getFolderDefaultObject());
                System.out.println(sql);
                e.printStackTrace();
                return folderFiles;
            } finally {
                DbClose.close(rs);
            }
            return folderFiles;

        }

        return new LinkedHashMap<String, StoredObject>();
    }
    String selectPageSize = "SELECT COUNT(*) FROM ?";
    String selectFirstLetter = "SELECT DISTINCT LEFT(Resume,1) FROM ? ORDER BY 1";
    /**
     * ORDER BY 1 sorts the statuses by their Status text.
     */
    String selectStatusNames = "SELECT Status, StatusID FROM formstatus WHERE IsActive=1 AND SagID=? ORDER BY 1";
}
