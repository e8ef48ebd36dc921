/*
 * Finds the side tables that belong to a form's data table and builds or runs the statements that
 * move their rows along with the parent rows. The related-table list is filled lazily on the first
 * insertRecords call and then reused, so one handler serves one parent table. deleteRecords reads
 * that list without filling it, so an insert call must come first on the same instance. Side-table
 * rows are matched to parent rows by DataID, through subqueries on the parent's status mode and
 * IsRemote value.
 */
package dk.p2e.blanket.form.synchronize.satelite;

import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class RelatedTableHandler
{
  
  /**
   * Stays null until populateRelatedTables runs, then is kept for the handler's lifetime so later
   * calls reuse the same tables.
   */
  ArrayList<RelatedTable> relatedTables = null;

  /**
   * Find tables named after the parent table with a known ending
   */
  private void populateRelatedTables(String table, Connection connSource)
  {
    relatedTables = new ArrayList<RelatedTable>();

    // The doubled backslash reaches MySQL as \_, a literal underscore, so for parent a_b the
    // pattern matches a_b_ followed by anything but not a_bx.
    String tableSql = "SHOW TABLES like '" + table + "\\_%'";
    ResultSet rs = null;

    try
    {
      System.out.println("find subtables: " + tableSql);
      rs = connSource.createStatement().executeQuery(tableSql);
      while (rs.next())
      {
        String tablename = rs.getString(1);
        System.out.println("testing: " + tablename);
        if (isValidSubtable(tablename))
        {
          RelatedTable rt = new RelatedTable(tablename, connSource);
          relatedTables.add(rt);
        }
      }
    }
    catch (Exception e)
    {
      // On failure the list keeps whatever tables were added before the error, possibly none.
      e.printStackTrace();
      return;
    }
    finally
    {
      DbClose.close(rs);
    }
  }
  
  /**
   * Built on the first isEndingInList call and then shared by every instance.
   */
  public static Set<String> endings;
  
  boolean isEndingInList(String ending)
  {
    if(ending == null) return false;

    if(endings == null)
    {
      endings = new HashSet<String>();
      endings.add("t");          // draft
      endings.add("categoryrelation"); // category
      endings.add("signature");  // simple signature
      endings.add("comment");    // comments
      endings.add("contact");     // mail contacts
    }
    
    return endings.contains(ending);
  }
  
  boolean isValidSubtable(String tableName)
  {
    try
    {
      // Takes the third underscore-separated part, so a_b_comment gives comment; a name with fewer
      // than three parts throws and is rejected below.
      String namePart = tableName.split("_")[2];
      if(!isEndingInList(namePart)) return false;
      return true;
    }
    catch(Exception e)
    {
      return false;
    }
  }
  
  ArrayList<String> insertRecordsSlaveReady(String tableParent, Connection connSource) throws SQLException
  {
    // Selects side rows whose parent is in mode 3 with IsRemote set to the slave value 1.
    return insertRecords(tableParent, 3, SateliteHelper.activeServerSLAVE, connSource);
  }
  
  ArrayList<String> insertRecordsSlaveCreated(String tableParent, Connection connSource) throws SQLException
  {
    return insertRecords(tableParent, 7, SateliteHelper.activeServerSLAVE, connSource);
  }
  
  /**
   * Builds INSERT statements for the side-table rows whose parent row matches the mode and
   * IsRemote value; errors are passed on to the caller as SQLException.
   */
  ArrayList<String> insertRecords(String tableParent, int SateliteModeID, int activeServer, Connection connSource) throws SQLException
  {
    ArrayList<String> statements = new ArrayList<String>();

    try 
    {
      if(relatedTables == null)
      {
        populateRelatedTables(tableParent, connSource);
      }
  
      for (int i = 0; i < relatedTables.size(); i++)
      {
        RelatedTable rt = relatedTables.get(i);
        String select = SateliteQueryBuilder.getRelatedSelectToTransfer(rt.getTable(), tableParent, SateliteModeID, activeServer);
        statements.addAll(SynchronizeSateliteData.insertRecords(select, rt.getTable(), rt.getFieldNames(), connSource));
      }
    }
    catch(Exception e)
    {
      // SQLExceptions pass through unchanged; any other exception is wrapped, so callers handle a
      // single type.
      if (e instanceof SQLException) throw (SQLException) e;
      throw new SQLException(e);
    }

    return statements;
  }

  ArrayList<String> deleteRecordsSlaveReady(String tableParent, Connection connSource) throws SQLException
  {
    // The parameter names are crossed twice: 1 lands in SateliteModeID and 3 in activeServer here,
    // and deleteRecords passes them back swapped, so the query deletes side rows of parents in
    // mode 3 with IsRemote 1.
    return deleteRecords(tableParent, 1, 3, connSource);
  }
  
  ArrayList<String> deleteRecordsSlaveCreated(String tableParent, Connection connSource) throws SQLException
  {
    return deleteRecords(tableParent, 1, 7, connSource);
  }
  
  /**
   * Runs each delete directly on connSource instead of returning it, so the returned list is
   * always empty; a failing delete is printed and the next table is still tried.
   */
  ArrayList<String> deleteRecords(String tableParent, int SateliteModeID, int activeServer, Connection connSource) throws SQLException
  {
    ArrayList<String> statements = new ArrayList<String>();

    try 
    {
      
      for (int i = 0; i < relatedTables.size(); i++)
      {
        RelatedTable rt = relatedTables.get(i);
        String query = SateliteQueryBuilder.getRelatedDeleteAfterTransferSlaveToMaster(rt.getTable(), tableParent, activeServer, SateliteModeID);
        
        try
        {
          connSource.createStatement().executeUpdate(query);
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    catch(Exception e)
    {
      
    }

    return statements;
  }

}
