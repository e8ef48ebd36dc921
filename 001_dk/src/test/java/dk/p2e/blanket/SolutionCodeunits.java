package dk.p2e.blanket;

import static org.junit.Assert.assertTrue;


import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import org.apache.catalina.Context;

/**
 * Test helper for the codeunit and customer-solution tests: a fresh install with the admin logged
 * in, solutions that attach a codeunit in their configuration row (form.Codeunit, formconfig),
 * records made and saved through main as the edit form sends them, SQL as root, and service
 * cycles run through the service daemon; the mails of the mail server (stubs/start.sh) read by POP3.
 */
public class SolutionCodeunits {

    /**
     * Taken once when the class loads, so every address made in this JVM shares it and no two runs
     * share a mailbox.
     */
    static final long RUN = System.currentTimeMillis();

    /** A mail address of this run's own, so that the mailboxes of earlier runs and other helpers don't count */
    public static String address(String name) {
        // For example address("system") gives "wt16-system-" plus the run's milliseconds plus
        // "@example.com".
        return "wt16-" + name + "-" + RUN + "@example.com";
    }

    /** The mails ("subject\nbody") in this address's mailbox, waiting up to 10 s for count of them */
    public static List<String> mails(String address, int count) throws Exception {
        return BackgroundServices.mails(address, count);
    }

    /** A fresh install started with these context parameters, the admin logged in */
    public static AppServer start(Map<String, String> parameters) throws Exception {
        Install.fresh();
        // Copied into a HashMap because Map.of is immutable and the caller's parameters still have
        // to go in.
        Map<String, String> all = new HashMap<>(Map.of("Policy.serviceAutostart", "true", "Policy.serviceDaemonHeartbeatSeconds", "3600",
                "Policy.smtpSystemEmail", address("system")));
        // Put after the defaults, so a caller's parameter with the same name replaces the default.
        all.putAll(parameters);
        AppServer app = new AppServer(AppServer.CONTEXT_FILE, all);
        app.post("login", Map.of("login", "admin", "password", Install.ADMIN_PASSWORD));
        return app;
    }

    /**
     * Imports the CSV as a solution, attaches the codeunit (null: none) with its configuration
     * (name, value, ...), runs the designer's SQL (%s = test schema, %d = SagID) and deploys it
     */
    public static int deploy(AppServer app, String name, String csv, String codeunit, String[] config, String... designSql) throws Exception {
        // SagID 0 with a SolutionName makes a new solution rather than adding records to one.
        assertTrue(app.upload("fileimport", Map.of("SagID", "0", "SolutionName", name), name + ".csv", csv).body().contains("Import completed"));
        // The newest SagID is taken as the one just imported. "1=1" is there only because the
        // lookup needs a where clause.
        int SagID = Integer.parseInt(value("MAX(SagID)", Install.TEST + ".form", "1=1"));
        // With a null codeunit the column is set to NULL.
        sql("UPDATE " + Install.TEST + ".form SET Codeunit=? WHERE SagID=?", codeunit, SagID);
        // Config is read as name/value pairs. A null array adds nothing, and an odd length throws
        // on the last name.
        for (int i = 0; config != null && i < config.length; i += 2) {
            sql("INSERT INTO " + Install.TEST + ".formconfig (SagID,ConfigName,ConfigValue) VALUES (?,?,?)", SagID, config[i], config[i + 1]);
        }
        for (String s : designSql) {
            // Each statement is formatted with the schema first and the SagID second, so a literal
            // percent sign must be written as %%.
            sql(String.format(s, Install.TEST, SagID));
        }
        // Sync comes after the config and design SQL, so what they changed in test is what gets
        // deployed to live.
        assertTrue(app.get("main?command=sync&SagID=" + SagID).contains("Design-Live synchronization completed"));
        return SagID;
    }

    /** Adds a status to the solution's design (not yet deployed); returns its StatusID */
    public static int status(int SagID, String name) throws Exception {
        sql("INSERT INTO " + Install.TEST + ".formstatus (SagID,Status,IsActive) VALUES (?,?,1)", SagID, name);
        // The highest StatusID of this solution is taken as the row just inserted.
        return Integer.parseInt(value("MAX(StatusID)", Install.TEST + ".formstatus", "SagID=" + SagID));
    }

    /** The user saves the record's edit form with these values (DATA_ names) and is shown the record */
    public static String save(AppServer app, int SagID, int DataID, String... fields) throws Exception {
        // Revision comes from the live data table named by the solution's SagSystemNavn. When the
        // record has no row yet, as for one opened by create, it is null and 0 is sent.
        String revision = value("Revision", Install.LIVE + ".data_" + value("SagSystemNavn", Install.LIVE + ".form", "SagID=" + SagID), "DataID=" + DataID);
        // The fields are put after these entries, so a field with one of these names replaces it.
        // Fields are name/value pairs.
        Map<String, String> form = new LinkedHashMap<>(Map.of("SagID", "" + SagID, "DataID", "" + DataID, "command", "send",
                "DATA_UPDATE_ACTION", "1", "DATA_Revision", revision == null ? "0" : revision));
        for (int i = 0; i < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        return app.post("main", form).body();
    }

    /** The user opens a new record's form and saves it with these values; returns its DataID and the page shown */
    public static Object[] create(AppServer app, int SagID, String... fields) throws Exception {
        // The new DataID is read from the hidden input of the new-record form, which uses single
        // quotes.
        Matcher m = Pattern.compile("name='DataID' value='(\\d+)'").matcher(app.get("main?command=new&SagID=" + SagID));
        assertTrue(m.find());
        int DataID = Integer.parseInt(m.group(1));
        return new Object[] { DataID, save(app, SagID, DataID, fields) };
    }

    /**
     * A browser of its own in which this user (made if missing, a member of these groups, with the
     * clear-text password login + "-Secret-1" that the scripts allow) has logged in
     */
    public static HttpClient login(AppServer app, String login, int... groups) throws Exception {
        // The user and its group memberships are made only on the first call for a login. Later
        // calls with other groups leave the memberships as they were.
        if (count(Install.LIVE + ".user", "USERNAME='" + login + "'") == 0) {
            sql("INSERT INTO " + Install.LIVE + ".user (USERNAME,PASSWORD,Name,EMAIL,IsActive) VALUES (?,?,?,?,1)", login, login + "-Secret-1", login,
                    address(login));
            for (int group : groups) {
                sql("INSERT INTO " + Install.LIVE + ".usergroupmember (UserID,GroupID) SELECT UserID,? FROM " + Install.LIVE + ".user WHERE USERNAME=?", group, login);
            }
        }
        // Its own CookieManager keeps this browser's session apart from the app's. Redirects are
        // followed so the login lands on a page.
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
        browser.send(HttpRequest.newBuilder(URI.create(app.url + "login")).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("login=" + login + "&password=" + login + "-Secret-1")).build(), HttpResponse.BodyHandlers.ofString());
        return browser;
    }

    /** The page this browser gets */
    public static String get(AppServer app, HttpClient browser, String path) throws Exception {
        return browser.send(HttpRequest.newBuilder(URI.create(app.url + path)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    public static void sql(String sql, Object... args) throws Exception {
        BackgroundServices.sql(sql, args);
    }

    public static String value(String column, String table, String where) throws Exception {
        return BackgroundServices.lookup(column, table, where);
    }

    /** The live data table of a solution */
    public static String data(String solution) {
        return Install.LIVE + ".data_" + solution;
    }

    public static int dataID(String solution, String where) throws Exception {
        // Throws NumberFormatException when no row matches, because the lookup then gives no
        // number.
        return Integer.parseInt(value("DataID", data(solution), where));
    }

    public static int count(String table, String where) throws Exception {
        return Integer.parseInt(value("COUNT(*)", table, where));
    }

    /**
     * One cycle of the service daemon, as the scheduler runs it, with only this service class
     * active and due ("": only the active integrations run). This thread takes the application's
     * class loader, through which the daemon finds the datasources.
     */
    public static void runService(AppServer app, String className) throws Exception {
        // The loader is that of the context at "/" + APP. It stays set on this thread after the
        // call.
        Thread.currentThread().setContextClassLoader(((Context) app.tomcat.getHost().findChild("/" + AppServer.APP)).getLoader().getClassLoader());
        BackgroundServices.run(className);
    }
}
