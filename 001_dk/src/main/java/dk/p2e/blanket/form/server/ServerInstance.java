package dk.p2e.blanket.form.server;

import dk.p2e.blanket.cmsinterface;
import dk.p2e.blanket.codeunit.CodeunitServiceHandler;
import dk.p2e.blanket.codeunit.ImportJarLibrary;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.changes.DbChangeHandler;
import dk.p2e.blanket.form.ApplicationCache;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.fields.Factory;
import dk.p2e.blanket.form.handler.PolicyHandler;
import dk.p2e.blanket.form.objects.GroupHandler;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.blanket.olap.OlapBuilderMeta;
import dk.p2e.blanket.olap.OlapBuilderTime;
import dk.p2e.blanket.quickfilter;
import dk.p2e.filter.AuthenticationCache;
import dk.p2e.util.DbClose;
import dk.p2e.util.HttpContent;
import dk.p2e.util.Parser;
import dk.p2e.util.PropertyFileReader;
import dk.p2e.util.Systemout;
import dk.lanlarex.tools.Docx4jConfiguration;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Utility class to handle transient server instance flags
 */

public class ServerInstance
{

    /**
     * Set only by initializeServer once the live connection test passes, and cleared again if the
     * database update fails; acceptLogins refuses every login while it is false.
     */
    private static boolean serverStarted = false;


    /**
     * Returns true if the server has allocated a database and proceeded with versioning DB.
     */
    public static boolean isServerStarted () {

        return serverStarted;
    }


    /**
     * Returns a text describing a server startup error or empty text if the server has started normally.
     */
    public static String siteErrorMessage () {

        // Any unstarted state reports the database message, including a halt caused by a failed
        // database update.
        return (serverStarted) ? "" : "Formhost cannot connect to the database";
    }


    /**
     * When false, initializeServer skips loading policies, creating folders and the docx4j font
     * path, so every Policy value read afterwards keeps whatever it held before.
     */
    public static boolean loadPolicies = true;

    /**
     * Fixed when the class loads, so it changes on every restart of the JVM.
     */
    public static String serverUniqueID = "ID" + System.currentTimeMillis();

    public static boolean isNewInstallation = false;


    /*
     * Intentionally does nothing; the server is started through initializeServer().
     */

    public static synchronized void ensureServerIsStarted () {

    }


    /**
     * Replaced by reference, not merged, on each call to initializeServer(Hashtable); every later
     * policy reload reapplies these same values.
     */
    static Hashtable<String, String> contextOverloadedValues = new Hashtable<String, String>();


    public static synchronized void initializeServer (Hashtable<String, String> overloadedPolicyValuesFromContext) {

        /* Added context overloaded policy values. This enables setting policy variables on server start-up */
        contextOverloadedValues = overloadedPolicyValuesFromContext;
        // The values must be stored before delegating, because the policy load inside
        // initializeServer reads them.
        initializeServer();
    }


    public static synchronized void initializeServer () {

        // Repeated calls after a successful start do nothing; after a failed start a later call
        // retries the whole sequence.
        if (serverStarted) {
            return;
        }

        Systemout.printserver("Server initializing");
        DbConnection.initializeCodec();
        if (!DbConnection.testLiveConnection()) {
            // The database connection fails, the server stays unstarted
            return;
        }

        // The database is reachable, the server is now marked as started
        serverStarted = true;

        /* Now underway to do heavy lifting : load policies, update DB, load groups and configurations */
        Connection conn = DbConnection.getConnectionLive();

        /* Load the last timestamp that was coordinated, to force coordination from this point in time */
        lastCoordinatedChange = ServerCoordinator.getTimestamp(conn);

        /* Find out if this is a new installation */
        int serverCoordinationEntrys = DbConnection.dLookupInt("count(*)", DbNames.SERVER, "1=1", conn);
        // An empty server coordination table counts as a new installation.
        isNewInstallation = (serverCoordinationEntrys == 0);


        if (loadPolicies) {
            // Policies must be loaded before any later step, since every Policy flag tested below
            // comes from this load.
            PolicyHandler.loadPolicies(contextOverloadedValues);
            ensureAllFolders();

            /* Set the font mapper path for docx4j */
            Docx4jConfiguration.ensureFontPath(Policy.folderUploadTemp);
        }

        // Takes effect only after policies are loaded, and replaces any path set earlier.
        if (!Parser.isEmpty(Policy.overloadApplicationFolder)) {
            setPath(Policy.overloadApplicationFolder);
        }

        if (!Parser.isEmpty(Policy.applicationExtraJarPath)) {
            ServerFilesystem.addJarFilesToLibFolder(Policy.applicationExtraJarPath);
        }

        // Download jar libraries immediately on boot
        if (Policy.codeunitLibraryBootLoad) {
            if (!Parser.isEmpty(Policy.codeunitLibraryFileList)) {
                ImportJarLibrary.downloadJarFiles();
            }
        }

        /* Perform internal logic configuration, internal DB migration and pre-calculations */
        if (Policy.dbAutoUpdate) {
            /* Always load up the base cache */
            try {
                // Any failure while priming the live style cache is ignored so that the database
                // update below still runs.
                ServerRessources.getCache(true).getStyle(1, conn);
            }
            catch (Exception e) {}

            /* Update the DB */
            try {
                DbChangeHandler.updateDatabase(conn);
            }
            catch (Exception e) {
                // The server is marked unstarted again but the remaining boot steps still run;
                // logins stay refused until a later initializeServer succeeds.
                serverStarted = false;
                EventHandler.addEvent(EventHandler.DOMAIN_SYNCHRONIZE, EventHandler.SEVERITY_CRITICAL, "Server halted due to DB update errors", null, e);
            }
        }

        /* Update OLAP tables and cube definitions after DB update */
        if (Policy.olapRebuildOnBoot) {
            try {
                // Runs after the database update so the cube definitions see the migrated schema;
                // a failure is logged without halting the server.
                OlapBuilderMeta.ensureAllCubes(conn);
                OlapBuilderTime.ensureDates(conn);
            }
            catch (Exception e) {
                EventHandler.addEvent(EventHandler.DOMAIN_ENGINE, EventHandler.SEVERITY_ERROR, "Failed to write OLAP definitions", null, e);
            }
        }


        /* Load security profiles */
        if (Policy.doAdvancedGroupSecurity) {
            GroupHandler.reloadGroups();
        }

        /* Done with statups tasks on the server */
        DbClose.close(conn);

        /* Start reading factory values */
        Factory.loadConfigurations();

        /* Done and ready for service */
        setTimestamp("serverStarted");

        // Set the correct charset for e-mails
        System.setProperty("mail.mime.charset", "Cp1252");

        // Set timeout at 3000 milliseconds
        System.setProperty("sun.net.client.defaultConnectTimeout", "3000");

        // Set read timeout at 5000 milliseconds
        System.setProperty("sun.net.client.defaultReadTimeout", "5000");

        // Check for master keepalive
        isMasterServer();

        // Always check for updates on start-up
        if (newerVersionFound()) {
            // The version check runs on every start, even when the database update failed above.
            Systemout.printserver("A newer version of Formhost is available");
            EventHandler.addEventINFO(EventHandler.DOMAIN_ENGINE, "Version " + versionFound + " is now available (server version is " + versionBuild + ")");
        }

        if (Policy.codeunitBootstrap) {
            try {
                // Runs last, after policies, caches and groups are loaded; any exception is logged
                // and the server stays started.
                CodeunitServiceHandler.doExecuteBootstrapClass();
            }
            catch (Exception e) {
                EventHandler.addEvent(EventHandler.DOMAIN_ENGINE, EventHandler.SEVERITY_ERROR, "Failed to execute bootstrap class", null, e);
            }
        }

    }


    /**
     * Utility to create folder structures in the file system
     */

    public static void ensureAllFolders () {

        // Called again whenever policies are reloaded, because folder policies may have changed.
        ServerFilesystem.ensureAllFolders();
    }


    /**
     * Record the shutdown and save pending events
     */
    public static void shutdownServer () {

        setTimestamp("serverShutdown");
        // false is passed through to EventHandler.saveEvents unchanged.
        EventHandler.saveEvents(false);
    }

    static int versionBuild = 0;
    static int versionFound = 0;
    static boolean versionIsOld = false;


    public static int getVersionBuild () {

        return versionBuild;
    }


    public static int getVersionBuildFromProperties () {

        // Parser.getInteger decides the result when the build version text is missing or not a
        // number.
        return Parser.getInteger(PropertyFileReader.getBuildVersion());
    }


    /**
     * Check if an update is available and return true if server is out-dated
     */
    public static boolean newerVersionFound () {

        String urlService = "http://www.vendor.example/updates/version.php";

        try {
            versionBuild = getVersionBuildFromProperties();
            // The request reports the main server URL, the build number and the admin status
            // e-mail.
            String urlInstance = urlService + "?appname=" + ServletURL.getServerMainUrl() + "&version=" + versionBuild + "&contact=" + Policy.serviceAdminStatusEmail;
            // The response body is parsed as a plain integer build number.
            versionFound = Parser.getInteger(HttpContent.getHttp(urlInstance));
            Systemout.printserver("Server version: " + versionBuild);
            Systemout.printserver("Newest version: " + versionFound);
            // Only a strictly higher remote build counts as newer; equal or lower builds clear the
            // flag.
            if (versionBuild < versionFound) {
                versionIsOld = true;
            }
            else {
                versionIsOld = false;
            }
        }
        catch (Exception e) {
            // A failed check keeps the versionIsOld value from the previous call, which starts as
            // false.
            Systemout.printserver("Error checking for updates at " + urlService);
        }
        return versionIsOld;
    }


    /**
     * Stays empty until setPath is called, so the folder getters then return paths that start with
     * the separator.
     */
    static String path = "";


    public static void setPath (String paths) {

        path = paths;
        Systemout.println("Application path is: " + path + "\n\n");
    }


    public static String getPath () {

        return path;
    }


    /**
     * Return with traling path separator
     */
    public static String getPathWebappFolder () {

        // For example, path "/srv/app" on a system using "/" gives "/srv/app/".
        return path + System.getProperty("file.separator");
    }


    /**
     * Return with traling path separator
     */
    public static String getPathWebappFolderScript () {

        return getPathWebappFolder() + "script" + System.getProperty("file.separator");
    }


    /**
     * Return with traling path separator
     */
    public static String getPathWebappFolderQueries () {

        // For example, "/srv/app/" becomes "/srv/app/WEB-INF/queries/".
        return getPathWebappFolder() + "WEB-INF" + System.getProperty("file.separator") + "queries" + System.getProperty("file.separator");
    }

    static boolean isMasterServer = false;


    /**
     * Decides whether this server is master based on the master keepalive recorded in the database. If no recent master keepalive is found, this server becomes master and records its keepalive.
     * The maintenance daemon keeps the keepalive fresh by invoking serviceDaemonIsAlive() and removes it by calling serviceDaemonStopped() when its thread is halted.
     */
    public static boolean isMasterServer () {

        // Without coordination every server treats itself as master.
        if (Policy.multiServerCoordination) {
            /* Compute time difference since last recorded master keep alive */
            Connection conn = DbConnection.getConnectionLive();
            long lastKeepAlive = ServerCoordinator.getTimestamp("masterKeepAlive", conn);
            long timestamp = ServerCoordinator.getTimestamp(conn);
            // Ages are in whole seconds; the keepalive and current timestamps are both taken from
            // the coordinator and subtracted in milliseconds.
            long ageSec = (timestamp - lastKeepAlive) / 1000;
            Systemout.printserver("Last keepalive from master server was " + ageSec + " seconds ago (" + lastKeepAlive + "/" + timestamp + ")");

            /* Decide if current server should be master */
            if (ageSec <= Policy.serviceDaemonHeartbeatSeconds + 1 && lastKeepAlive != 0) {
                /* There is a master, usually this is not it */
                isMasterServer = false;
            }
            else {
                /* Current server is alone in cluster or has been appointed Master */
                isMasterServer = true;
                // Writes the keepalive right away so other servers starting now see a current
                // master.
                ServerCoordinator.setTimestamp("masterKeepAlive", conn);
            }
            Systemout.printserver("Master status set to " + isMasterServer);
            DbClose.close(conn);

        }
        else {
            isMasterServer = true;
        }

        return isMasterServer;
    }


    /**
     * This method does not query the DB, but returns the value set by an earlier call to isMasterServer()
     */
    public static boolean getIsMasterServer () {

        // Stays false until isMasterServer() has run, which initializeServer does near its end.
        return isMasterServer;
    }


    /**
     * Set maintenance daemon coordination heartbeat time
     */
    public static void serviceDaemonIsAlive () {

        // Each call refreshes the keepalive that isMasterServer compares against the heartbeat
        // interval.
        if (Policy.multiServerCoordination) {
            Connection conn = DbConnection.getConnectionLive();
            ServerCoordinator.setTimestamp("masterKeepAlive", conn);
            DbClose.close(conn);
        }
    }


    /**
     * Remove any maintenance daemon coordination record in DB if the daemon thread is stopped
     */
    public static void serviceDaemonStopped () {

        if (Policy.multiServerCoordination) {
            Connection conn = DbConnection.getConnectionLive();
            ServerCoordinator.deleteValue("masterKeepAlive", conn);
            DbClose.close(conn);
        }
    }


    /**
     * Multi server coordination method to reload all cached items
     */
    public static void clearCacheAll () {

        handleCacheInvalidation();
        // The local reload happens first; the timestamp then tells the other servers, which reload
        // through checkAndHandleChanges.
        setTimestamp("clearCacheAll");
    }


    public static void clearCache (int type) {

        handleCacheInvalidation(type);
        // The type number is built into the key so other servers can parse it back in
        // handleCacheInvalidation(String).
        setTimestamp("clearCacheTypeNr" + type);
    }


    /**
     * Multi server coordination method to reload active user sessions permissions
     */
    public static void permissionsChanged () {

        handlePermissionsChanged();
        setTimestamp("clearPermission");
    }


    /**
     * Multi server coordination method to reload application policies
     */
    public static void policiesChanged () {

        handlePoliciesChanged();
        setTimestamp("clearPolicies");
    }


    /**
     * Multi server coordination method to reload status actions
     */
    public static void actionsChanged () {

        handleActionsChanged();
        setTimestamp("clearActions");
    }


    /**
     * Does nothing without multi-server coordination. Write errors are ignored, so a failure only
     * leaves the other servers stale, and the connection is closed either way.
     */
    private static void setTimestamp (String variableName) {

        if (Policy.multiServerCoordination) {
            Connection conn = DbConnection.getConnectionLive();
            try {
                ServerCoordinator.setTimestamp(variableName, conn);
            }
            catch (Exception e) {
                // Errors are ignored here
                return;
            }
            finally {
                DbClose.close(conn);
            }
        }
    }


    /**
     * Look-up entries in the coordination table and reload any items found
     */

    static long lastCoordinatedChange = 0;


    /**
     * Run cyclically by the coordination daemon. Entries are handled in any order, and names that
     * match no branch are ignored.
     */
    public static void checkAndHandleChanges () {

        if (Policy.multiServerCoordination) {
            /* Get all deprecated cache items and reload them */
            Connection conn = DbConnection.getConnectionLive();
            // Returns the names whose timestamps are newer than the last change already handled on
            // this server.
            long checkTimestamp = ServerCoordinator.getTimestamp(conn);
            Vector changedList = ServerCoordinator.getTimestampDeprecated(lastCoordinatedChange, conn);
            if (!changedList.isEmpty()) {
                /* Here there are changes to coordinate */
                for (int i = 0; i < changedList.size(); i++) {
                    String changedItem = (String) changedList.get(i);

                    if (changedItem.equals("clearPermission")) {
                        handlePermissionsChanged();
                    }
                    else {

                        if (changedItem.equals("clearCacheAll")) {
                            handleCacheInvalidation();
                        }
                        else {

                            if (changedItem.startsWith("clearCacheTypeNr")) {
                                // Any name with this prefix is treated as one cache type, and the
                                // number is parsed from the rest of the name.
                                handleCacheInvalidation(changedItem);
                            }
                            else {

                                if (changedItem.equals("clearPolicies")) {
                                    handlePoliciesChanged();
                                }
                                else {

                                    if (changedItem.equals("clearActions")) {
                                        handleActionsChanged();
                                    }

                                }
                            }
                        }
                    }
                }
                /* Remember the time of the last coordinated change */
                lastCoordinatedChange = checkTimestamp;
            }

            /* Release the DB connection */
            DbClose.close(conn);
        }
    }


    /**
     * Reset all caches without updating the coordinator to avoid a cycle. Called from the background coordination daemon
     */

    public static void handleCacheInvalidation () {

        // Changes only this server's caches and writes nothing to the coordinator, so running it
        // from the daemon cannot start a cycle.
        ApplicationCache.clearCacheAll();
        quickfilter.invalidateCache();

        // Clear the server caches
        cmsinterface.invalidateCache();
        AuthenticationCache.clearCache();

        Systemout.printloading("Server: All cached items reloaded");

    }


    public static void handleCacheInvalidation (int type) {

        // Only the one ApplicationCache type is cleared, while the quickfilter cache is always
        // cleared whole.
        ApplicationCache.clearCache(type);
        quickfilter.invalidateCache();

        Systemout.printloading("Server: Cached items type=" + type + " reloaded");
    }


    public static void handleCacheInvalidation (String typeWithPrefix) {

        // For example, "clearCacheTypeNr13" leaves "13", which is parsed to type 13.
        String cacheType = typeWithPrefix.replaceFirst("clearCacheTypeNr", "");
        int type = Parser.getInteger(cacheType);
        handleCacheInvalidation(type);
    }


    /**
     * Remove session permissions in memory for all active user connections
     */
    private static synchronized void handlePermissionsChanged () {

        UserOnlineList.updateAllUsers();
        AuthenticationCache.clearCache();
        Systemout.printloading("Server: User permissions were reloaded");
    }


    /**
     * Reload policies from database and overloaded context
     */
    public static void handlePoliciesChanged () {

        // The policies have been changed, and the folders with them
        ServerInterface.loadPolicies();

        Systemout.printloading("Server: Policies reloaded from database");
    }


    public static Hashtable<String, String> getOverloadedPolicyValues () {

        return contextOverloadedValues;
    }


    /**
     * Clear all action caches
     */
    private static void handleActionsChanged () {

        // Reload status actions for live and test
        ServerRessources.getStatusActionHandler(true).forceReload();
        ServerRessources.getStatusActionHandler(false).forceReload();

        Systemout.printloading("Server: Status actions reloaded from database");
    }

    /*
     * Server interruption monitor */

    static boolean acceptLogins = true;


    /**
     * Cyclic utility method to determine if the server accepts logins or fully obstructs
     */

    public static boolean acceptLogins () {

        // Refused before start-up, during a maintenance warning, and during a brute force block.
        if (!serverStarted) {
            return false;
        }
        if (MaintenenceWarning.disableLogins()) {
            return false;
        }
        if (!acceptLogins) {
            // The block is lifted lazily, on the first login check after the cooldown ends.
            if (System.currentTimeMillis() > rejectLoginUntillTimestamp) {
                acceptLogins = true;
                rejectLoginUntillTimestamp = 0;
            }
        }
        return acceptLogins;
    }

    /**
     * These fields are static, unsynchronized and shared by all users, so the failure count is
     * server-wide rather than per account.
     */
    static long loginTimeslot = 0;
    static int loginFailureCount = 0;
    static long rejectLoginUntillTimestamp = 0;


    public static void failedLogin () {

        /* If brute force protection is activated */
        if (Policy.bruteforceProtection) {
            /* Get the current time slot */
            long currenttimeslot = System.currentTimeMillis() / (Policy.bruteforceMeasurePeriod * 1000 * 60);
            if (currenttimeslot != loginTimeslot) {
                /* Reset failure count */
                loginTimeslot = currenttimeslot;
                loginFailureCount = 1;
            }
            else {
                loginFailureCount++;
                // With a maximum of 10 bad logins, the 11th failure in one window starts the
                // block.
                if (loginFailureCount > Policy.bruteforceMaxBadLogins) {
                    /* Block further logins */
                    acceptLogins = false;
                    /* Keep the time value to the first failed login attempt that triggered this blockade */
                    if (rejectLoginUntillTimestamp == 0) {
                        // A cooldown of 15 minutes adds 900000 ms. Further failures do not extend
                        // the block while it is running.
                        rejectLoginUntillTimestamp = System.currentTimeMillis() + Policy.bruteforceCooldownMinutes * 1000 * 60;
                    }
                }
            }
        }
    }

    /*
     * Request measure Measure the number of requests per second using a floating average */

    static long[] timestamps = {0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * A ring of 9 request times. The oldest slot is the one just after the newest.
     */
    static int indexPointer = 0;


    private static synchronized void resetRequestsPerSecond () {

        for (int i = 0; i < timestamps.length; i++) {
            timestamps[i] = 0;
        }
        indexPointer = 0;
    }


    /**
     * Note this method only measures the requests handled by this server instance.
     */
    public static synchronized String getRequestsPerSecond () {

        /* Advance the ring buffer pointer */
        if (indexPointer == timestamps.length - 1) {
            // Wraps from the last slot back to 0.
            indexPointer = 0;
        }
        else {
            indexPointer++;
        }

        /* Add timestamp */
        long currentTimeStamp = System.currentTimeMillis();
        timestamps[indexPointer] = currentTimeStamp;

        /* Lookup oldest value to compute average */
        int firstIndex = indexPointer + 1;
        // After writing the last slot, the oldest entry is at index 0.
        if (indexPointer == timestamps.length - 1) {
            firstIndex = 0;
        }
        long firstTimeStamp = timestamps[firstIndex];
        double diffTimestampSeconds = ((double) (currentTimeStamp - firstTimeStamp)) * (1.0 / (double) 1000);

        /* Handle divide by zero pre-boot */
        if (firstTimeStamp > 0) {
            // Counts 9 requests over the span from the oldest time to now. For example, 9 requests
            // over 3 seconds gives 3.0.
            return "Requests per second: " + (double) 1 * timestamps.length / diffTimestampSeconds;
        }
        // Returned until all 9 slots have been written once.
        return "Waiting for more requests to compute floating average";
    }
}
