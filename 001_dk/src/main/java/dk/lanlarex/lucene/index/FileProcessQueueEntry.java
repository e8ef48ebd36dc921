/*
 * Tracks one row of the lucenefilequeue table, which names a stored file by schema, table and file
 * ID, and turns that row into a file on disk for indexing. getFileRegisterList reads every queued
 * row into entries that carry only UID, schema, table and FileID. downloadFile then loads the
 * file's metadata and content blob, joined to its form row for the solution name, and writes the
 * content into the system temp directory. markProcessed deletes the row by UID afterwards.
 * insertRecord adds a row, creating a view onto the shared queue table first when the plain insert
 * fails.
 */
package dk.lanlarex.lucene.index;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.Parser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.io.IOUtils;

public class FileProcessQueueEntry {

    /**
     * Stored in the application column; when empty, downloadFile uses unqualified table names.
     */
    String schema;
    String table;
    /**
     * Primary key (ID) of the row in the files table named by schema and table.
     */
    int FileID;
    /**
     * Queue row key, set only by getFileRegisterList and used by markProcessed.
     */
    int UID;

    // values pulled from database
    int SagID;
    int DataID;
    int FieldID;
    String filename;
    /**
     * Keeps the name as stored in the database, because filename is later rewritten to a temp
     * path.
     */
    String orgFilename;
    Date fileDate;
    int fileUser;
    String solution;
    /**
     * Set from the row in downloadFile, where a true value makes it return null without writing a
     * file.
     */
    boolean isDeleted = false;

    /**
     * Name of processqueue table in database
     */
    public static final String fpqTable = "lucenefilequeue";

    /**
     * Downloads the file from MySql to temp folder
     *
     * @param conn Connection to mysql
     * @return
     * @throws SQLException
     * @throws FileNotFoundException
     * @throws IOException
     */
    public String downloadFile(Connection conn)
            throws SQLException, FileNotFoundException, IOException {

        // Prepare sql :
        StringBuilder fields = new StringBuilder();

        // Add sag-file fields
        String filesRef = Parser.isEmpty(schema) ? table : schema + "." + table;
        // The FeltID column is read into FieldID; the trailing comma separates it from the
        // solution column added next.
        fields.append(filesRef + ".SagID").append(",")
                .append(filesRef + ".DataID").append(",")
                .append(filesRef + ".FeltID").append(",")
                .append(filesRef + ".FileContent").append(",")
                .append(filesRef + ".FileName").append(",")
                .append(filesRef + ".FileDate").append(",")
                .append(filesRef + ".UserID").append(",")
                .append(filesRef + ".IsDeleted").append(",");

        // Add solution
        String formsRef = Parser.isEmpty(schema) ? DbNames.FORM : schema + "." + DbNames.FORM;
        // The solution name comes from the form row sharing the file's SagID, so a file without a
        // matching form row yields no result row.
        fields.append(formsRef + ".SagSystemNavn");

        // Build sql selecting from sharded tables
        String sql = new StringBuilder()
                .append("SELECT ").append(fields.toString()).append(" FROM ")
                .append(filesRef)
                .append(" JOIN ")
                .append(formsRef)
                .append(" ON ").append(formsRef).append(".SagID  = ").append(filesRef).append(".SagID")
                .append(" WHERE ").append(filesRef).append(".ID = ").append(FileID)
                .toString();

        // @todo prepared statements ...
        // Run sql
        ResultSet rs = conn.createStatement().executeQuery(sql);

        Blob file = null;
        // Only the first matching row is used; ID is expected to match at most one file.
        if (rs.next()) {
            file = rs.getBlob("FileContent");
            filename = rs.getString("FileName");
            orgFilename = filename;
            SagID = rs.getInt("SagID");
            DataID = rs.getInt("DataID");
            FieldID = rs.getInt("FeltID");
            fileDate = rs.getDate("FileDate");
            fileUser = rs.getInt("UserID");
            solution = rs.getString("SagSystemNavn");
        } else {
            // No matching row leaves every field unchanged and gives the caller null.
            return null;
        }
        // Keeps only the base name under the temp directory, e.g. stored name "reports/a.pdf"
        // becomes "<tmpdir>/a.pdf".
        filename = System.getProperty("java.io.tmpdir")
                + System.getProperty("file.separator")
                + new File(filename).getName();

        // Metadata is already filled in at this point, so on a deleted file the caller gets null
        // but can still read the IDs and isDeleted.
        isDeleted = rs.getBoolean("IsDeleted");
        if (isDeleted) {
            return null;
        }

        // Save File
        InputStream input = file.getBinaryStream();
        File f = new File(filename);
        File tempDir = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
        // Compares canonical paths, so a name that resolves outside the temp directory is rejected
        // before anything is written.
        if (!tempDir.equals(f.getCanonicalFile().getParentFile())) {
            input.close();
            throw new IOException("Invalid file name: " + orgFilename);
        }
        if (!f.exists()) {
            f.createNewFile();
        }
        // Writes over any existing file, so two entries with the same base name share one temp
        // path.
        OutputStream output = new FileOutputStream(f);
        IOUtils.copy(input, output);
        input.close();
        output.close();
        return filename;
    }

    /**
     * Inserts a queue record to a shared BLOG db
     *
     * @param conn
     *
     */
    public void insertRecord(Connection conn) throws SQLException {
        // Any exception from the first insert is taken to mean the queue table is missing in the
        // current schema; a failure of the view creation or of the retry propagates.
        try {
            insertRecordExecute(conn);
        } catch (Exception e) {
            // create the view!

            // Prepare shared schema and table (View) name
            String shareSchema = Policy.fulltextFileSharedSchema;
            // Must match the table name used by insertRecordExecute, markProcessed and
            // getFileRegisterList, because the view replaces the table under that name.
            String tableName = "lucenefilequeue";

            // Try to make a view
            String createView = new StringBuilder()
                    // Create view
                    .append("CREATE VIEW ")
                    .append(tableName)
                    .append(" AS")
                    // Fields
                    .append(" select ")
                    .append(shareSchema)
                    .append(".")
                    .append(tableName)
                    .append(".UID AS `UID`,")
                    .append(shareSchema)
                    .append(".")
                    .append(tableName)
                    .append(".application AS `application`,")
                    .append(shareSchema)
                    .append(".")
                    .append(tableName)
                    .append(".tablename AS `tablename`,")
                    .append(shareSchema)
                    .append(".")
                    .append(tableName)
                    .append(".FileID AS `FileID`")
                    // From
                    .append(" from ")
                    .append(shareSchema)
                    .append(".")
                    .append(tableName)
                    .toString();

            // Create view
            conn.createStatement().execute(createView);

            // Try inserting record
            insertRecordExecute(conn);

        }

    }

    /**
     * Try inserting record. This might fail if the table does not exist
     *
     * @param conn
     * @throws SQLException
     */
    public void insertRecordExecute(Connection conn) throws SQLException {
        // This might fail if no table exists

        // Prepare sql
        String insert = "INSERT INTO lucenefilequeue (application,tablename,FileID) VALUES (?,?,?)";

        PreparedStatement ps = conn.prepareStatement(insert);

        // Same column mapping that getFileRegisterList reads back: application holds schema,
        // tablename holds table.
        ps.setString(1, schema);
        ps.setString(2, table);
        ps.setInt(3, FileID);

        // Execute it
        ps.execute();

    }

    /**
     * Delete the record from the databse
     *
     * @param conn
     * @throws SQLException
     */
    public void markProcessed(Connection conn) throws SQLException {
        // Entries not read through getFileRegisterList have UID 0 here.
        String delete = "DELETE FROM lucenefilequeue WHERE UID=?";
        DbConnection.executePreparedUpdate(delete, UID, conn);
    }

    /**
     * Get records from MySql database
     *
     * @param conn
     * @return
     * @throws SQLException
     */
    public static ArrayList<FileProcessQueueEntry> getFileRegisterList(Connection conn)
            throws SQLException {

        // Reads the whole queue, with no filter or order, on every call.
        String select = "SELECT * FROM lucenefilequeue";

        ResultSet rs = conn.createStatement().executeQuery(select);

        ArrayList result = new ArrayList();

        while (rs.next()) {
            // Only the queue columns are filled in; downloadFile loads the rest.
            FileProcessQueueEntry item = new FileProcessQueueEntry();
            item.UID = rs.getInt("UID");
            item.schema = rs.getString("application");
            item.table = rs.getString("tablename");
            item.FileID = rs.getInt("FileID");
            result.add(item);
        }
        return result;
    }
}
