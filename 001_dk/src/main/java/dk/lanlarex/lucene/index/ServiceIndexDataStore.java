package dk.lanlarex.lucene.index;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.services.Service;
import dk.p2e.util.DbClose;

import java.sql.Connection;

/**
 * Processes the data store blob list for fulltext indexing. Exceptions are
 * printed and end the run.
 *
 */
public class ServiceIndexDataStore extends Service {

    @Override
    public void execute() {
        try {
            // Uses the service's inherited connection. Failures are only printed, so the service
            // run itself does not fail.
            DataProcessStore.processBlobList(conn);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void executeStandalone() {
        Connection conn = null;
        try {
            // Get connection to live server
            conn = DbConnection.getConnectionLive();
            // A live connection is opened here and always closed in finally.
            DataProcessStore.processBlobList(conn);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Clean up local references
            DbClose.close(conn);
        }
    }

    public static void main(String[] args) {
        // Nasty hack:
        Policy.applicationName = "LanlaRex";
        // Pooling is disabled so that the direct connection information below is used.
        Policy.connectionPoolActive = false;
        DbConnection.setConnectionInformation(1,"localhost", "gruppenet", "gruppenettest", "root", "PASSWORD_PLACEHOLDER");

        // Start main loop
        executeStandalone();
    }
}
