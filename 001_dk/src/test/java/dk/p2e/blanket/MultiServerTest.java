package dk.p2e.blanket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.handler.Configuration;
import dk.p2e.blanket.form.server.ServerDaemonInterface;
import dk.p2e.blanket.services.ServiceDaemonInterface;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Multi-server coordination (Policy.multiServerCoordination) of two instances of the application
 * on one database: the one started first (in a JVM of its own) is the master at its start, so the
 * other one runs no services while the master's keepalive is fresh and takes over when it is
 * stale; a cache clear on one instance reaches the other through its server daemon.
 */
public class MultiServerTest {

    static Process first;
    static String firstUrl;
    static AppServer second;
    static final Map<String, String> COORDINATION = Map.of("Policy.multiServerCoordination", "true");

    @BeforeClass
    public static void start() throws Exception {
        // The database is made fresh before either instance starts, since both run on it.
        Install.fresh();
        // the first instance, on the same datasources, under another context name; both with
        // Policy.multiServerCoordination
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // The context name ends in "b" so the two instances differ. The context file is passed on
        // to main.
        first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Dbasedir=" + AppServer.BASEDIR.getAbsolutePath(),
                "-Dlanlarex.app=" + AppServer.APP + "b", "-cp", classpath, MultiServerTest.class.getName(), AppServer.CONTEXT_FILE.getAbsolutePath())
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(first.getInputStream()));
        // Output is read until the URL line, which means the first instance has started and is
        // master.
        while (firstUrl == null) {
            String line = out.readLine();
            if (line.startsWith("URL ")) {
                firstUrl = line.substring(4);
            }
        }
        // The rest of the child's output is drained so it never blocks on a full pipe.
        new Thread(() -> out.lines().forEach(line -> { })).start();
        // The second instance opens only after the first has started, so it starts as slave.
        second = BackgroundServices.open(COORDINATION);
    }

    @AfterClass
    public static void stop() throws Exception {
        second.close();
        // Closing the child's input ends the read loop in main, which closes the application and
        // exits.
        first.getOutputStream().close();
        first.waitFor();
    }

    /** The first instance: the application on the context file given, until its input ends */
    public static void main(String[] args) throws Exception {
        AppServer app = new AppServer(new File(args[0]), COORDINATION);
        System.out.println("URL " + app.url);
        while (System.in.read() >= 0) {
        }
        app.close();
        // This ends the JVM even if application threads are still alive.
        System.exit(0);
    }

    @Test
    public void secondInstanceRunsServicesOnlyWhenTheMastersKeepaliveIsStale() throws Exception {
        // Only CleanupEvents is active, so its LastRuntime shows whether this instance ran
        // services.
        BackgroundServices.sql("UPDATE " + Install.LIVE + ".service SET IsActive=(ClassName LIKE '%.CleanupEvents'), MinutesInterval=0");
        // The daemon reloads the changed service rows before it executes.
        ServiceDaemonInterface.reload();
        ServiceDaemonInterface.execute();
        assertTrue(ServiceDaemonInterface.getStatus(), ServiceDaemonInterface.getStatus().endsWith("(Slave server)"));
        // As slave it ran nothing, so LastRuntime is still null.
        assertEquals(null, BackgroundServices.lookup("LastRuntime", Install.LIVE + ".service", "ClassName LIKE '%.CleanupEvents'"));
        // the master stopped a day ago
        BackgroundServices.sql("UPDATE " + Install.LIVE + ".systemserver SET Timestamp=NOW() - INTERVAL 1 DAY WHERE Name='masterKeepAlive'");
        ServiceDaemonInterface.execute();
        assertFalse(ServiceDaemonInterface.getStatus().endsWith("(Slave server)"));
        assertFalse(BackgroundServices.lookup("LastRuntime", Install.LIVE + ".service", "ClassName LIKE '%.CleanupEvents'") == null);
        // On taking over, the instance refreshes the keepalive.
        assertEquals("1", BackgroundServices.lookup("TIMESTAMPDIFF(SECOND,Timestamp,NOW()) < 10", Install.LIVE + ".systemserver", "Name='masterKeepAlive'"));
    }

    @Test
    public void cacheClearedOnTheFirstInstanceIsClearedOnTheSecond() throws Exception {
        BackgroundServices.sql("INSERT INTO " + Install.LIVE + ".systemconfig (Name,Value) VALUES ('wt13Coordinated','before')");
        try (Connection conn = DbConnection.getConnectionLive()) {
            // This first read caches the value.
            assertEquals("before", Configuration.getConfigurationValue("wt13Coordinated", "before", conn));
            BackgroundServices.sql("UPDATE " + Install.LIVE + ".systemconfig SET Value='after' WHERE Name='wt13Coordinated'");
            // The database changed but the cached value is still served.
            assertEquals("before", Configuration.getConfigurationValue("wt13Coordinated", "before", conn));
            // The daemon runs once before the clear; the sleep puts the clear in a later second
            // than this run.
            ServerDaemonInterface.execute();
            Thread.sleep(1100); // the coordination compares whole seconds
            // an administrator clears the cache on the first instance
            HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
            client.send(HttpRequest.newBuilder(URI.create(firstUrl + "login")).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString("login=admin&password=" + Install.ADMIN_PASSWORD)).build(), HttpResponse.BodyHandlers.ofString());
            String page = client.send(HttpRequest.newBuilder(URI.create(firstUrl + "service?CacheClear")).build(), HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(page.contains("Cache cleared"));
            // The second instance's daemon sees the clear made on the first and clears its own
            // cache.
            ServerDaemonInterface.execute();
            assertEquals("after", Configuration.getConfigurationValue("wt13Coordinated", "before", conn));
        }
    }
}
