/*
 * Builds the SQL text for each synchronization step. Each data-table query joins formstatus on
 * StatusID and filters by SateliteModeID, and most also filter by the IsRemote column, so a row's
 * status mode and the side holding it together choose the step that moves it. The related-table
 * variants apply the same filter to the parent through a DataID subquery. Table names and values
 * are concatenated straight into the text.
 */
package dk.p2e.blanket.form.synchronize.satelite;

public class SateliteQueryBuilder
{

  public static String getSelectTransferMasterToSlave(String table)
  {
    // Selects mode-1 rows that still carry IsRemote 0.
    return getSelectToTransfer(table, 1, SateliteHelper.activeServerMASTER);
  }
  
  public static String getUpdateAfterTransferMasterToSlave(int SagID, String table)
  {
    // Flips IsRemote from 0 to 1 on mode-1 rows; it runs on both connections after the inserts, so
    // neither side selects those rows again.
    return getUpdateTransferOk(table, SateliteHelper.activeServerSLAVE, 1);
  }
  
  public static String getSelectTransferSlaveToMaster(String table)
  {
    return getSelectToTransfer(table, 3, SateliteHelper.activeServerSLAVE);
  }

  public static String getUpdateAfterTransferSlaveToMaster(int SagID, String table)
  {
    // After the slave's changes are applied, sets master rows in mode 3 that arrived with IsRemote
    // 1 back to 0.
    return getUpdateTransferOk(table, SateliteHelper.activeServerMASTER, 3);
  }

  public static String getDeleteAfterTransferSlaveToMaster(String table)
  {
    // Removes every mode-3 row from the table it runs on, whatever its IsRemote value.
    return "DELETE data.* FROM "
       + table
       + " as data"
       + " JOIN formstatus ON data.StatusID=formstatus.StatusID"
       + " WHERE formstatus.SateliteModeID="
       + 3;
  }

  public static String getSelectTransferSlaveToMasterNEW(String table)
  {
    return getSelectToTransfer(table, 7, SateliteHelper.activeServerSLAVE);
  }

  public static String getUpdateAfterTransferSlaveToMasterNEW(int SagID, String table)
  {
    return getUpdateTransferOk(table, SateliteHelper.activeServerMASTER, 7);
  }

  public static String getDeleteAfterTransferSlaveToMasterNEW(String table)
  {
    return "DELETE data.* FROM "
       + table
       + " as data"
       + " JOIN formstatus ON data.StatusID=formstatus.StatusID"
       + " WHERE formstatus.SateliteModeID="
       + 7;
  }

  public static String getSelectMasterOverrideSlave(String table)
  {
    // Selects mode-4 rows still marked with the slave value 1.
    return getSelectToTransfer(table, 4, SateliteHelper.activeServerSLAVE);
  }

  public static String getUpdateMasterAfterOverride(int SagID, String table)
  {
    return getUpdateTransferOk(table, SateliteHelper.activeServerMASTER, 4);
  }

  public static String getDeleteSlaveOverride(String table, int DataID)
  {
    // Matches on DataID only, with no status or IsRemote filter.
    return "DELETE data.* FROM "
       + table
       + " as data"
       + " WHERE data.DataID="
       + DataID;
    
  }

  public static String getUpdateSlaveOverrideError(String table, int DataID)
  {
    // The subquery picks the first status with mode 5; if no such status exists, it yields NULL
    // for StatusID.
    return "UPDATE "
       + table
       + " as data"
       + " SET data.StatusID="
       + "(SELECT formstatus.StatusID FROM formstatus WHERE formstatus.SateliteModeID=" + 5 + " LIMIT 1)"
       + " WHERE data.DataID="
       + DataID;
  }

  public static String getSlaveManualDelete(String table)
  {
    // Deletes mode-6 rows without any IsRemote filter.
    return "DELETE data.* FROM "
       + table
       + " as data"
       + " JOIN formstatus ON data.StatusID=formstatus.StatusID"
       + " WHERE formstatus.SateliteModeID="
       + 6;
  }

  private static String getSelectToTransfer(String table, int SateliteModeID, int activeServer)
  {
    return "SELECT data.* FROM "
          + table
          + " as data"
          + " JOIN formstatus ON data.StatusID=formstatus.StatusID"
          + " WHERE formstatus.SateliteModeID = "
          + SateliteModeID
          + " AND data."
          + SateliteHelper.dataSateliteSyncAttribute
          + "="
          + activeServer;
  }

  private static String getUpdateTransferOk(String table, int setActiveServer, int SateliteModeID)
  {
    // The WHERE matches the opposite value, so only rows not yet set are changed: with
    // setActiveServer 1 the text is UPDATE t as data JOIN formstatus ... SET data.IsRemote=1 WHERE
    // formstatus.SateliteModeID=m AND data.IsRemote=0.
    int notActiveServer = setActiveServer == SateliteHelper.activeServerMASTER ? 
                          SateliteHelper.activeServerSLAVE : SateliteHelper.activeServerMASTER;
    return "UPDATE "
          + table
          + " as data"
          + " JOIN formstatus ON data.StatusID=formstatus.StatusID"
          + " SET data."
          + SateliteHelper.dataSateliteSyncAttribute
          + "="
          + setActiveServer
          + " WHERE formstatus.SateliteModeID="
          + SateliteModeID
          + " AND data."
          + SateliteHelper.dataSateliteSyncAttribute
          + "="
          + notActiveServer;
  }

  public static String getRelatedSelectToTransfer(String table, String tableParent, int SateliteModeID, int activeServer)
  {
    // For side table s, parent p, mode 3 and server 1 this yields SELECT data.* FROM s as data
    // WHERE data.DataID IN (SELECT parent.DataID FROM p as parent JOIN formstatus ... WHERE
    // formstatus.SateliteModeID = 3 AND parent.IsRemote=1), so the parent rows must still be in
    // that state when it runs.
    return "SELECT data.* FROM "
           + table 
           + " as data"
           + " WHERE data.DataID IN (" 
           +   "SELECT parent.DataID FROM " 
           +   tableParent 
           +   " as parent"
           +   " JOIN formstatus ON parent.StatusID=formstatus.StatusID" 
           +   " WHERE formstatus.SateliteModeID = " 
           +   SateliteModeID 
           +   " AND parent."
           +   SateliteHelper.dataSateliteSyncAttribute
           +   "="
           +   activeServer
           + ")";
  }

  public static String getRelatedDeleteAfterTransferSlaveToMaster(String table, String tableParent, int SateliteModeID, int activeServer)
  {
    // Uses the plain table name rather than an alias because rows are deleted from that table;
    // like the select, it finds rows only while the parent rows are still in the given mode and
    // IsRemote state.
    return "DELETE FROM " 
    + table 
    + " WHERE " 
    + table 
    + ".DataID IN ("
    +  "SELECT parent.DataID FROM " 
    +  tableParent 
    +  " as parent"
    +  " JOIN formstatus ON parent.StatusID=formstatus.StatusID" 
    +  " WHERE formstatus.SateliteModeID = " 
    +  SateliteModeID
    +  " AND parent."
    +  SateliteHelper.dataSateliteSyncAttribute
    +  "="
    +  activeServer
    + ")";  
  }
}
