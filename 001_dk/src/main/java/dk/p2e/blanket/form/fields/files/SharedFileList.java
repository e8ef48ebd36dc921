/*
 * Loads the file list for the current record and stores each file in the shared list under its
 * FeltID. It takes endorsed, non-deleted rows for the command's SagID and DataID from the record's
 * files table, joins the uploader's name from user, and reads them newest first. Query errors are
 * printed and leave only the items stored so far, and the result set is closed in every case.
 */
package dk.p2e.blanket.form.fields.files;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.fields.SharedListHandler;
import dk.p2e.util.DbClose;

import java.sql.ResultSet;

/**
 * Henter fil-linklisten til en post for alle felter.
 */
public class SharedFileList extends SharedListHandler {

    public SharedFileList(Command c) {
        super("SharedFileList",c);
    }

    public void populateImpl() {

        // An empty item goes in under key 0 before the query runs, so key 0 is filled even when
        // the query returns nothing or fails.
        SharedFileItem dummy = new SharedFileItem();
        putItem( 0, dummy );

        String tablenameFile = command.tablename + DbNames.FILES_POSTFIX;
        // The table name qualifies IsDeleted because the user table is joined into the same query.
        String where = "SagID="+command.SagID+" AND DataID="+command.DataID +" AND IsEndorsed=1 AND "+tablenameFile+".IsDeleted=0";
        String sql = "SELECT ID, FeltID, FileName, FileVersion, FileSize, FileDate, user.Name AS UserName FROM " + tablenameFile + " JOIN user ON "+
                tablenameFile+".UserID = user.UserID WHERE "+where+" ORDER BY FileDate DESC";

        ResultSet rs = null;
        try {
            rs = command.getConnection().createStatement().executeQuery(sql);
            while( rs.next() ) {

                SharedFileItem f = new SharedFileItem();

                f.FileID = rs.getInt("ID");
                f.FeltID = rs.getInt("FeltID");
                f.FileName = rs.getString("FileName");
                f.FileVersion = rs.getInt("FileVersion");
                f.FileSize = rs.getLong("FileSize");
                f.FileDate = rs.getString("FileDate");
                f.UserName = rs.getString("UserName");
                // Items are keyed by FeltID, and because rows come ordered by FileDate DESC, files
                // of the same field arrive newest first.
                putItem( f.FeltID, f );
            }
        }catch(Exception e ) {
           e.printStackTrace();
        } finally {
            DbClose.close(rs);
        }
    }
}
