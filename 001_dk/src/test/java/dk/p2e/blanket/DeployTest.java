package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.server.ServerInstance;

import java.util.Map;

import org.junit.Test;

/** The war's web.xml deploys in Tomcat 9 and its listener runs; without a datasource the server stays down and says so. */
public class DeployTest {

    @Test
    public void deploysAndReportsTheMissingDatabase() throws Exception {
        // A null context file leaves the server without a datasource, so the listener starts but
        // the server instance stays down.
        try (AppServer app = new AppServer(null, Map.of())) {
            assertEquals("LanlaRex", Policy.applicationName);
            assertFalse(ServerInstance.isServerStarted());
            assertTrue(app.get("login").contains("cannot connect to the database"));
            // main without a session goes to the login page
            assertTrue(app.get("main?command=index").contains("cannot connect to the database"));
        }
    }
}
