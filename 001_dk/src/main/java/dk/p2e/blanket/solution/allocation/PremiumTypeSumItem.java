/*
 * Sums net and gross premium for one unit and premium group in the root base currency, then writes
 * the totals, with fee as their difference, to the sum-line table. Callers add values through
 * addValue, which converts them with the session's currency calculation, or through addValueCC
 * when the values are already in the root base currency. The getters convert back to any requested
 * currency. dbDelete clears the lines for the root and year, and dbInsert numbers new rows after
 * MAX(DataID).
 */
package dk.p2e.blanket.solution.allocation;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Vector;

public class PremiumTypeSumItem
{
  public PremiumTypeSumItem(ItemUnitNode owner, int group)
  {
    this.owner=owner;
    Group=group;
  }
  
  long id;
  ItemUnitNode owner;
  int Group;
  
  /**
   * Both running totals are kept in the root base currency and start at zero.
   */
  private double netCC=0.0d;
  private double grossCC=0.0d;
  /**
   * Each addition is converted from its own currency before it is summed, so values in mixed
   * currencies can be combined.
   */
  public void addValue(double net,double gross,String currency, SessionAllocation sa)
  {
    netCC+=sa.calcCurrency(net, currency, sa.root.baseCurrency);
    grossCC+=sa.calcCurrency(gross, currency, sa.root.baseCurrency);
  }

  public void addValueCC(double net,double gross)
  {
    netCC+=net;
    grossCC+=gross;
  }

  /**
   * Converts the root-currency total into the requested currency at the time of the call.
   */
  public double getNet(String currency, SessionAllocation sa)
  {
    return sa.calcCurrency(netCC, sa.root.baseCurrency, currency);
  }
  public double getNetCC()
  {
    return netCC;
  }
  public double getGross(String currency, SessionAllocation sa)
  {
    return sa.calcCurrency(grossCC, sa.root.baseCurrency, currency);
  }
  public double getGrossCC()
  {
    return grossCC;
  }
  
  /**
   * Converts the fee after subtracting in root currency, rather than converting net and gross
   * separately.
   */
  public double getFee(String currency, SessionAllocation sa)
  {
    return sa.calcCurrency(getFeeCC(), sa.root.baseCurrency, currency);
  }

  /**
   * Net minus gross: a net of 660 and a gross of 600 give 60.
   */
  public double getFeeCC()
  {
    return netCC-grossCC;
  }

  

  static String sqlInsert=
    "INSERT INTO "+SessionAllocation.tablenameItemnodeSumline+" ("+
    " Revision,CreatedAt,ModifiedAt,CreatedBy,ModifiedBy,Resume,"+ 
    " YEAR,IGROUP,AMOUNT,GROSS,FEE,AMOUNTCC,GROSSCC,FEECC,CURRENCY,"+
    " ALLOCATIONUNIT,StatusID,DataID"+
    " ) VALUES ("+
    "1,NOW(),NOW(),?,?,?,"+
    "?,?,?,?,?,?,?,?,?,"+
    "?,?,?"+
    ")";
  
  public void dbInsert(SessionAllocation sa) throws Exception
  {
    Vector<PremiumTypeSumItem> premiumsToUpdate=new Vector<PremiumTypeSumItem>();
    premiumsToUpdate.add(this);
    dbInsert(premiumsToUpdate,sa,sa.getConnection());
  }
  
  public static void dbInsert(Vector<PremiumTypeSumItem> sumItemsToUpdate,SessionAllocation sa, Connection conn) throws Exception
  {
    if(sumItemsToUpdate.isEmpty()) return;
    PreparedStatement ps=null;
    try
    {
      // New ids are MAX(DataID) + 1 + index, and each is stored back on its item.
      long idCounter=DbConnection.dLookupInt("MAX(DataID)", SessionAllocation.tablenameItemnodeSumline,"",conn);
      ps=conn.prepareStatement(sqlInsert);
      for(int i=0;i<sumItemsToUpdate.size();i++)
      {
        PremiumTypeSumItem p=sumItemsToUpdate.get(i);
        p.id=idCounter+1+i;  
        String unitName=sa.root.subunitLookup.get(p.owner.id).name;
        String premName=sa.yearContext+ " Type "+p.Group;
        ps.setDouble(1,  Policy.accountSystemUserID);
        ps.setDouble(2,  Policy.accountSystemUserID);
        ps.setString(3,  unitName+ " "+premName);
        ps.setDouble(4,  sa.yearContext);
        ps.setInt(5,  p.Group);
        
        // The first three amounts are converted into the owner's base currency, the next three are
        // the root-currency totals, and the currency column records the owner's base currency.
        ps.setDouble(6, fixDouble(p.getNet(p.owner.baseCurrency, sa)));
        ps.setDouble(7, fixDouble(p.getGross(p.owner.baseCurrency, sa)));
        ps.setDouble(8, fixDouble(p.getFee(p.owner.baseCurrency, sa)));
        
        ps.setDouble(9, fixDouble(p.getNetCC()));
        ps.setDouble(10, fixDouble(p.getGrossCC()));
        ps.setDouble(11, fixDouble(p.getFeeCC())); 
        
        ps.setString(12, p.owner.baseCurrency);

        ps.setLong(13, p.owner.id);
        // StatusID is written as 0.
        ps.setLong(14, 0L);        
        ps.setLong(15, p.id);
        ps.execute();
        ps.clearParameters();
      }}catch (Exception e){throw e;}
      finally{DbClose.close(ps);}
  }
    
  /**
   * NaN and both infinities become 0; finite values pass through unchanged.
   */
  public static double fixDouble(double value)
  {
    if (Double.isNaN(value)) return 0.0d;
    if (Double.isInfinite(value)) return 0.0d;
    return (value);
  }
  
  /**
   * The WHERE clause comes from ItemOrganisation for the session's root id and year context, so
   * only those sum lines are removed.
   */
  public static void dbDelete(SessionAllocation sa, Connection conn) throws Exception
  {
    String sqlDelete="DELETE FROM "+SessionAllocation.tablenameItemnodeSumline+" WHERE "+
           ItemOrganisation.getWhereRelatedRecords(
             SessionAllocation.tablenameItemnodeSumline,sa.root.id,sa.yearContext);
    conn.createStatement().executeUpdate(sqlDelete);
  }
  
  
}
