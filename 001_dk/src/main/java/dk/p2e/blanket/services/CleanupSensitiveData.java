/*
 * Finds active forms with a cleanup policy above 1 and, in each form's data table, either blanks
 * configured fields (policy 2) or deletes rows (policy 3). Rows are chosen by the age of a date
 * field or by a cleanup status, minus rows whose exception field is 1. Each handled form adds one
 * result line to the service message. Unless isNotDryRun is true, nothing is changed and the
 * matching rows are only counted.
 */
package dk.p2e.blanket.services;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.CommandFactory;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.view.FormViewSingleDatasave;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

public class CleanupSensitiveData extends Service {

  /**
   * Starts as false, so a run only reports counts; it must be true for updates and deletes to take
   * place.
   */
  boolean isNotDryRun = false;
  Command command = new Command(true);
  Security systemUser = SecurityFactory.getSystemUser();

  public CleanupSensitiveData() {
  }

  @Override
  public void execute() {
    ResultSet rs = null;
    try {
      rs = conn.createStatement().executeQuery(sqlTriggerList);
      while (rs.next()) {
        int SagID = rs.getInt("SagID");
        int Policy = rs.getInt("CleanupPolicy");
        String fieldDate = rs.getString("CleanupDateTrigger");
        String fieldExclude = rs.getString("CleanupException");
        String table = command.getDefinition(SagID).getDbTableName();

        // Other policy values from the query, such as 4, match no case and do nothing.
        switch (Policy) {
          case 2:
            message += doUpdate(SagID, table, fieldDate, fieldExclude) + "\n";
            break;
          case 3:
            message += doDelete(SagID, table, fieldDate, fieldExclude) + "\n";
            break;
        }
      }
    } catch (SQLException ex) {
      // The first SQL failure ends the loop, so later forms are skipped on that run.
      EventHandler.addEventERROR(EventHandler.DOMAIN_SERVICE, "Execute Statusactions FAILED", this, ex);
      return;
    } finally {
      DbClose.close(rs);
    }
  }
  String sqlTriggerList = "SELECT DISTINCT SagID, CleanupPolicy, "
          + "CleanupDateTrigger, CleanupException "
          + "FROM " + DbNames.FORM + " WHERE IsActive=1 AND CleanupPolicy > 1";

  /**
   * Each matching DataID is saved through the form save logic as the system user with codeunits
   * disabled, writing the blank values from getFieldChanges. The count also grows in dry runs; a
   * failed query ends the loop and reports the rows counted so far.
   */
  private String doUpdate(int SagID, String table, String fieldDate, String fieldExclude) {
    int updateCount = 0;
    ResultSet rs = null;
    try {
      Hashtable<String, String> parameters = getFieldChanges(SagID);
      String sql = "SELECT DataID FROM " + table + " WHERE " + getWhere(SagID, fieldDate, fieldExclude);
      rs = conn.createStatement().executeQuery(sql);
      while (rs.next()) {
        updateCount++;
        int DataID = rs.getInt("DataID");

        if (isNotDryRun) {
          Command sub = CommandFactory.getUpdateCommand(command, SagID, DataID);
          FormViewSingleDatasave fvsd = new FormViewSingleDatasave();
          fvsd.disableCodeunits();
          fvsd.updateData(sub, systemUser, parameters);
        }
      }
    } catch (SQLException ex) {
    } finally {
      DbClose.close(rs);
    }
    return "Updated " + updateCount + " records (" + table + ")";
  }

  private String doDelete(int SagID, String table, String fieldDate, String fieldExclude) {
    String where = getWhere(SagID, fieldDate, fieldExclude);
    // Taken before the delete, so the message reports the rows matched, also in a dry run.
    int count = DbConnection.dLookupInt("COUNT(*)", table, where, conn);

    // count the matching rows first for the result message
    String sql = "DELETE FROM " + table + " WHERE " + where;
    try {
      if (isNotDryRun) {
        DbConnection.executeUpdate(sql, conn);
        Systemout.printsql(sql);
      }
    } catch (Exception e) {
      return "Error deleting data using: " + sql;
    }
    return "Deleted " + count + " records (" + table + ")";
  }

  /**
   * Age in days after which the date field makes a row eligible for cleanup.
   */
  int dayTriggerLimit = 180;

  /**
   * For SagID 5, date field Created and exception field Keep it builds "(<age of Created> > 180 OR
   * StatusID IN (SELECT StatusID FROM formstatus WHERE SagID=5 AND CleanupStatusTrigger=1)) AND
   * Keep <> 1"; an empty date field leaves only the status test, and an empty exception field
   * drops the AND part.
   */
  private String getWhere(int SagID, String fieldDate, String fieldExclude) {
    String exclude = Parser.isEmpty(fieldExclude) ? "" : " AND " + fieldExclude + " <> 1";
    String dateFind = Parser.isEmpty(fieldDate) ? "" : DbConnection.ageDayExpression(fieldDate) + " > " + dayTriggerLimit + " OR ";
    return "("
            + dateFind
            + "StatusID IN "
            + "(SELECT StatusID "
            + "FROM formstatus "
            + "WHERE SagID=" + SagID + " AND CleanupStatusTrigger=1)"
            + ")" + exclude;
  }

  /**
   * Maps each field flagged for blanking to its replacement value, using an empty string when none
   * is set; a failed query returns what was read so far.
   */
  private Hashtable<String, String> getFieldChanges(int SagID) {
    Hashtable<String, String> s = new Hashtable<String, String>();
    ResultSet rs = null;
    try {
      String sql = "SELECT FeltSystemNavn, CleanupBlankValue FROM formfield WHERE CleanupBlank=1 AND SagID=" + SagID;
      rs = conn.createStatement().executeQuery(sql);
      while (rs.next()) {
        String blankValue = rs.getString("CleanupBlankValue");
        if (blankValue == null) {
          blankValue = "";
        }
        s.put(rs.getString("FeltSystemNavn"), blankValue);
      }
    } catch (SQLException ex) {
    } finally {
      DbClose.close(rs);
    }
    return s;
  }
}
