/*
 * Holds summary rows per unit and premium group, with the net sum and fee for a year, and writes
 * them to the summary table. dbDelete removes the rows for the session's root unit and year. The
 * static dbInsert writes a batch, with ids following the table's current maximum DataID, and the
 * instance dbInsert wraps a single row.
 */
package dk.p2e.blanket.solution.allocation;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Vector;

public class ItemUnitNodeSummary
{
  ItemUnitNode owner;
  long id;

  /**Year*/
  int year;
  
  /**Premiumgroup*/
  int Group;
  
  /**Sum of nett amount*/
  double sum;
  
  /**Feeamount*/
  double fee;

  
  
  
  static String sqlInsert=
    "INSERT "+SessionAllocation.tablenameItemnodeSummary+" ("+
    " Revision,CreatedAt,ModifiedAt,CreatedBy,ModifiedBy,Resume,"+
    " YEAR,IGROUP,SUM,FEE,"+
    " ALLOCATIONUNIT,StatusID,DataID"+
    ") VALUES ( 1,NOW(),NOW(),?,?,?,?,?,?,?,?,?,?)";

  
  public void dbInsert(SessionAllocation sa) throws Exception
  {
    Vector<ItemUnitNodeSummary> summaryToUpdate=new Vector<ItemUnitNodeSummary>();
    summaryToUpdate.add(this);
    dbInsert(summaryToUpdate,sa,sa.getConnection());
  }

  
  public static void dbInsert(Vector<ItemUnitNodeSummary> sumItemsToUpdate,SessionAllocation sa, Connection conn) throws Exception
  {
    if(sumItemsToUpdate.isEmpty()) return;
    PreparedStatement ps=null;
    try
    {
      // New ids are MAX(DataID) + 1 + index, and each is stored back on its summary before the row
      // runs.
      long idCounter=DbConnection.dLookupInt("MAX(DataID)", SessionAllocation.tablenameItemnodeSummary,"",conn);
      ps=conn.prepareStatement(sqlInsert);
      for(int i=0;i<sumItemsToUpdate.size();i++)
      {
        ItemUnitNodeSummary p=sumItemsToUpdate.get(i);
        p.id=idCounter+1+i;  
        String unitName=sa.root.subunitLookup.get(p.owner.id).name;
        String premName=sa.yearContext+ " Type "+p.Group;
        ps.setDouble(1,  Policy.accountSystemUserID);
        ps.setDouble(2,  Policy.accountSystemUserID);
        ps.setString(3,  unitName+ " "+premName);
        // The session's yearContext is written, not the summary's own year field.
        ps.setDouble(4,  sa.yearContext);
        ps.setInt(5,  p.Group);
        
        // Sum and fee are written as given, without the NaN and infinity filtering the premium
        // writers use.
        ps.setDouble(6, p.sum);
        ps.setDouble(7, p.fee);
        
        ps.setLong(8, p.owner.id);
        // StatusID is written as 0.
        ps.setLong(9, 0L);        
        ps.setLong(10, p.id);
        ps.execute();
        ps.clearParameters();
      }}catch (Exception e){throw e;}
      finally{DbClose.close(ps);}
  }
  /**
   * The WHERE clause comes from ItemOrganisation for the session's root id and year context, so
   * only those summary rows are removed.
   */
  public static void dbDelete(SessionAllocation sa, Connection conn) throws Exception
  {
    String sqlDelete="DELETE FROM "+SessionAllocation.tablenameItemnodeSummary+" WHERE "+
           ItemOrganisation.getWhereRelatedRecords(
             SessionAllocation.tablenameItemnodeSummary,sa.root.id,sa.yearContext);
    conn.createStatement().executeUpdate(sqlDelete);
  }
}
