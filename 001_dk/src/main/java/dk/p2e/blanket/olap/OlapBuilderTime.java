/*
 * Keeps the olapdate date dimension in line with the configured year range. ensureDates asks
 * checkDates whether the table's MIN and MAX years enclose the range. If they do not, it empties
 * the table and calls buildDates. That method inserts one row per day in a single batch
 * transaction and then fills in the year, quarter, month, day, week and weekday columns from each
 * row's Date.
 */
package dk.p2e.blanket.olap;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;
import dk.p2e.util.ParserDate;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Calendar;

public class OlapBuilderTime {

  public static String OLAPDATE = "olapdate";

  /**
   * TimeID uses the same yyyymmdd integer as the keys that OlapBuilderData deletes by.
   */
  static String insert = "INSERT " + OLAPDATE + " (TimeID,Date) VALUES (?,?)";

  /**
   * Only rows with a null Year are filled, which after a rebuild means all of the newly inserted
   * days.
   */
  static String update = "UPDATE " + OLAPDATE + " "
      + "SET Year=YEAR(Date), Quarter=QUARTER(Date), "
      + "Month=MONTH(Date), Day=DAY(Date), Week=WEEK(Date), Weekday=WEEKDAY(Date) "
      + "WHERE Year IS NULL";

  static String delete = "DELETE FROM " + OLAPDATE + " WHERE 1=1";


  /**
   * The table is always wiped before a rebuild, and any exception here is swallowed, so a failed
   * delete leaves the old rows and builds nothing.
   */
  public static void ensureDates(Connection conn) {
    if (!checkDates(Policy.olapDateDimensionYearStart, Policy.olapDateDimensionYearEnd, conn)) {
      try {
        // The table olapdate is not correct. Clean it and build new.
        DbConnection.executeUpdate(delete, conn);
        buildDates(Policy.olapDateDimensionYearStart, Policy.olapDateDimensionYearEnd, conn);
      } catch (Exception e) {
      }

    }
  }

  public static boolean checkDates(int yearStart, int yearEnd, Connection conn) {
    // A result of 0 is taken as an empty table, since no real year is 0.
    int min = DbConnection.dLookupInt("MIN(Year)", OLAPDATE, "", conn);
    if (min == 0) {
      // Table is empty
      return false;
    }

    int max = DbConnection.dLookupInt("MAX(Year)", OLAPDATE, "", conn);
    // Example: a table holding 2010 to 2020 passes for a range of 2012 to 2018, but fails for 2009
    // to 2018, which forces a full rebuild.
    if (yearStart >= min && yearEnd <= max) {
      // Table is correct.
      return true;
    }

    // The table does not cover the requested years.
    return false;
  }

  public static void buildDates(int yearStart, int yearEnd, Connection conn) {
    Calendar start = ParserDate.getCalendar(yearStart, 1, 1);
    Calendar end = ParserDate.getCalendar(yearEnd, 12, 31);
    // If the end year is before the start year, only the start year is built.
    if (end.before(start)) {
      end = ParserDate.getCalendar(yearStart, 12, 31);
    }

    PreparedStatement ps = null;
    Statement st = null;
    try {
      conn.setAutoCommit(false);
      ps = conn.prepareStatement(insert);

      // Build new table olapdate
      Calendar day = start;

      // Every day up to and including December 31 of the end year.
      while (day.get(Calendar.YEAR) <= end.get(Calendar.YEAR)) {
        // The date string has no zero padding, so the 5th of March gives year-3-5, while keydate
        // gives year*10000+305.
        String sqldate = day.get(Calendar.YEAR) + "-" + (day.get(Calendar.MONTH) + 1) + "-"
            + day.get(Calendar.DAY_OF_MONTH);
        int keydate = day.get(Calendar.YEAR) * 10000 + (day.get(Calendar.MONTH) + 1) * 100
            + day.get(Calendar.DAY_OF_MONTH);

        ps.setInt(1, keydate);
        ps.setString(2, sqldate);

        ps.addBatch();
        day.add(Calendar.DAY_OF_MONTH, 1);
      }
      // All days go in one batch and one commit, so a failed insert leaves no partial set of days.
      ps.executeBatch();
      conn.commit();
      conn.setAutoCommit(true);
      System.out.println("insert done updating");

      st = conn.createStatement();
      // This runs after autocommit is back on. If it fails, the inserted days remain with null
      // derived columns, and the next update call fills them.
      st.execute(update);
    } catch (Exception e) {
      e.printStackTrace();
      // On failure the pending rows are rolled back and autocommit is restored.
      try {
        // Rollback happens only if the failure came before the commit, while autocommit was still
        // off.
        if (!conn.getAutoCommit()) {
          conn.rollback();
          conn.setAutoCommit(true);
        }
      } catch (Exception e2) {
        e2.printStackTrace();
      }
      return;
    } finally {
      DbClose.close(ps);
      DbClose.close(st);
    }

  }

  /**
   * Checks or rebuilds the date table once on a live connection and prints the elapsed time.
   */
  public static void main(String[] args) {

    Policy.connectionPoolActive = false;
    Policy.debugExceptions = true;

    long start = System.currentTimeMillis();
    Connection conn = DbConnection.getConnectionLive();
    ensureDates(conn);
    System.out.println("Executed in " + (System.currentTimeMillis() - start) + " ms");

  }
}
