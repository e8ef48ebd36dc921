package dk.p2e.blanket;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: a first start in install mode on the local MariaDB, as a user makes it: Tomcat
 * starts the application with the Install.* context parameters, the listener creates
 * tslive/tstest/tsbase (LIVE/TEST/BASE) and the application's database user from the scripts, and writes the
 * datasource file AppServer.CONTEXT_FILE. It runs in a JVM of its own, since the server keeps its
 * state in statics; the caller then starts the application again with that file.
 */
public class Install {

    /**
     * The URL names no schema, so one connection reaches all three schemas and the remote and
     * satellite schemas of the other tests.
     */
    public static final String DB_URL = "jdbc:mysql://127.0.0.1:3306/";
    /** The schema prefix install mode takes from the application name */
    public static final String PREFIX = AppServer.APP.equals("LanlaRex") ? "ts" : AppServer.APP.toLowerCase();
    /**
     * With the prefix "ts" these are tslive, tstest and tsbase.
     */
    public static final String LIVE = PREFIX + "live", TEST = PREFIX + "test", BASE = PREFIX + "base";
    public static final String ADMIN_PASSWORD = "Admin-Secret-1";

    /**
     * The same root login with an empty password that root() uses, so the install can create
     * schemas and the application's user.
     */
    static final Map<String, String> PARAMETERS = Map.of(
            "Install.Active", "true",
            "Install.DatabaseHostname", "127.0.0.1",
            "Install.DatabaseUsername", "root",
            "Install.DatabasePassword", "",
            "Install.ServerHostname", "127.0.0.1",
            "Install.AdminPassword", ADMIN_PASSWORD,
            "Install.AdminEmail", "admin@example.com");

    /** Drops the schemas and the application's user, then runs the first start in install mode */
    public static void fresh() throws Exception {
        // Everything install mode creates is dropped first, so each run starts from an empty
        // server; IF EXISTS lets the very first run pass.
        try (Connection c = root(); Statement s = c.createStatement()) {
            for (String db : new String[] { LIVE, TEST, BASE }) {
                s.executeUpdate("DROP DATABASE IF EXISTS " + db);
            }
            // Dropped too, so install mode can create the application's user again without a
            // clash.
            s.executeUpdate("DROP USER IF EXISTS 'ts" + AppServer.APP.toLowerCase() + "'@'127.0.0.1'");
        }
        // Removed so the check in main can only pass on a file written by this run.
        Files.deleteIfExists(AppServer.CONTEXT_FILE.toPath());
        AppServer.CONTEXT_FILE.getParentFile().mkdirs();
        // Under Surefire the test classpath is in this property; outside it the JVM's own class
        // path is used.
        String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // A child JVM runs main below with the same basedir and application name, so it finds the
        // same paths and takes the same prefix.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Dbasedir=" + AppServer.BASEDIR.getAbsolutePath(), "-Dlanlarex.app=" + AppServer.APP, "-cp", classpath, Install.class.getName())
                .directory(AppServer.CATALINA_BASE).redirectErrorStream(true)
                .redirectOutput(new File(AppServer.CATALINA_BASE, "install.log")).start();
        // waitFor returns false on the timeout, so exitValue is read only once the child has
        // ended; a nonzero code comes from the check in main.
        if (!p.waitFor(10, TimeUnit.MINUTES) || p.exitValue() != 0) {
            throw new IllegalStateException("install mode failed");
        }
    }

    public static Connection root() throws Exception {
        return DriverManager.getConnection(DB_URL, "root", "");
    }

    /**
     * With no datasource file the server starts in install mode from PARAMETERS alone; it is
     * closed again at once.
     */
    public static void main(String[] args) throws Exception {
        new AppServer(null, PARAMETERS).close();
        // Exit code 0 only when the written file defines the live pool.
        System.exit(Files.readString(AppServer.CONTEXT_FILE.toPath()).contains("jdbc/LanlaRexLive") ? 0 : 1);
    }
}
