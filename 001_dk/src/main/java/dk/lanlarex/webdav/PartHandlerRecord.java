/*
 * Lists the rows of a record table as folders, building one SQL query from the request's filter
 * name and value. By default the query returns the first 50 rows ordered by DataID. A filter can
 * raise the cap, pick a page, match a first letter, select a status or change the sort column.
 * Each row becomes a folder named by its Resume text with DataID in parentheses, kept in query
 * order.
 */
package dk.lanlarex.webdav;

import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;

import net.sf.webdav.StoredObject;
import net.sf.webdav.exceptions.WebdavException;

public class PartHandlerRecord extends PartHandler {
    
    /**
     * Rows per page. It serves both as the default cap and as the step used to compute page
     * offsets.
     */
    private static int defaultPageSize = 50;

    @Override
    public LinkedHashMap<String, StoredObject> getListing(UrlReference urlHandler, Connection connection) throws WebdavException {
        String sqlTotal = null;
        LinkedHashMap<String, StoredObject> folderFiles
                = new LinkedHashMap<String, StoredObject>();
        ResultSet rs = null;

        try {
            String select = "SELECT * FROM " + urlHandler.getRecordTableName();
            String where = "WHERE 1=1";
            String order = "ORDER BY DataID";
            String limit = "LIMIT " + defaultPageSize;
            // Bound to the LIKE placeholder when filtering by name
            String nameLike = null;

            if (urlHandler.filterName.equals(Names.FILTERNAME_ALL)) {
                limit = "LIMIT 1000";

            } else if (urlHandler.filterName.equals(Names.FILTERNAME_PAGE)) {
                // Pages count from 1: page 3 gives offset 50 * (3 - 1) = 100, which is rows 101 to
                // 150.
                int offSet = defaultPageSize * (Parser.getInteger(urlHandler.filterValue) - 1);
                limit = "LIMIT " + defaultPageSize + " OFFSET " + offSet;
            } else if (urlHandler.filterName.equals(Names.FILTERNAME_NAME)) {
                where = "WHERE Resume LIKE ?";
                // Only the first character is used, so "Alpha" binds 'A%'. An empty value throws,
                // and the catch below turns that into a WebdavException.
                nameLike = urlHandler.filterValue.substring(0, 1) + "%";
            } else if (urlHandler.filterName.equals(Names.FILTERNAME_STATUS)) {
                where = "WHERE StatusID = " + PathEncoding.decodeRecordID(urlHandler.filterValue);
            } else if (urlHandler.filterName.equals(Names.FILTERNAME_TIME)) {
                // An unrecognised time value keeps the default DataID order.
                if (urlHandler.filterValue.equals(Names.FILTERNAME_TIME_CREATED)) {
                    order = "ORDER BY CreatedAt";
                } else if (urlHandler.filterValue.equals(Names.FILTERNAME_TIME_CHANGED)) {
                    order = "ORDER BY ModifiedAt";
                } else if (urlHandler.filterValue.equals(Names.FILTERNAME_TIME_SHIFTED)) {
                    order = "ORDER BY StatusSetAt";
                }
            }
            sqlTotal = select + " " + where + " " + order + " " + limit;
            PreparedStatement ps = connection.prepareStatement(sqlTotal);
            // Only the name branch puts a placeholder in the query, so a parameter is bound only
            // when nameLike was set.
            if (nameLike != null) {
                ps.setString(1, nameLike);
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                StoredObject so = new StoredObject();
                so.setFolder(true);
                so.setCreationDate(rs.getDate("CreatedAt"));
                so.setLastModified(rs.getDate("ModifiedAt"));
                // Rows that produce the same name overwrite earlier entries in the map.
                String url = PathEncoding.endcodeRecordID(rs.getString("Resume"), rs.getInt("DataID"));
                folderFiles.put(url, so);
            }
        } catch (Exception e) {
            // Prints the query text before the failure is wrapped, so the logged SQL shows which
            // filter was applied.
            System.out.println(sqlTotal);
            throw new WebdavException("Error reading folder: " + e.getMessage());
        } finally {
            DbClose.close(rs);
        }


        return folderFiles;
    }
}
