/*
 * Shared helpers for satellite synchronization. They hold the IsRemote column name and its master
 * and slave values, check through policy that a target is a slave, list a table's columns, quote
 * values as SQL literals and add the IsRemote column when a table lacks it.
 */
package dk.p2e.blanket.form.synchronize.satelite;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;

public class SateliteHelper
{
  public static final String  dataSateliteSyncAttribute = "IsRemote";
  public static final int     activeServerMASTER        = 0;  // master
  public static final int     activeServerSLAVE         = 1;  // slave
  
  public static boolean isTargetSateliteSlave(Connection connTarget)
  {
    // True when the target's policy table holds serverSateliteSlave with a value that
    // Parser.getBoolean reads as true.
    return Parser.getBoolean(DbConnection.dLookup("PolicyValue", DbNames.POLICY, "PolicyName='serverSateliteSlave'", connTarget));
  }

  public static ArrayList<String> getTableFieldNames(Connection conn, String tablename)
  {
    ArrayList<String> fieldNames = new ArrayList<String>();
    ResultSet rs = null;

    try
    {
      // DESCRIBE returns one row per column with the column name first, so the list follows the
      // table's column order.
      rs = conn.createStatement().executeQuery("DESCRIBE " + tablename);
      while (rs.next())
      {
        fieldNames.add(rs.getString(1));
      }

      if (tablename.equals(DbNames.FORMTEMPLATE))
      {
        // The form template table leaves out FileContent, so statements built from this list never
        // carry that column.
        fieldNames.remove("FileContent");
      }

      return fieldNames;
    }
    catch (Exception e)
    {
      // Any failure yields null, not an empty list.
      return null;
    }
    finally
    {
      DbClose.close(rs);
    }
  }
  
  public static String sqlWrapValue(String s)
  {
    if(s == null)
    {
      // Returns the unquoted SQL null so a null column stays NULL; any other value becomes a
      // quoted, escaped literal, even a number, so 5 becomes '5'.
      return "null";  
    }
    else
    {
      return "'" + DbConnection.escapeSQL(s) + "'";  
    }
  }
  
  public static void testAndAlterStructureIfNeeded(String table, boolean isMaster, Connection conn) throws Exception
  {
    
    // test if attribute exists
    try
    {
      // This is only a probe: any exception, not just a missing column, leads to the ALTER below.
      conn.createStatement().executeQuery("SELECT " + dataSateliteSyncAttribute + " FROM " + table + " WHERE 1=1 LIMIT 1");
    }
    catch(Exception e)
    {
      // alter table to include attribute
      try
      {
        // Existing rows get 0 on the master and 1 on the slave; the column is placed after
        // StatusID, which the table must have.
        int defaultRemoteValue = (isMaster) ? SateliteHelper.activeServerMASTER : SateliteHelper.activeServerSLAVE;
        String alter =  "ALTER TABLE " + table + " ADD COLUMN " + dataSateliteSyncAttribute + " tinyint(1) NOT NULL DEFAULT "
                + "'" + defaultRemoteValue + "' AFTER StatusID";
        DbConnection.executeUpdate(alter, conn);
      }
      catch(Exception ee)
      {
        throw new Exception("Cannot create sync attribute in table: " + table);  
      }
    }
  }
}
