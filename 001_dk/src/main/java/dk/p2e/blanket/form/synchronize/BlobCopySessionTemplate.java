/*
 * Copies the FileContent BLOB of one template row from a source connection into another template
 * row over a target connection. The caller supplies and owns both connections. copyBlob reads the
 * source row and binds its Blob straight into a prepared UPDATE on the target. Failures are
 * printed and swallowed, so callers get neither a result nor an exception.
 */
package dk.p2e.blanket.form.synchronize;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Copies the FileContent BLOB of a form template from a source database
 * connection to a template in a target database connection.
 */
public class BlobCopySessionTemplate {

    Connection connSource;
    Connection connTarget;

    public BlobCopySessionTemplate(Connection connSource, Connection connTarget) {
        this.connSource = connSource;
        this.connTarget = connTarget;
    }

    public void copyBlob(int sourceTemplateID, int targetTemplateID) {

        String sqlSource =
                "SELECT FileContent "+
                "FROM " + DbNames.FORMTEMPLATE + " "+
                "WHERE TemplateID = " + sourceTemplateID;

        String sqlTarget =
               "UPDATE " + DbNames.FORMTEMPLATE + " " +
               "SET FileContent = ? " +
               "WHERE TemplateID = " + targetTemplateID;

        ResultSet rsSource = null;
        PreparedStatement psTarget = null;
        Blob file = null;


        try {
            rsSource = connSource.createStatement().executeQuery(sqlSource);
            // If no source row matches, the method ends without touching the target.
            if(rsSource.next()) {
                file = rsSource.getBlob(1);
            }
            else {
                return;
            }

            psTarget = connTarget.prepareStatement(sqlTarget);
            // The source Blob object is bound as it is, while its result set is still open.
            psTarget.setBlob(1, file);
            // If no target row has the given TemplateID, the update changes nothing and no error
            // arises.
            psTarget.execute();
        }
        catch(Exception e) {
            e.printStackTrace();
            return;
        }
        finally {
            // Clean up in all situations
           DbClose.close(psTarget);
        }





    }

    private void drain( InputStream in, OutputStream out ) throws IOException {
        byte [] buffer = new byte[1024];
        int r;
        // Copies in chunks of up to 1024 bytes until read returns -1. Neither stream is closed
        // here.
        while ( (r=in.read(buffer)) > -1 ) {
            out.write( buffer, 0, r );
        }
    }


    /**
     * Example program
     */
    public static void main(String [] args) {
        // Use the schema provided by test
        DbConnection.setConnectionInformation(1, "localhost", "sampleinstance", "synctest", "lanlarex", "<password>");
        Policy.connectionPoolActive = false;


        try {
            BlobCopySessionTemplate copy = new BlobCopySessionTemplate(DbConnection.getConnectionLive(),DbConnection.getConnectionTest());
            // Copies template 4 from the live connection into template 3 over the test connection.
            copy.copyBlob(4,3);
            System.out.println("Files copied");

        }
        catch(Exception e) {
            e.printStackTrace();
        }

    }
}
