/*
 * Moves form data rows between a master and a slave database, one form at a time. synchronizeAll
 * walks the master's forms flagged for satellite use and calls synchronizeDefinition for each.
 * That method turns off auto-commit on both connections and reads rows with the builder's queries.
 * It turns them into literal INSERT, UPDATE or DELETE text, runs that text on the other side, then
 * marks or removes the source rows. Related side tables go through a RelatedTableHandler created
 * per form, and dryRun decides whether each form's work ends in a commit or a rollback.
 */
package dk.p2e.blanket.form.synchronize.satelite;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class SynchronizeSateliteData
{
  /*
   ** when true, all executed statements are rolled back at the end
   */
  public static boolean dryRun = true;

  /**
   * When true, each generated statement is printed before it is queued.
   */
  static boolean debugSql = true;

  public static String synchronizeAll(Connection connMaster, Connection connSlave)
  {
    if (!SateliteHelper.isTargetSateliteSlave(connSlave))
    {
      // Checked once here and again for each form in synchronizeDefinition.
      return "Target is not suitable satelite server";
    }

    ResultSet rs = null;
    StringBuilder result = new StringBuilder();

    try
    {
      rs = connMaster.createStatement().executeQuery("SELECT SagID, SagNavn FROM " + DbNames.FORM + " WHERE DoSatelite=1");
      while (rs.next())
      {
        try
        {
          String status = SynchronizeSateliteData.synchronizeDefinition(rs.getInt(1), connMaster, connSlave);
          // Only the exact success string counts; the target-check message and the rollback
          // message both report FAILED.
          result.append(("Replication tested succesfully".equals(status) ? "* SUCCES: " : "* FAILED: ") + rs.getString(2) + "\n");
        }
        catch (Exception ee)
        {
          // An exception for one form is recorded, and the loop moves on to the next form.
          result.append("* FAILED: " + rs.getString(2) + "\n");
        }
      }
    }
    catch (Exception e)
    {
      // A failure of the form query itself ends the loop; the forms reported so far stay in the
      // result.
      e.printStackTrace();
    }
    finally
    {
      DbClose.close(rs);
    }

    return "Satelite data synchronization:\n" + result.toString();
  }

  /**
   * 1. check policy on target
   * 2. create sync attribute if not exists
   * 3. copy new master records to slave and update sync attribute
   * 4. update master with records ready on slave, including related tables
   * 5. copy records created on slave to master, including related tables
   * 6. override slave records from master
   * 7. delete records marked for manual delete on slave
   * 8. commit, or roll back when dryRun is set
   */
  public static String synchronizeDefinition(int SagID, Connection connMaster, Connection connSlave) throws SQLException
  {
    if (!SateliteHelper.isTargetSateliteSlave(connSlave))
    {
      return "Target is not suitable satelite server";
    }

    // The form's data table name is DATA_PREFIX joined with the form's system name, read from the
    // master.
    String table = DbNames.DATA_PREFIX + DbConnection.dLookup("SagSystemNavn", DbNames.FORM, "SagID=" + SagID, connMaster);
    // Columns come from the master's table and are used for statements in both directions, so
    // statements on the slave name the same columns.
    ArrayList<String> fieldNames = SateliteHelper.getTableFieldNames(connMaster, table);
    RelatedTableHandler related = new RelatedTableHandler();

    // Auto-commit is off so the steps below can be committed or rolled back together; the finally
    // block turns it back on.
    connMaster.setAutoCommit(false);
    connSlave.setAutoCommit(false);

    try
    {
      // If the column has to be added, master rows default to IsRemote 0 and slave rows to 1.
      SateliteHelper.testAndAlterStructureIfNeeded(table, true, connMaster);
      SateliteHelper.testAndAlterStructureIfNeeded(table, false, connSlave);

      // records master --> slave
      ArrayList<String> statementsSlave = insertRecords(SateliteQueryBuilder.getSelectTransferMasterToSlave(table), 
                                                        table, fieldNames, connMaster);

      if (statementsSlave.isEmpty())
      {
      }
      else
      {  
        for(int i=0; i<statementsSlave.size(); i++)
        {
          // Inserted rows keep IsRemote 0, because every column, DataID included, is copied from
          // the master row.
          connSlave.createStatement().execute(statementsSlave.get(i));
        }
        
        // Runs on both sides, so the master originals and the slave copies of these mode-1 rows
        // all end with IsRemote 1; if this ran before the inserts, the copies would keep 0.
        connMaster.createStatement().execute(SateliteQueryBuilder.getUpdateAfterTransferMasterToSlave(SagID, table));
        connSlave.createStatement().execute(SateliteQueryBuilder.getUpdateAfterTransferMasterToSlave(SagID, table));
      }

      // updated records slave --> master
      ArrayList<String> statementsMaster = updateRecords(SateliteQueryBuilder.getSelectTransferSlaveToMaster(table), 
                                                         table, fieldNames, connSlave);

      // Mode-3 slave rows with IsRemote 1 become UPDATEs keyed on DataID for the master; related
      // rows are gathered only when at least one parent row was found.
      if (statementsMaster.isEmpty())
      {
      }
      else
      {  
        // Related inserts are built before any slave delete, because their subquery finds side
        // rows through parent rows still in mode 3 on the slave.
        statementsMaster.addAll(related.insertRecordsSlaveReady(table, connSlave));
        for(int i=0; i<statementsMaster.size(); i++)
        {
          connMaster.createStatement().execute(statementsMaster.get(i));
        }

        // Side rows are deleted on the slave before the parent rows, while the DataID subquery can
        // still reach them.
        related.deleteRecordsSlaveReady(table, connSlave);

        // Updated master rows carry the slave's IsRemote 1, and this sets them to 0; the slave
        // then drops all its mode-3 rows.
        connMaster.createStatement().execute(SateliteQueryBuilder.getUpdateAfterTransferSlaveToMaster(SagID, table));
        connSlave.createStatement().execute(SateliteQueryBuilder.getDeleteAfterTransferSlaveToMaster(table));
      }
      
      // slave tagt i brug
      ArrayList<String> statementsNewSatelite = insertRecords(SateliteQueryBuilder.getSelectTransferSlaveToMasterNEW(table), 
                                                              table, fieldNames, connSlave);
      // Mode-7 slave rows with IsRemote 1 are inserted on the master with their slave DataID, then
      // handled like the mode-3 path: side rows first, the slave side deleted, and the master
      // flipped to 0.
      if (statementsNewSatelite.isEmpty())
      {
      }
      else
      {  
        statementsNewSatelite.addAll(related.insertRecordsSlaveCreated(table, connSlave));
        for(int i=0; i<statementsNewSatelite.size(); i++)
        {
          connMaster.createStatement().execute(statementsNewSatelite.get(i));
        }

        related.deleteRecordsSlaveCreated(table, connSlave);

        connMaster.createStatement().execute(SateliteQueryBuilder.getUpdateAfterTransferSlaveToMasterNEW(SagID, table));
        connSlave.createStatement().execute(SateliteQueryBuilder.getDeleteAfterTransferSlaveToMasterNEW(table));
      }

      // tilsidesat records master --> slave
      ArrayList<String> statementsOverride = overrideRecords(SateliteQueryBuilder.getSelectMasterOverrideSlave(table), 
                                                             table, connMaster, connSlave);

      // overrideRecords has already decided for each row, against the slave, whether to delete it
      // or mark it with the mode-5 status.
      if (statementsOverride.isEmpty())
      {
      }
      else
      {
        for(int i=0; i<statementsOverride.size(); i++)
        {
          connSlave.createStatement().execute(statementsOverride.get(i));
        }

        // Mode-4 master rows with IsRemote 1 are set to 0 once the slave statements have run.
        connMaster.createStatement().execute(SateliteQueryBuilder.getUpdateMasterAfterOverride(SagID, table));
      }

      // delete records marked for manual delete on slave
      connSlave.createStatement().execute(SateliteQueryBuilder.getSlaveManualDelete(table));

      // Every step has run either way; dryRun only decides whether the work is kept.
      if (dryRun)
      {
        connMaster.rollback();
        connSlave.rollback();
      }
      else
      {
        connMaster.commit();
        connSlave.commit();
      }

      return "Replication tested succesfully";
    }
    catch (Exception e)
    {
      // Any exception in any step, including one from a null column list, undoes both connections
      // and becomes a failure message instead of a thrown error.
      connMaster.rollback();
      connSlave.rollback();
      e.printStackTrace();
      return "Replication failed / Rollback activated";
    }
    finally
    {
      // Restores auto-commit for callers whatever the outcome.
      connMaster.setAutoCommit(true);
      connSlave.setAutoCommit(true);
    }
  }

  /**
   * select set of values and make INSERT statement for insert target
   */
  static ArrayList<String> insertRecords(String select, String table, ArrayList<String> fieldNames, Connection connSource) throws SQLException
  {
    // Only builds the text, and the caller runs it, usually on the other connection. For
    // fieldNames [DataID, StatusID] and a row holding 5 and NULL, it builds INSERT INTO t
    // (DataID,StatusID) VALUES ('5',null).
    ArrayList<String> statements = new ArrayList<String>();

    ResultSet rs = null;

    try
    {
      System.out.println("find insert: " + select);
      rs = connSource.createStatement().executeQuery(select);

      while (rs.next())
      {
        StringBuilder s1 = new StringBuilder();
        StringBuilder s2 = new StringBuilder();

        for (int i = 0; i < fieldNames.size(); i++)
        {
          String n = fieldNames.get(i);
          String v = rs.getString(fieldNames.get(i));

          s1.append(n);
          s2.append(SateliteHelper.sqlWrapValue(v));

          // No comma is added after the last column.
          if (i < fieldNames.size() - 1)
          {
            s1.append(",");
            s2.append(",");
          }
        }

        String insert = "INSERT INTO " + table + " (" + s1.toString() + ") VALUES (" + s2.toString() + ")";
        if (debugSql)
        {
          System.out.println("insert: " + insert);
        }

        statements.add(insert);
      }
    }
    catch (SQLException e)
    {
      throw e;
    }
    finally
    {
      DbClose.close(rs);
    }

    return statements;
  }

  /**
   * select set of values and make update statement for insert target
   */
  private static ArrayList<String> updateRecords(String select, String table, ArrayList<String> fieldNames, Connection connSource) throws SQLException
  {
    // Every column, DataID included, goes into SET; for [DataID, Revision] and a row holding 5 and
    // 2, it gives UPDATE t SET DataID='5', Revision='2' WHERE DataID=5.
    ArrayList<String> statements = new ArrayList<String>();

    ResultSet rs = null;

    try
    {
      System.out.println("find update: " + select);
      rs = connSource.createStatement().executeQuery(select);

      while (rs.next())
      {
        // Stays 0 if the list has no DataID column, so the WHERE then targets DataID=0.
        String DataID = "0";
        StringBuilder s1 = new StringBuilder();

        for (int i = 0; i < fieldNames.size(); i++)
        {
          String n = fieldNames.get(i);
          String v = rs.getString(fieldNames.get(i));

          s1.append(n).append("=").append(SateliteHelper.sqlWrapValue(v));

          if (i < fieldNames.size() - 1)
          {
            s1.append(", ");
          }

          if (n.equals("DataID"))
          {
            // Keeps the raw, unquoted value for the WHERE clause.
            DataID = v;
          }
        }

        String update = "UPDATE " + table + " SET " + s1.toString() + " WHERE DataID=" + DataID;
        if (debugSql)
        {
          System.out.println("update: " + update);
        }

        statements.add(update);
      }
    }
    catch (SQLException e)
    {
      throw e;
    }
    finally
    {
      DbClose.close(rs);
    }

    return statements;
  }

  /**
   * when record in target differs from source
   */
  private static ArrayList<String> overrideRecords(String select, String table, Connection connSource, Connection connTarget) throws SQLException
  {
    // Produces one statement for the slave per selected master row, either a delete or a status
    // change to mode 5.
    ArrayList<String> statements = new ArrayList<String>();

    ResultSet rs = null;

    try
    {
      System.out.println("find update: " + select);
      rs = connSource.createStatement().executeQuery(select);

      while (rs.next())
      {
        int DataID = rs.getInt("DataID");
        boolean sourceIsMoreRecentThanTarget = true;
        int sourceRevision = rs.getInt("Revision");
        // The slave's Revision decides first: a master Revision less than or equal to it leaves
        // the flag false, for example source 4 against target 4.
        int targetRevision = DbConnection.dLookupInt("Revision", table, "DataID=" + DataID, connTarget);

        if(sourceRevision <= targetRevision)
        {
          // no more recent
          sourceIsMoreRecentThanTarget = false;  
        }
        else
        {
          // check for source value if status type does not match
          int targetStatusID   = DbConnection.dLookupInt("StatusID", table, "DataID=" + DataID, connTarget);
          // The slave row's StatusID is resolved through the master's formstatus table, and only
          // mode 1 keeps the flag true.
          int sourceStatusType = DbConnection.dLookupInt("SateliteModeID", DbNames.FORMSTATUS, "StatusID=" + targetStatusID, connSource);

          if(sourceStatusType != 1)
          {
            sourceIsMoreRecentThanTarget = false;
          }
        }
        
        // True deletes the slave row by DataID, and false sets its status to the mode-5 status;
        // for example, source Revision 5 against target 3 with a target status in mode 1 gives the
        // delete.
        String update = (sourceIsMoreRecentThanTarget) ?
          SateliteQueryBuilder.getDeleteSlaveOverride(table, DataID) :
          SateliteQueryBuilder.getUpdateSlaveOverrideError(table, DataID);

        if (debugSql)
        {
          System.out.println("execute: " + update);
        }

        statements.add(update);
      }
    }
    catch (SQLException e)
    {
      throw e;
    }
    finally
    {
      DbClose.close(rs);
    }

    return statements;
  }

  public static void main(String[] args)
  {
    DbConnection.setConnectionInformation(1, "localhost", "sampledb", "testerlive", "root", "PASSWORD");
    Policy.connectionPoolActive = false;

    // The live connection serves as master and the test connection as slave.
    Connection source = DbConnection.getConnectionLive();
    Connection target = DbConnection.getConnectionTest();

    // Turns dryRun off, so this run commits.
    dryRun = false;
    System.out.println(synchronizeAll(source, target));
  }
}
