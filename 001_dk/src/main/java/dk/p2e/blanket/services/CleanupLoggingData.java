/*
 * For each valid solution with access logging on, either or both of two steps run on its
 * access-log table, each chosen by a Policy flag. One shrinks the table to the first and last
 * access per user and record. The other deletes entries older than a policy age in days. The table
 * name is built from the solution's system name, and the handled SagIDs are written out in
 * finally, even after a failed query.
 */
package dk.p2e.blanket.services;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class CleanupLoggingData extends Service {

  @Override
  public void execute() {
    ResultSet rs = null;
    StringBuilder details = new StringBuilder("Cleaning for: ");
    try {
      rs = conn.createStatement().executeQuery(Service.SQL_ALL_VALID_SOLUTIONS + " AND DoAccessLog=1");
      while (rs.next()) {
        int SagID = rs.getInt("SagID");
        details.append(SagID + " ");

        if (Policy.serviceLogentriesConsolidate) {
          consolidateEntries(rs.getString("SagSystemNavn"));
        }
        // A maximum age of zero or less turns age-based deletion off.
        if (Policy.serviceLogentriesMaximumAge > 0) {
          deleteEntries(rs.getString("SagSystemNavn"));
        }

      }

    } catch (SQLException ex) {
      EventHandler.addEventERROR(EventHandler.DOMAIN_SERVICE, "Cleanup logging data FAILED", this, ex);
      ex.printStackTrace();
      return;
    } finally {
      DbClose.close(rs);
      writeText(details.toString());
    }

  }

  /**
   * For each UserID and DataID pair the union keeps the latest and the earliest access: accesses
   * at 10:00, 11:00 and 12:00 give rows for 12:00 and 10:00, while a single access gives one row
   * because UNION drops the duplicate.
   */
  String insertConsolidated = "INSERT INTO <TABLENAME> (DataID,UserID,AccessedAt) "
          + "SELECT * FROM (SELECT DataID,UserID, MAX(AccessedAt) AS AccessedAt "
          + "FROM <TABLENAME> "
          + "GROUP BY UserID, DataID "
          + "UNION SELECT DataID, UserID, MIN(AccessedAt) AS AccessedAt "
          + "FROM <TABLENAME> "
          + "GROUP BY UserID, DataID ) AS NewLog";

  private void consolidateEntries(String SagSystemNavn) {
    String tablename = DbNames.DATA_PREFIX + SagSystemNavn + DbNames.ACCESSLOG_POSTFIX;

    // insert the consolidated rows, then delete all rows up to the previous last ID
    int lastRecordID = DbConnection.dLookupInt("MAX(ID)", tablename, "", conn);
    // An empty table gives no positive MAX(ID), so nothing is consolidated.
    if (lastRecordID > 0) {
      String insertSql = insertConsolidated.replaceAll("<TABLENAME>", tablename);
      String deleteSql = "DELETE FROM " + tablename + " WHERE ID <= " + lastRecordID;
      Statement st1 = null;
      Statement st2 = null;
      try {
        st1 = conn.createStatement();
        st1.execute(insertSql);
        st2 = conn.createStatement();
        // Runs only after the insert succeeded; if the insert throws, the old rows stay as they
        // were.
        st2.execute(deleteSql);
      } catch (SQLException ex) {
        EventHandler.addEventERROR(EventHandler.DOMAIN_SERVICE, "Cleanup logging data failed for " + tablename, this, ex);
      } finally {
        DbClose.close(st1);
        DbClose.close(st2);
      }
    }

  }

  private void deleteEntries(String SagSystemNavn) {
    String tablename = DbNames.DATA_PREFIX + SagSystemNavn + DbNames.ACCESSLOG_POSTFIX;
    String sqlDelete = "DELETE FROM "
            + tablename + " WHERE "
            + DbConnection.ageDayExpression("AccessedAt")
            + " > " + Policy.serviceLogentriesMaximumAge;

    Statement st = null;
    try {
      st = conn.createStatement();
      st.execute(sqlDelete);
    } catch (SQLException ex) {
      ex.printStackTrace();
    }
  }
}
