package dk.lanlarex.lucene.index;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.util.Date;

/**
 * Runs one pass over the file register queue on its own thread. Its start time and running flag
 * are shown by TextTransformer's status page.
 */
public class FileIndexerThread extends Thread
{
  static Date lastProcessing = new Date();
  static boolean isRunning = false;

  @Override
  public void run()
  {
    // Set start time and status
    lastProcessing = new Date();
    isRunning = true;
    Connection conn = null;

    try
    {
      // Get the database connection
      conn = DbConnection.getConnectionLive();
      FileProcessQueue.processFileRegisterList(conn);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      // The connection is closed even when processing throws.
      DbClose.close(conn);
    }

    // Done
    isRunning = false;
  }

  /**
   * Launch the run, if no others are running.
   *
   * @return false if running
   */
  public static boolean launchRun()
  {
    // The flag is set only inside run(), so it reads false until the new thread has actually
    // started.
    if (!isRunning)
    {
      new FileIndexerThread().start();
      return true;
    }
    else
    {
      return false;
    }
  }
}
