/*
 * Deletes mail queue rows whose time column is more than 365 days old and reports the change in
 * row count through the service message.
 */
package dk.p2e.blanket.services;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;

public class CleanupEmailQueue extends Service {

  static String deleteSql = "DELETE FROM " + DbNames.QUEUEMAIL + " WHERE " + DbConnection.ageDayExpression("time") + " > ";

  @Override
  public void execute() {
    try {

      // Built before the delete, so the message it gives afterwards can reflect the rows removed.
      ServiceTableCounter counter = new ServiceTableCounter(DbNames.QUEUEMAIL, conn);
      String sql = deleteSql + 365;
      DbConnection.executeUpdate(sql, conn);
      message = counter.getMessage();

    } catch (Exception e) {
      e.printStackTrace();
    }

  }
}
