package dk.p2e.blanket;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.services.ServiceDaemonInterface;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;

import org.apache.catalina.Context;

/**
 * Test helper for the background services: a fresh install started with the service daemon on
 * (as the Scheduler starts it: its first cycle runs at the start), service cycles run through the
 * daemon when a test asks, SQL as root, and the mailboxes of the mail server of stubs/start.sh read
 * over POP3.
 */
public class BackgroundServices {

    /** This run's own folder for the application's files (Policy.folderRoot) */
    public static final File FILES = new File(AppServer.CATALINA_BASE, "files");

    /** A mail address of this run's own, so that mailboxes of earlier runs and other helpers don't count */
    public static String address(String name) {
        // RUN is set once per JVM, so every test of a run builds the same address.
        return "wt13-" + name + "-" + RUN + "@example.com";
    }

    static final long RUN = System.currentTimeMillis();

    public static AppServer start(Map<String, String> parameters) throws Exception {
        Install.fresh();
        return open(parameters);
    }

    /** The application started on the installation there is */
    public static AppServer open(Map<String, String> parameters) throws Exception {
        // A one-hour heartbeat keeps the scheduler's own cycles from running between test steps;
        // the caller's parameters override these.
        Map<String, String> all = new HashMap<>(Map.of("Policy.serviceAutostart", "true",
                "Policy.serviceDaemonHeartbeatSeconds", "3600", "Policy.folderRoot", FILES.getAbsolutePath()));
        all.putAll(parameters);
        AppServer app = new AppServer(AppServer.CONTEXT_FILE, all);
        app.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
        // this thread then calls the daemon as the application's own threads do: with its class
        // loader, through which the datasources are found
        Thread.currentThread().setContextClassLoader(((Context) app.tomcat.getHost().findChild("/" + AppServer.APP)).getLoader().getClassLoader());
        return app;
    }

    /**
     * One cycle of the service daemon with only this class's service row active, due at every
     * cycle (interval 0)
     */
    public static void run(String className) throws Exception {
        // IsActive becomes 1 only for the row whose ClassName matches; with "" no row matches.
        // Interval 0 makes every active row due.
        sql("UPDATE " + Install.LIVE + ".service SET IsActive=(ClassName=?), MinutesInterval=0", className);
        // The daemon reloads so it sees the changed service rows.
        ServiceDaemonInterface.reload();
        again();
    }

    /** One cycle of the service daemon with no service row active: the active integrations run */
    public static void runIntegrations() throws Exception {
        run("");
    }

    /**
     * One more cycle of the daemon, with the service instances it has loaded. The heartbeat is 0
     * for this cycle only, so that the scheduler's own cycles (each minute) wait an hour after it.
     */
    public static void again() throws Exception {
        Thread.sleep(1100); // the heartbeat counts whole seconds since the last cycle
        Policy.serviceDaemonHeartbeatSeconds = 0;
        try {
            ServiceDaemonInterface.execute();
        } finally {
            // The one-hour heartbeat comes back even if the cycle throws.
            Policy.serviceDaemonHeartbeatSeconds = 3600;
        }
    }

    public static void sql(String sql, Object... args) throws Exception {
        try (Connection root = Install.root(); PreparedStatement ps = root.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                // JDBC parameters count from 1.
                ps.setObject(i + 1, args[i]);
            }
            ps.executeUpdate();
        }
    }

    public static String lookup(String column, String table, String where) throws Exception {
        try (Connection root = Install.root()) {
            return DbConnection.dLookup(column, table, where, root);
        }
    }

    /** The subjects and bodies ("subject\nbody") of the mails in this address's mailbox, waiting up to 10 s for count of them (0: as it is now) */
    public static List<String> mails(String address, int count) throws Exception {
        List<String> mails = new ArrayList<>();
        // The mailbox is read at least once, then up to 49 more times 200 ms apart, about 9.8 s in
        // all. A count of 0 stops after the first read.
        for (int i = 0; i == 0 || i < 50 && mails.size() < count; i++) {
            if (i > 0) {
                Thread.sleep(200);
            }
            // Each poll lists the mailbox afresh rather than adding to the last one.
            mails.clear();
            Store store = Session.getInstance(new Properties()).getStore("pop3");
            store.connect("127.0.0.1", 110, address, "secret");
            Folder inbox = store.getFolder("INBOX");
            // Opened read-only and closed without expunge, so the mails stay for the next read.
            inbox.open(Folder.READ_ONLY);
            for (Message m : inbox.getMessages()) {
                Object content = m.getContent();
                // Content that is not a plain string, such as a multipart mail, gives an empty
                // body.
                mails.add(m.getSubject() + "\n" + (content instanceof String ? content : ""));
            }
            inbox.close(false);
            store.close();
        }
        return mails;
    }
}
