/*
 * Deletes event rows whose Timestamp is over 365 days old; the table counter is created before the
 * delete and read after it to form the service message.
 */
package dk.p2e.blanket.services;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;

public class CleanupEvents extends Service {

  static String deleteSql = "DELETE FROM " + DbNames.EVENT + " WHERE " + DbConnection.ageDayExpression("Timestamp") + " > ";

  @Override
  public void execute() {
    try {
      ServiceTableCounter counter = new ServiceTableCounter(DbNames.EVENT, conn);
      String sql = deleteSql + 365;
      DbConnection.executeUpdate(sql, conn);
      message = counter.getMessage();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }
}
