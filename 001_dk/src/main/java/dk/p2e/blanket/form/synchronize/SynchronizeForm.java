/*
 * Copies one solution's definition from a source connection into a target connection, matching
 * records across the two databases by UUID. synchronizeDefinition drives the run in a fixed order.
 * It first creates or backs up the target solution. Then it calls transferLines for every sync
 * table, then updateBackReferences for every sync table, then transferTemplates. The shared
 * ReferenceHandler is filled table by table in the first pass and read by later tables, the
 * back-reference pass and the template copy, so the order of getSyncTableNames matters. With
 * dryRun set, the row inserts and updates are built and counted but not executed.
 */
package dk.p2e.blanket.form.synchronize;

import dk.p2e.blanket.builder.DbCreate;
import dk.p2e.blanket.builder.persist.Persist;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.tables.TableAll;
import dk.p2e.blanket.form.synchronize.satelite.SateliteHelper;
import dk.p2e.blanket.form.synchronize.uuid.ReferenceHandler;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;

public class SynchronizeForm {

  /**
   * Defaults to true, so a caller must clear it before the new solution row, the copied rows and
   * the blobs are written; SynchronizeWizardInterface.doSynchronize does so.
   */
  public boolean dryRun = true;
  public boolean debugSql = false;
  /**
   * When true, every source record already present in the target is rewritten; when false, only
   * those whose source Timestamp is later than the target row's Timestamp.
   */
  public boolean ignoreTimestamps = true;
  public boolean handleTargetSurplus = false;
  /**
   * Only consulted when synchronizing into an existing solution, that is when the target SagID is
   * not 0.
   */
  public boolean backupBeforeOverwrite = true;

  /**
   * Per-table mapping between source and target integer IDs, filled by buildReferences after each
   * table is transferred and read by getReferenceValue and transferTemplates.
   */
  ReferenceHandler references = new ReferenceHandler();

  Connection connSource = null;
  Connection connTarget = null;

  public SynchronizeForm(Connection connSource, Connection connTarget) {
    this.connSource = connSource;
    this.connTarget = connTarget;
  }

  /**
   * Set at the start of synchronizeDefinition. When a new solution is created, targetSagID is
   * replaced by the new row's ID, and the wizard reads it back from here afterwards.
   */
  int sourceSagID = 0;
  int targetSagID = 0;

  /**
   * Returns a plain-text report; SQL failures are caught and reported inside that text rather than
   * thrown, so callers cannot rely on an exception to detect them.
   */
  public String synchronizeDefinition(int fromSagID, int toSagID) {
    long timeStart = System.currentTimeMillis();

    this.sourceSagID = fromSagID;
    this.targetSagID = toSagID;

    StringBuilder output = new StringBuilder("");
    try {
      // Create new solution if sagID = 0
      if (targetSagID == 0) {
        // The source UUID is reused for the new target solution, which lets later runs find it
        // again by UUID, as getTargetSolutionSelector in the wizard does.
        String createdUuid = DbConnection.dLookup("UUID", DbNames.FORM, "SagID=" + sourceSagID, connSource);
        String oldSolutionName = DbConnection.dLookup("SagSystemNavn", DbNames.FORM, "SagID=" + sourceSagID, connSource);

        // If solution with that name exists
        int isExisting = DbConnection.dLookupInt("COUNT(*)", DbNames.FORM, "SagSystemNavn='" + DbConnection.escapeSQL(oldSolutionName) + "'", connTarget);
        // Any existing target solution with the same system name makes getNextValidSolutionName
        // supply a different one, so the new row never reuses a taken name.
        String newSolutionName = isExisting == 0 ? oldSolutionName : DbCreate.getNextValidSolutionName(connTarget, oldSolutionName);

        // Insert the new solution
        String insert = "INSERT INTO " + DbNames.FORM + " (UUID,SagNavn,SagSystemNavn) VALUES ('" + escapeValue(createdUuid) + "','New copied solution','" + DbConnection.escapeSQL(newSolutionName) + "')";
        if (!dryRun) DbConnection.executeUpdate(insert, connTarget);

        // The new SagID is read back as the last inserted record ID. If it comes back as 0, the
        // run stops before any table is touched. In a dry run no row is inserted and it stays 0.
        targetSagID = dryRun ? 0 : (int) DbConnection.dLookupLastRecordID(DbNames.FORM, connTarget);

        if (targetSagID == 0 && !dryRun) throw new SQLException("Could note create new solution");
        output.append("Created new solution with SagID = " + targetSagID + "\n");
      }
      // Make sure to backup the solution
      else {
        if (backupBeforeOverwrite) {
          // Runs before autocommit is switched off below, so the backup is not part of the
          // transaction that the catch block rolls back.
          Persist.backupSolution(toSagID, connTarget);
          output.append("Existing solution backed up\n");
        }
      }
      output.append("Synchronized records\n");

      // Copy all data to the new/parameter form
      connTarget.setAutoCommit(false);
      
      // Constraints are off while tables are filled in list order and back-references are still
      // unresolved; both the success path and the catch block turn them on again.
      DbConnection.execute(DbConnection.DB_CONSTRAINTS_DISABLE(), connTarget);

      ArrayList<String> tablesToSync = TableAll.getSyncTableNames();

      // The first pass must finish for every table before back-references are written, because a
      // back-reference can point at a row of a later table whose ID mapping only exists after that
      // table's transferLines.
      for (int i = 0; i < tablesToSync.size(); i++) {
        output.append(transferLines(tablesToSync.get(i)));
      }

      // Update back-references
      for (int i = 0; i < tablesToSync.size(); i++) {
        output.append(updateBackReferences(tablesToSync.get(i)));
      }

      // Special case for source blobs
      output.append(transferTemplates());

      DbConnection.execute(DbConnection.DB_CONSTRAINTS_ENABLE(), connTarget);

      // Commit happens only on success. After an SQLException the transaction is rolled back,
      // constraints are enabled again and autocommit is restored on connTarget, and the partial
      // output is returned with a failure note.
      connTarget.commit();
      connTarget.setAutoCommit(true);

      // Find execution time
      double seconds = (System.currentTimeMillis() - timeStart) / 1000.0;
      output.append("\nSynchronization completed in ").append(seconds).append(" seconds\n");
    }
    catch (SQLException ex) {
      System.out.println(output.toString());
      ex.printStackTrace();
      try {
        // Autocommit is still on when the failure happened before the transaction began, for
        // instance while creating the solution row or during the backup; then nothing is rolled
        // back.
        if (!connTarget.getAutoCommit()) {
          connTarget.rollback();
          DbConnection.execute(DbConnection.DB_CONSTRAINTS_ENABLE(), connTarget);
          connTarget.setAutoCommit(true);
        }
      }
      catch (SQLException e) {
        e.printStackTrace();
      }
      output.append("\nSynchronization failed: ").append(ex.getMessage()).append("\n");
    }

    return output.toString();
  }

  /*
   * Read and compare lines and push changes
   */
  private String transferLines(String tablename) throws SQLException {
    // Diagnostics
    int countInsert = 0;
    int countUpdate = 0;
    // field and value keep the last column read, so the catch block can log where a failure
    // occurred.
    String field = "";
    String value = "";

    try {
      // Define SQL WHERE for source/target
      String whereSource = "SagID=" + sourceSagID;
      String whereTarget = "SagID=" + targetSagID;

      // Intelligent select for referenced tables
      if (!TableAll.isFormSubtable(tablename)) {
        // Tables that are not form subtables are not keyed by SagID. The source is limited to rows
        // in use by the source solution, while the target is matched over the whole table by UUID
        // alone.
        whereSource = TableAll.getInUseQuery(tablename, sourceSagID);
        whereTarget = "1=1";
      }

      // Build fully qualified table names
      String tableSource = connSource.getCatalog() + "." + tablename;
      String tableTarget = connTarget.getCatalog() + "." + tablename;

      // Column names come from the target table, and both the insert and the update iterate over
      // this list.
      ArrayList<String> fieldNames = SateliteHelper.getTableFieldNames(connTarget, tablename);

      HashSet<String> isReferenceCache = new HashSet<String>();
      HashSet<String> doNotSynchField = new HashSet<String>();
      for (int i = 0; i < fieldNames.size(); i++) {
        String fieldname = fieldNames.get(i);

        // Reference columns are translated to target IDs. Back-references are additionally left
        // out of this pass and written later by updateBackReferences, when the rows they point to
        // exist.
        if (references.isReference(tablename, fieldname)) {
          isReferenceCache.add(fieldname);

          if (TableAll.isBackReference(tablename, fieldname)) {
            doNotSynchField.add(fieldname);
          }
        }

      }

      // Never overwrite the system name of the target solution
      if (tablename.equals(DbNames.FORM)) {
        doNotSynchField.add("SagSystemNavn");
      }

      // The primary key is skipped in both insert and update, so the target assigns new IDs to
      // inserted rows and keeps its own IDs on updated rows.
      String tablePk = TableAll.getTablePrimaryKey(tablename);

      // Select all source records
      String sqlRead = "SELECT * FROM " + tableSource + " WHERE " + whereSource;

      ResultSet rs = connSource.createStatement().executeQuery(sqlRead);

      ArrayList<String> changeList = new ArrayList<String>();

      while (rs.next()) {
        // Read all record data
        Timestamp timestampSource = rs.getTimestamp("Timestamp");
        String UUID = rs.getString("UUID");

        // Source rows without a UUID cannot be matched and are skipped entirely.
        if (UUID != null) {
          // A null result from the Timestamp lookup is the test for "no matching target row".
          Timestamp timestampTarget = dLookupTimestamp("Timestamp", tablename, "UUID='" + escapeValue(UUID) + "' AND " + whereTarget, connTarget);

          if (timestampTarget == null) { // Source copy not found in target - insert
            StringBuilder insertNames = new StringBuilder();
            StringBuilder insertValues = new StringBuilder();

            for (int i = 0; i < fieldNames.size(); i++) {
              field = fieldNames.get(i);
              value = rs.getString(field);

              // Get the translated integers for references
              if (isReferenceCache.contains(field)) {
                // Translation happens before the exclusion check below, so an excluded column is
                // still looked up in the reference map.
                value = getReferenceValue(tablename, field, value);
              }

              // For example, with columns ID, UUID and Name and primary key ID, the statement gets
              // the column list "UUID,Name".
              if (!field.equals(tablePk) && !doNotSynchField.contains(field)) {
                // The separator is added only between appended columns.
                if (insertNames.length() > 0) {
                  insertNames.append(",");
                  insertValues.append(",");
                }
                insertNames.append(field);
                insertValues.append(SateliteHelper.sqlWrapValue(value));
              }
            }

            String insertFull = "INSERT INTO " + tableTarget + " (" + insertNames.toString() + ") VALUES (" + insertValues.toString() + ");";

            changeList.add(insertFull);

            countInsert++;
          }
          else { // Target copy found for source - potential update

            // Determine if target record should be updated
            boolean doUpdate = ignoreTimestamps ? true : timestampSource.after(timestampTarget);

            if (doUpdate) {
              String updateWhere = null;
              StringBuilder updateValues = new StringBuilder();

              for (int i = 0; i < fieldNames.size(); i++) {
                field = fieldNames.get(i);
                value = rs.getString(field);

                // Get the translated integers for references.
                if (isReferenceCache.contains(field)) {
                  value = getReferenceValue(tablename, field, value);
                }

                if (!field.equals(tablePk)) {
                  if (!doNotSynchField.contains(field)) {
                    if (updateValues.length() > 0) updateValues.append(",");
                    updateValues.append(fieldNames.get(i)).append("=").append(SateliteHelper.sqlWrapValue(value));
                  }
                }
              }

              // The target record is the one with the UUID in the target solution
              if (updateWhere == null) {
                // For a form subtable this gives, for example, " AND SagID=12"; for a shared table
                // it gives " AND 1=1".
                updateWhere = " AND " + whereTarget;
              }

              String updateFull = "UPDATE " + tableTarget + " SET " + updateValues.toString() + " WHERE UUID='" + escapeValue(UUID) + "'" + updateWhere;

              changeList.add(updateFull);
              countUpdate++;
            }
          }
        }

      }

      // Apply data changes
      for (int i = 0; i < changeList.size(); i++) {
        if (debugSql) System.out.println(changeList.get(i));
        if (!dryRun) DbConnection.executeUpdate(changeList.get(i), connTarget);
      }

      // Update references
      buildReferences(tablename, whereSource, whereTarget);

      // Append sync results to output
      StringBuilder s = new StringBuilder("");
      if (countInsert > 0) s.append("\n* Created " + countInsert + " records from " + tableSource + " to " + tableTarget);
      if (countUpdate > 0) s.append("\n* Updated " + countUpdate + " records from " + tableSource + " to " + tableTarget);
      return s.toString();
    }
    catch (SQLException ex) {
      System.out.println("BOOM: " + tablename + " > " + field + " = " + value);
      // The exception is logged and rethrown so that synchronizeDefinition rolls back the whole
      // run.
      EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, "Data transfer failed for: " + tablename, null, ex);
      throw ex;
    }
  }

  private static String escapeValue(String s) {
    // Passes null through unchanged instead of escaping it.
    return s == null ? null : DbConnection.escapeSQL(s);
  }

  public static Timestamp dLookupTimestamp(String field, String table, String where, Connection conn) {
    String tmp = DbConnection.dLookup(field, table, where, conn);
    if (tmp == null) return null;
    // Timestamp.valueOf only accepts the JDBC escape form yyyy-[m]m-[d]d hh:mm:ss[.f...] and
    // throws IllegalArgumentException for any other text.
    return Timestamp.valueOf(tmp);
  }

  private String getReferenceValue(String tablename, String field, String value) {
    // The source value is parsed to an integer and mapped to the target ID; for example, source 17
    // mapped to target 42 returns "42".
    Integer v = references.getTargetReferenceID(tablename, field, Parser.getInteger(value));
    if (v == null) {
      // Without a mapping, TableAll decides whether the column is written as 0 or as null.
      if (TableAll.isTranslateNullToZero(tablename, field)) {
        return "0";
      }
      else {
        return null;
      }
    }

    return v.toString();
  }

  /**
   * Update all back-reference fields of the table with the target IDs
   * 
   * @param tablename
   * @return result
   * @throws SQLException
   */
  private String updateBackReferences(String tablename) throws SQLException {
    // Diagnostics
    int countUpdates = 0;
    String field = "";
    String value = "";

    try {
      // Define SQL WHERE for source/target
      String whereSource = "SagID=" + sourceSagID;
      String whereTarget = "SagID=" + targetSagID;

      // Intelligent select for referenced tables
      if (!TableAll.isFormSubtable(tablename)) {
        whereSource = TableAll.getInUseQuery(tablename, sourceSagID);
        // Unlike transferLines, the target side is also limited to rows in use by the target
        // solution.
        whereTarget = TableAll.getInUseQuery(tablename, targetSagID);
      }

      // Build fully qualified table names
      String tableSource = connSource.getCatalog() + "." + tablename;
      String tableTarget = connTarget.getCatalog() + "." + tablename;

      // Keep only the back-reference fields
      ArrayList<String> fieldNamesAll = SateliteHelper.getTableFieldNames(connTarget, tablename);
      ArrayList<String> fieldNames = new ArrayList<String>();

      for (int i = 0; i < fieldNamesAll.size(); i++) {
        String fieldname = fieldNamesAll.get(i);

        if (TableAll.isBackReference(tablename, fieldname)) {
          fieldNames.add(fieldname);
        }
      }

      // No back references on this table
      if (fieldNames.isEmpty()) {
        return "";
      }

      // Select all source records
      String sqlRead = "SELECT * FROM " + tableSource + " WHERE " + whereSource;

      ResultSet rs = connSource.createStatement().executeQuery(sqlRead);

      ArrayList<String> changeList = new ArrayList<String>();

      while (rs.next()) {
        // Read all record data
        String UUID = rs.getString("UUID");
        Timestamp timestampSource = rs.getTimestamp("Timestamp");

        StringBuilder updateValues = new StringBuilder();

        // Gather back-references
        for (int i = 0; i < fieldNames.size(); i++) {
          field = fieldNames.get(i);
          value = rs.getString(field);

          // Translate every back-reference to the target's IDs
          value = getReferenceValue(tablename, field, value);

          updateValues.append(fieldNames.get(i)).append("=").append(SateliteHelper.sqlWrapValue(value));
          // A comma follows every assignment except the last one.
          if (i < fieldNames.size() - 1) updateValues.append(",");
        }

        String updateFull = "UPDATE " + tableTarget + " SET " + updateValues.toString() + " WHERE UUID='" + escapeValue(UUID) + "' AND " + whereTarget;

        changeList.add(updateFull);
        countUpdates++;
      }

      // Nothing is executed and no report line is added when the source selection returned no
      // rows.
      if (countUpdates == 0) return "";

      // Apply data changes
      for (int i = 0; i < changeList.size(); i++) {
        if (debugSql) System.out.println(changeList.get(i));
        if (!dryRun) DbConnection.executeUpdate(changeList.get(i), connTarget);
      }

      // Append sync results to output
      return "\n* Updated " + countUpdates + " back references " + tableSource + " to " + tableTarget;
    }
    catch (SQLException ex) {
      System.out.println("BOOM: " + tablename + " > " + field + " = " + value);
      EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, "Data transfer failed for: " + tablename, null, ex);
      throw ex;
    }
  }

  /**
   * Copies template blobs after the table passes. It relies on FORMTEMPLATE already being
   * transferred, so that each source TemplateID has a target ID in the reference map.
   */
  private String transferTemplates() {
    StringBuilder out = new StringBuilder();
    ResultSet rs = null;
    try {

      BlobCopySessionTemplate templateCopy = new BlobCopySessionTemplate(connSource, connTarget);
      rs = connSource.createStatement().executeQuery("SELECT TemplateID FROM " + DbNames.FORMTEMPLATE + " WHERE SagID=" + sourceSagID);
      while (rs.next()) {
        int sourceTemplateID = rs.getInt(1);
        int targetTemplateID = references.getTargetDirectReferenceID(DbNames.FORMTEMPLATE, sourceTemplateID);

        out.append("\n* Copy TemplateID=" + sourceTemplateID + " to TemplateID=" + targetTemplateID);
        // In a dry run, the intended copies are still listed in the report.
        if (!dryRun) templateCopy.copyBlob(sourceTemplateID, targetTemplateID);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      DbClose.close(rs);
    }

    return out.toString();
  }

  private void buildReferences(String tablename, String whereSource, String whereTarget) throws SQLException {
    // Only tables that TableAll marks as referenced get ID mappings; for any other table this does
    // nothing.
    if (!TableAll.isReferenced(tablename)) return;

    // The table name is not prefixed with a catalog, so each query runs against its connection's
    // default catalog.
    String sql = "SELECT UUID, " + TableAll.getTablePrimaryKey(tablename) + " FROM " + tablename;

    ResultSet rss = null;
    try {
      rss = connSource.createStatement().executeQuery(sql + " WHERE " + whereSource);
      while (rss.next()) {
        // Column 2 is the primary key and column 1 the UUID. Any read exception below is
        // swallowed, leaving the map with whatever was added before it.
        references.addSourceReferences(tablename, rss.getInt(2), rss.getString(1));
      }
    }
    catch (Exception e) {}
    finally {
      DbClose.close(rss);
    }

    ResultSet rst = null;
    try {
      // The target read uses the same whereTarget as the transfer, so for shared tables it maps
      // every target row.
      rst = connTarget.createStatement().executeQuery(sql + " WHERE " + whereTarget);
      while (rst.next()) {
        references.addTargetReferences(tablename, rst.getInt(2), rst.getString(1));
      }
    }
    catch (Exception e) {}
    finally {
      DbClose.close(rst);
    }
  }

}
