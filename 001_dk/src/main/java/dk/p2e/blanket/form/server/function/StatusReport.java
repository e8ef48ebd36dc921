/*
 * Builds a one-level XML health report for the server, with one flag element per check or setting,
 * and returns it as a string. A single TransferBoolean starts true and is passed to each check
 * that can fail. Any failing check clears it, and the summary flag then reads it, so the summary
 * must be appended after every such check. The remaining flags report settings and timestamps and
 * do not affect the health verdict.
 */
package dk.p2e.blanket.form.server.function;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.server.RessourceMonitor;
import dk.p2e.blanket.form.server.ServerInstance;
import dk.p2e.blanket.form.server.UserOnlineList;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.blanket.main;
import dk.p2e.blanket.services.ServiceDaemonInterface;
import dk.p2e.util.FormatDatetime;
import dk.lanlarex.util.TransferBoolean;

/**
 * This class handles the overall status of the server and delivers its report in XML format.
 *
 */
public class StatusReport {

    /**
     * Build the status report XML
     * @return String representation of the report (XML)
     */
    public static String getXmlStatusReport() {
        StringBuilder details = new StringBuilder();

        // Shared health flag. It is only ever set to false, never back to true, so one failing
        // check is enough to report problems.
        TransferBoolean everythingOk = new TransferBoolean(true);

        details.append("<?xml version='1.0' encoding='ISO-8859-1'?>");
        details.append("<serverstatus>");


        details.append(wrapNode("Source version","" + ServerInstance.getVersionBuild()));
        details.append(wrapNode("Unused storage",RessourceMonitor.testStorage(everythingOk)));
        details.append(wrapNode("Unused PermGen",RessourceMonitor.testMemoryPermGen(everythingOk)));
        details.append(wrapNode("Database motor",testDatabase(everythingOk)));
        details.append(wrapNode("Authentication",testLogins(everythingOk)));
        details.append(wrapNode("Daemon running",testService(everythingOk)));

        // Must stay after the checks above, since it only reads the flag they may have cleared.
        details.append(wrapNode("Server healthy",testSummary(everythingOk)));
        details.append(wrapNode("Is user online",testOnlineUsers()));



        details.append(wrapNode("Session length","" + Policy.sessionLifetimeMinutes));
        details.append(wrapNode("DB schema LIVE",DbConnection.getDbSchemaLive()));
        details.append(wrapNode("DB schema TEST",DbConnection.getDbSchemaTest()));

        details.append(wrapNode("Last view data", FormatDatetime.getDbFormatted(main.getTimetstampLastRequest())));
        details.append(wrapNode("Last exception", FormatDatetime.getDbFormatted(EventHandler.timetstampLastError)));

        details.append("</serverstatus>");

        return details.toString();
    }

    private static String wrapNode(String name, String value) {
        return "<flag name='"+name+"'>" + value + "</flag>";
    }

    private static String testDatabase(TransferBoolean everythingOk) {
        boolean test = DbConnection.testLiveConnection();
        if(!test) everythingOk.setFalse();
        return (test?"OK":"ERROR");
    }

    private static String testLogins(TransferBoolean everythingOk) {
        boolean test = ServerInstance.acceptLogins();
        if(!test) everythingOk.setFalse();
        return (test?"OK":"ERROR");
    }


    private static String testService(TransferBoolean everythingOk) {
        boolean test = ServiceDaemonInterface.isRunning();
        // A stopped daemon counts against health only when autostart is configured. With autostart
        // off, a stopped daemon shows NO while the report can still read HEALTHY.
        if(!test && Policy.serviceAutostart) everythingOk.setFalse();
        return (test?"YES":"NO");
    }

    private static String testSummary(TransferBoolean everythingOk) {
        return (everythingOk.booleanValue()?"HEALTHY":"PROBLEMS");
    }

    private static String testOnlineUsers() {
        // Any count above zero gives YES, and zero gives NO.
        return (UserOnlineList.countUsersOnline()>0?"YES":"NO");
    }

}
