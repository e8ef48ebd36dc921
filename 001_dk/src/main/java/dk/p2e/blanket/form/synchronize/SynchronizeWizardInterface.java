/*
 * Static helpers behind a synchronization wizard that render HTML select boxes, reports and result
 * pages for its steps. Each method opens the connections it needs and closes them in finally. The
 * source is the live connection or a remote database chosen from REMOTEDB, and the target is
 * always the design connection. doSynchronize runs SynchronizeForm with writes enabled, logs the
 * run, and converts the plain-text report into HTML through htmlFormatResults. Errors are returned
 * as message text rather than thrown.
 */
package dk.p2e.blanket.form.synchronize;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbConnectionAbstract;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

public class SynchronizeWizardInterface {

  public static String getSourceConnectionSelector() {
    return getSourceConnectionSelector(0);
  }

  public static String getSourceConnectionSelector(int lastSourceConnectionID) {
    Connection source = null;

    try {
      source = DbConnection.getConnectionLive();

      String selectSource = "SELECT RemoteDatabaseID, DatabaseTitle FROM " + DbNames.REMOTEDB + " WHERE RemoteDatabaseDriverID IN " + acceptableDrivers;

      // A value of 0 or less passes null in place of a preselected ID.
      String last = lastSourceConnectionID > 0 ? "" + lastSourceConnectionID : null;

      return ElementInput.renderSelectBox("RemoteConnectionID", last, selectSource, source, false, true);
    }
    catch (Exception e) {
      return "Error finding remote connections: " + e.getMessage();
    }
    finally {
      DbClose.close(source);
    }
  }

  public static String getSourceSolutionSelector(int RemoteDatabaseID) {
    return getSourceSolutionSelector(RemoteDatabaseID, 0);
  }

  public static String getSourceSolutionSelector(int RemoteDatabaseID, int lastSolutionID) {
    Connection source = null;

    try {
      source = getRemoteConnection(RemoteDatabaseID);

      String selectSource = "SELECT SagID, SagNavn FROM " + DbNames.FORM + " WHERE StateID=4";

      String last = lastSolutionID > 0 ? "" + lastSolutionID : null;

      return ElementInput.renderSelectBox("sourceSagID", last, selectSource, source, false, true);
    }
    catch (Exception e) {
      return "Error connecting to SOURCE database: " + e.getMessage();
    }
    finally {
      DbClose.close(source);
    }
  }

  public static String getSourceConnectionName(int RemoteDatabaseID) {
    return DbConnection.dLookupLive("DatabaseTitle", DbNames.REMOTEDB, "RemoteDatabaseID=" + RemoteDatabaseID);
  }

  public static String getSourceSolutionName(int RemoteDatabaseID, int sourceSagID) {
    Connection source = null;
    try {
      source = getRemoteConnection(RemoteDatabaseID);
      return DbConnection.dLookup("CONCAT(SagNavn,' (',SagSystemNavn,')')", DbNames.FORM, "SagID=" + sourceSagID, source);
    }
    catch (Exception e) {
      return "Error connecting to database";
    }
    finally {
      DbClose.close(source);
    }
  }

  public static String getTargetSolutionName(int targetSagID) {
    Connection target = DbConnection.getConnectionDesign();
    try {
      return DbConnection.dLookup("CONCAT(SagNavn,' (',SagSystemNavn,')')", DbNames.FORM, "SagID=" + targetSagID, target);
    }
    finally {
      DbClose.close(target);
    }
  }

  public static String getTargetSolutionSelector(int RemoteDatabaseID, int sourceSagID) {
    Connection source = null;
    Connection target = null;

    try {
      source = getRemoteConnection(RemoteDatabaseID);
      target = DbConnection.getConnectionDesign();

      String sourceUUID = DbConnection.dLookup("UUID", DbNames.FORM, "SagID=" + sourceSagID, source);

      // The options are a "*** NEW ***" entry with SagID 0 plus any design solution sharing the
      // source UUID; choosing 0 makes synchronizeDefinition create a new solution.
      String selectTarget = "SELECT '0' as SagID, '*** NEW ***' as SagNavn UNION SELECT SagID, SagNavn FROM " + DbNames.FORM + " WHERE UUID='" + escapeValue(sourceUUID) + "'";

      // The matching target solution is preselected; when the lookup gives 0, the NEW entry is
      // preselected instead.
      int defaultTargetSagID = DbConnection.dLookupInt("SagID", DbNames.FORM, "UUID='" + escapeValue(sourceUUID) + "'", target);

      return ElementInput.renderSelectBox("targetSagID", "" + defaultTargetSagID, selectTarget, target, false, true);
    }
    catch (Exception e) {
      return "Error connecting to database";
    }
    finally {
      DbClose.close(source);
      DbClose.close(target);
    }
  }

  public static String doIntegrityReport(int RemoteDatabaseID, int sourceSagID, int targetSagID) {
    Connection source = null;
    Connection target = null;

    try {
      source = getRemoteConnection(RemoteDatabaseID);
      target = DbConnection.getConnectionDesign();

      CompareTables s = new CompareTables(source, target);
      String resultsSynchronizeRaw = s.getCompareReport(sourceSagID, targetSagID).toString();

      return htmlFormatResults(resultsSynchronizeRaw);
    }
    catch (Exception e) {
      return "<hr><h1 style='color:red;'>Error generating report</h1><hr>";
    }
    finally {
      DbClose.close(source);
      DbClose.close(target);
    }
  }

  public static String doSynchronize(int RemoteDatabaseID, int sourceSagID, int targetSagID) {
    return doSynchronize(RemoteDatabaseID, sourceSagID, targetSagID, false, false);
  }

  public static String doSynchronize(int RemoteDatabaseID, int sourceSagID, int targetSagID, boolean newerOnly, boolean biDirectional) {

    Connection source = null;
    Connection target = null;
    StringBuilder results = new StringBuilder();

    try {

      source = getRemoteConnection(RemoteDatabaseID);
      target = DbConnection.getConnectionDesign();

      SynchronizeForm s = new SynchronizeForm(source, target);
      // Required because SynchronizeForm defaults to a dry run.
      s.dryRun = false;

      String resultsSynchronizeRaw = s.synchronizeDefinition(sourceSagID, targetSagID);
      results.append(htmlFormatResults(resultsSynchronizeRaw));

      // A new solution was created, so take its ID
      if (targetSagID == 0) targetSagID = s.targetSagID;
      // synchronizeDefinition reports failure only inside its text, so the log row and the success
      // heading follow either way. registerSynchronization ignores its own errors.
      registerSynchronization(RemoteDatabaseID, sourceSagID, targetSagID, resultsSynchronizeRaw, source, target);

      String resultsDeployRaw = "Remember to redeploy the solution\n<a href='main?command=sync&SagID=" + targetSagID + "'>Click to redeploy now</a>";

      results.append(htmlFormatResults(resultsDeployRaw));
      return "<h1 style='color:green;'>Succes: Synchronization complete</h1>\n<hr>\n" + results.toString();
    }
    catch (Exception e) {
      return "<h1 style='color:red;'>Error: " + e.getMessage() + "</h1>\n<hr>\n" + results.toString();
    }
    finally {
      DbClose.close(source);
      DbClose.close(target);
    }
  }

  /**
   * A shared SQL IN list, so a driver ID listed here is both offered by the connection selector
   * and accepted by getRemoteConnection.
   */
  static String acceptableDrivers = "(1,4,2,3,6)";

  private static Connection getRemoteConnection(int RemoteDatabaseID) throws Exception {
    // ID 0 selects the live connection itself instead of a REMOTEDB entry.
    if (RemoteDatabaseID == 0) {
      return DbConnection.getConnectionLive();
    }

    Connection conn = DbConnection.getConnectionLive();
    ResultSet rs = null;
    try {
      String sql = "SELECT * FROM " + DbNames.REMOTEDB + " WHERE RemoteDatabaseID=" + RemoteDatabaseID + " AND RemoteDatabaseDriverID IN " + acceptableDrivers;

      rs = conn.createStatement().executeQuery(sql);

      if (rs.next()) {
        String hostname = rs.getString("DbHostname");
        String database = rs.getString("DbDatabase");
        String username = rs.getString("DbUsername");
        String password = rs.getString("DbPassword");

        DbConnectionAbstract db = DbConnection.getSpecificConnection(rs.getInt("RemoteDatabaseDriverID"));
        // Loads the driver class for the row's driver ID before DriverManager is asked for a
        // connection.
        Class.forName(db.getDriverName());

        if (hostname.toLowerCase().equals("jdbc")) {
          return DbConnection.getPooledConnection(database);
        }
        else {
          String urlDatabase = "jdbc:mysql://" + hostname + "/" + database;
          return DriverManager.getConnection(urlDatabase, username, password);
        }
      }
    }
    catch (Exception e) {
      throw e;
    }
    finally {
      // Only the lookup connection and its result set are closed; the returned connection is new
      // and is owned by the caller.
      DbClose.close(conn, rs);
    }
    // Reached when no REMOTEDB row matches the ID with an accepted driver.
    return null;
  }

  private static void registerSynchronization(int RemoteDatabaseID, int sourceSagID, int targetSagID, String results, Connection source, Connection target) {
    try {
      // The remote database title is read through the target connection, and the solution name
      // through the source.
      String remoteDatabaseName = DbConnection.dLookup("DatabaseTitle", "remotedatabase", "RemoteDatabaseID=" + RemoteDatabaseID, target);
      String remoteSolutionName = DbConnection.dLookup("SagSystemNavn", DbNames.FORM, "SagID=" + sourceSagID, source);

      String sqlInsertLogSync = "INSERT INTO remotedatabasesynclog(SagID,RemoteDatabaseID,RemoteDatabaseName,RemoteSagID,RemoteSagSystemNavn,Timestamp) VALUES (" + targetSagID + "," + RemoteDatabaseID + "," + "'" + escapeValue(remoteDatabaseName) + "'," + sourceSagID + "," + "'" + escapeValue(remoteSolutionName) + "'," + DbConnection.DB_TIMESTAMP + ")";

      DbConnection.executeUpdate(sqlInsertLogSync, target);
    }
    catch (Exception e) {

    }
  }

  private static String escapeValue(String s) {
    return s == null ? null : DbConnection.escapeSQL(s);
  }

  private static String htmlFormatResults(String s) {
    // The first report line becomes an h2 heading, "--" line ends become rules, and text between
    // "==" markers becomes h3 headings.
    s = "<h2>" + s.replaceFirst("\n", "</h2><hr>");
    s = s.replace("--\n", "<hr>\n");
    s = s.replace("\n==", "<h3>");
    s = s.replace("==\n", "</h3>\n");

    // Lines starting with "* " become list items before newlines get br tags. For example, "\n*
    // Created 3" becomes "\n<br><li>Created 3", which the cleanup below reduces to "\n<li>Created
    // 3".
    s = s.replace("\n* ", "\n<li>");
    s = s.replace("\n", "\n<br>");

    // The cleanup removes the br tags that the blanket newline replacement added after headings,
    // after blank lines and before list items.
    s = s.replace("<br>\n<br>", "<br>");
    s = s.replace("</h2>\n<br>", "</h2>");
    s = s.replace("</h3>\n<br>", "</h3>\n");
    s = s.replace("<br><li>", "<li>");

    s = s.replace("<hr>", "\n<hr>\n");

    s += "<hr>";

    return s;
  }

}
