/*
 * Sends the queued mails through MailQueueService and reports how many went out, setting the error
 * flag if sending throws. The main method runs it once on a direct connection and closes that
 * connection afterwards.
 */
package dk.p2e.blanket.services;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.message.MailQueueService;
import dk.p2e.util.DbClose;

public class ExecuteEmailQueue extends Service {

  public ExecuteEmailQueue() {
  }

  @Override
  public void execute() {

    try {
      int count = MailQueueService.sendQueue(conn);
      // When nothing was sent, the message is left as it was.
      if (count > 0) {
        message = "Sent " + count + " emails";
      }
    } catch (Exception e) {
      errors = true;
      message = "Mail queue execution failed";
      e.printStackTrace();
    }
  }

  public static void main(String[] args) {
    Policy.connectionPoolActive = false;
    Policy.debugExceptions = true;
    Policy.connectionPoolActive = false;
    DbConnection.setConnectionInformation(1, "localhost", "exampledb", "exampledb_test", "dbuser", "<password>");

    ExecuteEmailQueue t = new ExecuteEmailQueue();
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
