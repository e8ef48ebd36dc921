/*
 * Holds per-unit, per-premium-group setup flags saying whether premium, payment and minimum
 * handling apply, and inserts batches of them into the setup table. dbInsert looks up the form's
 * initial status id once, keeps it in a static field for later calls, and numbers new rows after
 * the table's current maximum DataID.
 */
package dk.p2e.blanket.solution.allocation;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Vector;

public class ItemUnitNodeSetup
{
  boolean doPremium;
  boolean doPayment;

  
  boolean doMinimum;
  boolean doMinimumOverride;
  double minimumOveride;

  boolean doMinimumFeeOverride;
  double minimumFeeOveride;

  ItemUnitNode owner; 
  int igroup;
  int year;

  long id;
  
  

/**
 * Of the flags, only doPremium, doPayment and doMinimum are written. The 11 placeholders are bound
 * in this column order by dbInsert.
 */
static String sqlInsert=
    "INSERT INTO "+SessionAllocation.tablenameItemnodeSetup+" ("+
    " Revision,CreatedAt,ModifiedAt,CreatedBy,ModifiedBy,Resume"+
    " ,ALLOCATIONUNIT,YEAR,IGROUP,DOPREMIUM,DOPAYMENT,DOMINIMUM"+
    " ,StatusID,DataID"+
    ") VALUES ("+
    "1,NOW(),NOW(),?,?,?"+
    ",?,?,?,?,?,?"+
    ",?,?"+
    ")";
/**
 * Zero means the id has not been looked up yet, so a lookup that returns 0 is repeated on every
 * call.
 */
static int newStatusID=0;


public static void dbInsert(Vector<ItemUnitNodeSetup> setupsToInsert,SessionAllocation sa, Connection conn) throws Exception
{
  if(setupsToInsert.isEmpty()) return;
  
  if(newStatusID==0)
    newStatusID=DbConnection.dLookupInt("InitialStatusID", "form","SagSystemNavn='allocationunitsetup'" , conn);
  
  PreparedStatement ps=null;
  try
  {
    long idCounter=DbConnection.dLookupInt("MAX(DataID)", SessionAllocation.tablenameItemnodeSetup,"",conn);
    ps=conn.prepareStatement(sqlInsert);
    for(int i=0;i<setupsToInsert.size();i++)
    {
      ItemUnitNodeSetup p=setupsToInsert.get(i);
      // With a current maximum DataID of 12, a batch of two gets ids 13 and 14.
      p.id=idCounter+1+i;
      String unitName=sa.root.subunitLookup.get(p.owner.id).name;
      // The label is the session year, then " Type ", then the group number.
      String premName=sa.yearContext+ " Type "+p.igroup;
      ps.setDouble(1,  Policy.accountSystemUserID);
      ps.setDouble(2,  Policy.accountSystemUserID);
      ps.setString(3,  unitName+ " "+premName);
      ps.setLong(4, p.owner.id);
      // The session's yearContext is written, not the setup's own year field.
      ps.setInt(5, sa.yearContext);
      ps.setInt(6, p.igroup);
      ps.setBoolean(7, p.doPremium);
      ps.setBoolean(8, p.doPayment);
      ps.setBoolean(9, p.doMinimum);
      
      ps.setInt(10, newStatusID);
      
      ps.setLong(11, p.id);
      ps.execute();
      ps.clearParameters();
    }}catch (Exception e){throw e;}
    finally{DbClose.close(ps);}
}
  
}
