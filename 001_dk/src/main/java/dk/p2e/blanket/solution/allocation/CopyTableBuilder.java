/*
 * Copies one company's allocation data from the previous year into a target year, then relinks and
 * locks it. copyAll opens a live connection, runs copyAllInner, and afterwards resynchronizes each
 * table's unique-ID state and closes the connection, whether or not the copy failed. copyAllInner
 * first collects INSERT statements from copy for six tables and runs them as one transaction. It
 * then maps each old unit DataID to its new one through COPYID, rewrites parent and unit
 * references in the new rows, and locks the previous year's unit rows in a second transaction.
 * Finally, if asked, it carries some premium amounts forward.
 */
package dk.p2e.blanket.solution.allocation;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CopyTableBuilder {

  /**
   * filterValue must be an integer company ID; otherwise Integer.parseInt throws before any
   * copying starts.
   */
  public static void copyAll(Command c, int yearTo, String filterValue, boolean copyPDBI) throws Exception {
    Connection conn = DbConnection.getConnectionLive();
    try {
      copyAllInner(c, yearTo, filterValue, copyPDBI, conn);
    } catch (Exception e) {
      throw e;
    } finally {
      // This runs in finally, so it also runs after a failed copy. copy assigns DataIDs itself
      // from MAX(DataID)+1, so each definition's unique-ID state is refreshed from the tables
      // afterwards.
      synchronizeAllUniqueID( c, conn);
      DbClose.close(conn);
    }
  }

  
  public static void copyAllInner(Command c, int yearTo, String filterValue, boolean copyPDBI, Connection conn) throws Exception {
    //collected insert statements
    Vector<String> updateStatements = new Vector<String>();

    // The source year is always the year before; yearTo 2013 copies rows with YEAR=2012.
    int yearFrom = yearTo - 1;
    String refYear = "YEAR";
    String keyBase = "COMPANY";
    String keyUnit ="ALLOCATIONUNIT";

    //only for the company we are working with
    int companyID = Integer.parseInt(filterValue.trim());
    // With company 42 this gives "COMPANY=42". That filter is used for the company-level tables
    // and for allocationunit.
    String refBase = keyBase + "=" + companyID;
    
    String refTemp = " AND data_allocationunit.StatusID IN (SELECT StatusID FROM formstatus WHERE IsHidden=0)";
    // Unit-level tables have no COMPANY column, so they are filtered through their ALLOCATIONUNIT.
    // It must be a non-hidden unit of this company, e.g. "ALLOCATIONUNIT IN (SELECT DataID FROM
    // data_allocationunit WHERE COMPANY=42 AND ...)".
    String refUnit = keyUnit + " IN (SELECT DataID FROM data_allocationunit WHERE " + refBase + refTemp + ")";
    
    //currencies
    String[] copyValues3 = new String[] {"CURRENCY"};
    String[] zeroValues3 = new String[] {"VALUE"};
    // CURRENCY is copied and VALUE is reset to 0 in the new year.
    updateStatements.addAll(copy(c, conn, "companycurrency", keyBase, refBase, refYear, yearFrom, yearTo, copyValues3, zeroValues3));
    
    //default rates
    String[] copyValues4 = new String[] {"TYPE", "POLICYIS", "RATE", "FEE", "SORTORDER"};
    String[] zeroValues4 = new String[] {};
    updateStatements.addAll(copy(c, conn, "companydefaultrates", keyBase, refBase, refYear, yearFrom, yearTo, copyValues4, zeroValues4));

    //minimums
    String[] copyValues5 = new String[] {"IGROUP","MINIMUM", "FEE","CURRENCY" };
    String[] zeroValues5 = new String[] {};
    updateStatements.addAll(copy(c, conn, "companyminimum", keyBase, refBase, refYear, yearFrom, yearTo,  copyValues5, zeroValues5));


    //unit setups
    String[] copyValues1 = new String[] {"IGROUP", "DOPREMIUM", "DOPAYMENT", "DOMINIMUM","DOMINIMUMOVERRIDE","DOMINIMUMFEEOVERRIDE", "POLICYIS",
                                         "MINIMUMOVERRIDE", "MINIMUMFEEOVERRIDE"};
    String[] zeroValues1 = new String[] {};
    // Each copy call only reads and builds statements. If any table already has target-year rows,
    // copy throws here, before anything has been inserted.
    updateStatements.addAll(copy(c, conn, "allocationunitsetup", keyUnit, refUnit, refYear, yearFrom, yearTo,  copyValues1, zeroValues1));
    //unit premiums
    String[] copyValues2 = new String[] {"TYPE", "CURRENCY" , "RATE" , "FEE", "FEELOCKED", "SORTORDER"};
    String[] zeroValues2 = new String[] {"RATELOCKED", "EXTRA", "AMOUNT", "TOTAL", "TOTALCC","TOTALLC","AMOUNTCC","AMOUNTLC"};
    updateStatements.addAll(copy(c, conn, "allocationunitpremium", keyUnit, refUnit, refYear, yearFrom, yearTo,  copyValues2, zeroValues2));

    //unit level, have to be executed at the last
    String[] copyValues0 = new String[] {"PARENTUNIT", "NAME", "AUTOCREATE", "PAYMENT", "CURRENCY" , "ADDRESS", "CONTACTEMAIL", 
                                         "ACTVITY", "COUNTRY","POLICYIS","PATH","SORTORDER","LEVELSUMMARY"};
    String[] zeroValues0 = new String[] {};
    // PARENTUNIT is copied with the old year's DataIDs; it is rewritten by fixReferences below.
    updateStatements.addAll(copy(c, conn, "allocationunit", keyBase, refBase, refYear, yearFrom, yearTo,  copyValues0, zeroValues0));

    try {
      // All inserts are committed together or rolled back together. The error is logged and
      // rethrown with this message as prefix.
      executeBatch(updateStatements, conn); //this can be slow process
    } catch (Exception e) {
      String message = "Error copying records";
      EventHandler.addEventERROR(EventHandler.DOMAIN_CODEUNIT, message, null, e);
      throw new Exception(message + ": " + e.getMessage());
    }

    //***** FIX THE YEAR REFERENCES ***** //
    updateStatements = new Vector<String>();
    // Example: if old unit 120 was inserted as 450, translate holds {120→450}.
    Hashtable<Integer, Integer> translate = getReferences(c, refBase, refYear, yearTo);

    String keyParent = "PARENTUNIT";
    // With {120→450} this yields "UPDATE data_allocationunit SET PARENTUNIT=450 WHERE
    // PARENTUNIT=120 AND YEAR=yearTo", and the same pattern follows for the unit column of the
    // setup and premium tables.
    updateStatements.addAll(fixReferences("allocationunit", keyParent, refYear, yearTo, translate));
    updateStatements.addAll(fixReferences("allocationunitsetup", keyUnit, refYear, yearTo, translate));
    updateStatements.addAll(fixReferences("allocationunitpremium", keyUnit, refYear, yearTo, translate));

    int sul = YearCopyHelper.getLockedStatusID("allocationunit", c);
    int sus = YearCopyHelper.getLockedStatusID("allocationunitsetup", c);
    int sup = YearCopyHelper.getLockedStatusID("allocationunitpremium", c);

    //*** LOCKED UPDATE
    updateStatements.add(statusLock("allocationunit", sul, refYear, yearFrom, refBase));
    updateStatements.add(statusLock("allocationunitsetup", sus, refYear, yearFrom, refUnit ));
    updateStatements.add(statusLock("allocationunitpremium", sup, refYear, yearFrom, refUnit));

    try {
      // This is a separate transaction. If it fails, the inserts from the first batch remain
      // committed, with old references.
      executeBatch(updateStatements, conn);
    } catch (Exception e) {
      String message = "Error fixing year references";
      EventHandler.addEventERROR(EventHandler.DOMAIN_CODEUNIT, message, null, e);
      throw new Exception(message + ": " + e.getMessage());
    }

    try {
      // copyAmounts reads and writes through c.getConnection() rather than the conn passed here,
      // and must run after the inserts because it matches on COPYID.
      if (copyPDBI) copyAmounts(c, refUnit, yearFrom, yearTo);
    } catch (Exception e) {
      String message = "Error copying PD/BI amounts";
      EventHandler.addEventERROR(EventHandler.DOMAIN_CODEUNIT, message, null, e);
      throw new Exception(message + ": " + e.getMessage());
    }
  }

  
  public static void synchronizeAllUniqueID(Command c, Connection conn){
    synchronizeUniqueID(c, "companycurrency", conn);
    synchronizeUniqueID(c, "companydefaultrates", conn);
    synchronizeUniqueID(c, "companyminimum", conn);
    synchronizeUniqueID(c, "allocationunit", conn);
    synchronizeUniqueID(c, "allocationunitsetup", conn);
    synchronizeUniqueID(c, "allocationunitpremium", conn);
  }
  
  /**
   * A failure for one table is printed and swallowed, so the remaining tables are still
   * synchronized.
   */
  private static void synchronizeUniqueID(Command c, String name, Connection conn){
    try{
    c.getDefinition(name).synchronizeUniqueID(conn);
    } catch(Exception e){
      e.printStackTrace();
    }
  }


  /**
   * For each source-year premium row whose type has IGROUP 1 and whose AMOUNT is above 0, the
   * amount is written to the target-year row copied from it. Example: row 300 with AMOUNT 5000
   * gives AMOUNT=5000 WHERE COPYID=300 AND YEAR=yearTo.
   */
  private static void copyAmounts(Command c, String filterWhere, int yearFrom, int yearTo) {
    String upd = "UPDATE data_allocationunitpremium SET AMOUNT=? WHERE COPYID=? AND YEAR=?";
    String sql = "SELECT data_allocationunitpremium.DataID, data_allocationunitpremium.AMOUNT FROM data_allocationunitpremium JOIN data_premiumtype ON data_allocationunitpremium.TYPE = data_premiumtype.DataID " + ""
        + " WHERE " + filterWhere
        + " AND data_premiumtype.IGROUP = 1 "
        + " AND data_allocationunitpremium.YEAR = " + yearFrom + ""
        + " AND data_allocationunitpremium.AMOUNT > 0";

    ResultSet rs = null;
    PreparedStatement ps = null;
    try {
      ps = c.getConnection().prepareStatement(upd);
      rs = c.getConnection().createStatement().executeQuery(sql);
      while (rs.next()) {
        int CopyID = rs.getInt("DataID");
        double Amount = rs.getDouble("AMOUNT");
        ps.setDouble(1, Amount);
        ps.setInt(2, CopyID);
        ps.setInt(3, yearTo);
        ps.execute();
        ps.clearParameters();
      }
    } catch (Exception e) {
      e.printStackTrace();
      // The exception is wrapped unchecked; copyAllInner catches it, logs it and rethrows it with
      // its own message.
      throw new RuntimeException(e);
    } finally {
      DbClose.close(rs);
      DbClose.close(ps);
    }
  }


  /**
   * Keys are COPYID (the old DataID) and values are the new DataID of each target-year unit.
   * Hidden statuses are not filtered here. If two rows share a COPYID, the later one read replaces
   * the earlier.
   */
  private static Hashtable<Integer, Integer> getReferences(Command c, String filterWhere, String yearField, int yearTo) {
    Hashtable<Integer, Integer> translate = new Hashtable<Integer, Integer>();

    String sql = "SELECT COPYID, DataID FROM data_allocationunit"
        + " WHERE " + filterWhere + " AND " + yearField + "=" + yearTo;
    ResultSet rs = null;
    try {
      rs = c.getConnection().createStatement().executeQuery(sql);
      while (rs.next())
        translate.put(rs.getInt(1), rs.getInt(2));
    } catch (Exception e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    } finally {
      DbClose.close(rs);
    }
    return translate;
  }


  /**
   * One UPDATE is built per map entry, in Hashtable enumeration order; an empty map gives an empty
   * list.
   */
  public static Vector<String> fixReferences(String childTable, String parentField, String yearField, int yearTo, 
                                             Hashtable<Integer, Integer> translate) {
    Vector<String> updates = new Vector<String>();
    Enumeration<Integer> it = translate.keys();
    while (it.hasMoreElements()) {
      int oldRef = it.nextElement();
      int newRef = translate.get(oldRef);
      String sql = "UPDATE data_" + childTable 
          + " SET " + parentField + "=" + newRef
          + " WHERE " + parentField + "=" + oldRef
          + " AND " + yearField + "=" + yearTo;
      updates.add(sql);
    }
    return updates;
  }

  
  /**
   * getWhere applies the same filter that copy used to select source rows, so the locked rows are
   * the ones that were read for copying.
   */
  public static String statusLock(String table, int statusLocked, String yearField, int yearFrom, String filterWhere) {
    return "UPDATE data_" + table 
        + " SET StatusID=" + statusLocked
        + " WHERE " + getWhere(yearField, yearFrom, filterWhere);
  }
  

  /**
   * New rows get the table definition's INITIALSTATUSID. DataIDs continue from the current
   * maximum: with MAX(DataID)=900 and three source rows, they are 901, 902 and 903.
   */
  public static Vector<String> copy(Command c, Connection conn, String table, String parentField, String filterWhere,
                              String yearField, int yearFrom, int yearTo, String[] copyValues, String[] zeroValues) throws Exception {
    // The definition is looked up by the bare name, so this must come before the "data_" prefix is
    // added.
    int newStatusID = c.getDefinition(table).INITIALSTATUSID;
    table = "data_" + table;

    int count = DbConnection.dLookupInt("COUNT(*)", table, getWhere(yearField, yearTo, filterWhere), conn);
    // A second run for the same year fails here instead of duplicating rows; hidden-status rows do
    // not count.
    if (count != 0) throw new Exception("Records of type " + table + " allready exists for " + yearTo);

    Vector<String> updateStatements = new Vector<String>();
    String selectToCopy = getSelect(table, parentField, filterWhere, yearField, yearFrom, copyValues);

    int lastID = DbConnection.dLookupInt("MAX(DataID)", table, "", conn);
    ResultSet rs = null;

    try {
      rs = conn.createStatement().executeQuery(selectToCopy);

      while (rs.next()) {
        lastID++;
        String insertElement = getInsert(lastID, rs, table, parentField, yearField, yearTo, copyValues, zeroValues, newStatusID);
        updateStatements.add(insertElement);
      }
    } catch (Exception e) {
      // A read failure is passed on to the caller, so no partial copy is executed.
      e.printStackTrace();
      throw e;
    } finally {
      DbClose.close(rs);
    }

    return updateStatements;
  }


  /**
   * Column order is DataID, Resume, the parent field, then copyValues. Example: "SELECT DataID,
   * Resume, COMPANY,CURRENCY FROM data_companycurrency WHERE ...;".
   */
  private static String getSelect(String table, String parentField, String filterWhere, String yearField, int yearFrom, String[] copyValues) {
    StringBuilder s = new StringBuilder();
    s.append("SELECT DataID, Resume, ");
    s.append(parentField);
    for (int i = 0; i < copyValues.length; i++) {
      s.append(",").append(copyValues[i]);
    }
    s.append(" FROM ").append(table).append(" WHERE ").append(getWhere(yearField, yearFrom, filterWhere)).append(";");

    return s.toString();
  }

  /**
   * Example: "StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) AND YEAR=2012 AND
   * COMPANY=42".
   */
  private static String getWhere(String yearField, int yearValue, String filterWhere) {
    StringBuilder where = new StringBuilder();
    where.append("StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1)")
          .append(" AND ").append(yearField).append("=").append(yearValue).append(" AND ").append(filterWhere);
    return where.toString();
  }

  /**
   * Revision is set to 1 and the user fields to 1, with both timestamps NOW(). Resume gets the
   * target year appended ("Main office" becomes "Main office 2013"), and COPYID records the source
   * DataID.
   */
  private static String getInsert(int nextId, ResultSet rs, String table, String parentField, String yearField, int yearTo, 
                                  String[] copyValues, String[] zeroValues, int StatusID) throws SQLException {
    StringBuilder names = new StringBuilder("");
    StringBuilder value = new StringBuilder("");

    names.append("Revision,CreatedBy,ModifiedBy,CreatedAt,ModifiedAt");
    value.append("1,1,1,NOW(),NOW()");

    //field 1, resume with year updated
    names.append(",").append("Resume");
    value.append(",").append("'" + DbConnection.escapeSQL(rs.getString("Resume") + " " + yearTo) + "'");
    //field 2, status ID
    names.append(",").append("StatusID");
    value.append(",").append("" + StatusID);
    //field 3, data ID
    names.append(",").append("DataID");
    value.append(",").append("" + nextId);
    //field 4, year
    names.append(",").append(yearField);
    value.append(",").append("" + yearTo);
    //field 5, parent
    names.append(",").append(parentField);
    // The parent value is written unquoted. A null parent appends the text "null", which becomes
    // SQL NULL.
    value.append(",").append(rs.getString(parentField));
    //field 6, copy id
    names.append(",").append("COPYID");
    value.append(",").append(rs.getString("DataID"));

    //field 7 and up, copy values;
    for (int i = 0; i < copyValues.length; i++) {
      String n = copyValues[i];
      String v = rs.getString(n);
      // Backslashes and quotes are escaped, so O'Brien becomes 'O\'Brien'. A null value becomes
      // SQL null.
      v =  (v != null ?  "'" + v.replace("\\", "\\\\").replace("'", "\\'") + "'" : "null");
      names.append(",").append(n);
      value.append(",").append(v);
    }

    //the rest is zero;
    for (int i = 0; i < zeroValues.length; i++) {
      names.append(",").append(zeroValues[i]);
      value.append(",").append("0");
    }

    StringBuilder s = new StringBuilder();
    s.append("INSERT INTO ").append(table)
        .append(" (").append(names).append(")")
        .append(" VALUES (").append(value).append(");");

    return s.toString();
  }


  /**
   * When liveMode is false, executeBatch prints each statement instead of running it, but still
   * commits.
   */
  static boolean liveMode = true;
  /**
   * Auto-commit is switched off so the whole list commits once. On an SQLException the work is
   * rolled back, and the statement that failed is printed before rethrowing.
   */
  private static void executeBatch(Vector<String> insertStatements, Connection conn) throws SQLException {
    String sql = "";
    conn.setAutoCommit(false);
    try {
      for (int i = 0; i < insertStatements.size(); i++) {
        sql = insertStatements.elementAt(i);
        if (liveMode) {
          Statement st = conn.createStatement();
          st.executeUpdate(sql);
          st.close();
        } else {
          System.out.println(sql);
        }
      }
      conn.commit();
    } catch (SQLException ex) {
      conn.rollback();
      ex.printStackTrace();
      System.out.println("---------------------------------------------");
      System.out.println(sql);
      System.out.println("---------------------------------------------");
      throw ex;
    }
    conn.setAutoCommit(true);
  }
  

  /**
   * Runs a copy into 2012 for one company with connection pooling off and PD/BI amounts not
   * copied.
   */
  public static void main(String[] args) {
    Policy.connectionPoolActive = false;
    DbConnection.setConnectionInformation(1, "localhost", "sandboxlive", "sandboxtest", "lanlarex", "<password>");

    try {
      liveMode = true;
      CopyTableBuilder.copyAll(new Command(true), 2012, "76491028", false);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
