/*
 * Runs the timed status actions of each active form whose StateID is above 1, as the system user.
 * A single Command is re-initialized for each form and passed to the handler, and its connection
 * is closed after the loop. The visited SagIDs are written out in finally, even after a failure.
 */
package dk.p2e.blanket.services;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.handler.StatusActionHandler;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ExecuteStatusActions extends Service {

  public ExecuteStatusActions() {
  }

  Command command = new Command(true);
  Security systemUser = SecurityFactory.getSystemUser();
  // fetch active forms with actions

  String sqlTriggerList = "SELECT DISTINCT SagID FROM " + DbNames.FORM + " WHERE IsActive=1 AND StateID > 1";

  @Override
  public void execute() {
    ResultSet rs = null;
    StringBuilder details = new StringBuilder("Actions for: ");
    try {
      StatusActionHandler handler = new StatusActionHandler();
      rs = conn.createStatement().executeQuery(sqlTriggerList);

      while (rs.next()) {
        int SagID = rs.getInt("SagID");
        details.append(SagID + " ");

        // Sets up the shared Command for this form before its timed actions run.
        command.initialize(SagID, 0);
        handler.handleActionsTimed(SagID, command, systemUser);

      }

    } catch (SQLException ex) {
      // The error is logged without returning, so the Command connection is still closed below.
      EventHandler.addEventERROR(EventHandler.DOMAIN_SERVICE, "Execute Statusactions FAILED", this, ex);
    } finally {
      DbClose.close(rs);
      writeText(details.toString());
    }
    command.closeConnection();
  }

  /**
   * Runs the service once on a direct live connection, closing it in finally.
   */
  public static void main(String[] args) {
    Policy.connectionPoolActive = false;
    Policy.debugExceptions = true;
    Policy.connectionPoolActive = false;
    DbConnection.setConnectionInformation(1, "localhost", "exampledb", "exampledb_test", "dbuser", "<password>");

    ExecuteStatusActions t = new ExecuteStatusActions();
    try {
      t.conn = DbConnection.getConnectionLive();
      t.execute();
    } catch (Exception ex) {
      ex.printStackTrace();
      return;
    } finally {
      DbClose.close(t.conn);
    }

  }
}
