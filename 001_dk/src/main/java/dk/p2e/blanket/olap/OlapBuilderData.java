/*
 * Rebuilds the data for each active olap row with an insert script. First it makes sure the date
 * dimension covers the configured years. Then, for each row, it runs the delete script (or a
 * generated delete for today's rows), runs the insert script, and stamps BuildLastRuntime.
 */
package dk.p2e.blanket.olap;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.ResultSet;

public class OlapBuilderData {

  /**
   * Rows without an insert script are never read, so their delete script never runs either.
   */
  static String runs = "SELECT * FROM olap WHERE IsActive=1 AND BuildInsertScriptSQL IS NOT NULL";

  static String logs = "UPDATE olap SET BuildLastRuntime = NOW() WHERE OlapID = ?";



  public static void buildAllOlapData(Connection conn) {
    // Make sure the date dimension table covers the configured years.
    OlapBuilderTime.ensureDates(conn);

    ResultSet rs = null;
    try {
      rs = conn.createStatement().executeQuery(runs);
      while (rs.next()) {
        Systemout.printservice("Building olap data for: " + rs.getString("NameSystem"));

        String clean = rs.getString("BuildDeleteScriptSQL");
        // A delete script with no space is read as table.column. If the table matches NameSystem,
        // it becomes a delete of today's key, and any other value runs unchanged as SQL.
        if (clean != null) {
          // A "table.column" value means: delete today's rows from that table
          if (!clean.contains(" ")) {
            String[] parts = clean.split("\\.");
            if (parts.length == 2 && rs.getString("NameSystem").equals(parts[0])) {
              // The key has the same form as TimeID in the date table: year*10000 + month*100 +
              // day, so the 5th of March gives ...0305.
              clean =
                  "DELETE FROM " + parts[0] + " WHERE " + parts[1]
                      + " = YEAR(NOW())*10000 + MONTH(NOW())*100 + DAY(NOW())";
            }
          }
          DbConnection.executeUpdate(clean, conn);
        }

        String build = rs.getString("BuildInsertScriptSQL");
        // The insert and the log update run whenever an insert script is present.
        if (build != null) {
          DbConnection.executeUpdate(build, conn);
          // Update log.
          String sql =
              "UPDATE olap SET BuildLastRuntime = NOW() WHERE OlapID = " + rs.getInt("OlapID");
          DbConnection.executePreparedUpdate(logs, rs.getInt("OlapID"), conn);
        }
      }
    } catch (Exception e) {
      // The first failing script ends the whole run, and the olap rows after it are not built.
      e.printStackTrace();
      return;
    } finally {
      DbClose.close(rs);
    }
  }

  public static void main(String[] args) {

  }


}
