package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.fields.Factory;
import dk.p2e.blanket.form.server.ServerInstance;

import java.nio.file.Files;
import java.sql.Connection;
import java.util.Map;

import org.junit.Test;

/**
 * The first start in install mode builds the three schemas from the scripts on MariaDB and writes
 * the datasource file; the restart with that file boots the server through the JNDI pools.
 */
public class InstallBootTest {

    @Test
    public void installsThenBootsThroughThePools() throws Exception {
        // A fresh install on every run, so the counts below start from the scripts.
        Install.fresh();
        String datasources = Files.readString(AppServer.CONTEXT_FILE.toPath());
        assertTrue(datasources.contains("jdbc/LanlaRexTest"));
        // The live pool's JDBC URL names the live schema, followed by its parameters.
        assertTrue(datasources.contains("/" + Install.LIVE + "?"));

        // No Install.* parameters this time: the server boots from the written file alone.
        try (AppServer app = new AppServer(AppServer.CONTEXT_FILE, Map.of())) {
            assertTrue(ServerInstance.isServerStarted());
            assertTrue(Policy.connectionPoolActive);
            assertEquals(Install.BASE, Policy.dbNameBase);
            assertTrue(Factory.isLoaded);
            try (Connection conn = Install.root()) {
                // the policies missing from the scripts were saved from the Java defaults
                assertEquals(Policy.class.getDeclaredFields().length,
                        DbConnection.dLookupInt("COUNT(*)", Install.LIVE + ".systempolicy", "PolicyName<>'dbVersion'", conn));
                // the migrations are up to date, the metadata step recorded the build
                assertEquals("362", DbConnection.dLookup("PolicyValue", Install.LIVE + ".systempolicy", "PolicyName='dbVersion'", conn));
                // The metadata step records version 1 in the base schema.
                assertEquals(1, DbConnection.dLookupInt("MAX(VersionMetadata)", Install.BASE + ".version", "", conn));
                // base tables are seen through views in live and test
                assertTrue(DbConnection.dLookupInt("COUNT(*)", Install.TEST + ".systemdatatype", "", conn) > 0);
            }
            // The web layer answers after the boot: the login form is served.
            assertTrue(app.get("login").contains("name='password'"));
        }
    }
}
