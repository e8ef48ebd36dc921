/*
 * Holds one premium line of an allocation unit, recomputes its totals from the session's default
 * premium rates and exchange rates, works out which unit pays it, and writes it to the premium
 * table. refresh() takes the default rate, fee and sort order by the premium's name, computes the
 * total, converts amount and total into the root and owner base currencies, then resolves the
 * paying unit again. Any change that matters sets needsDbUpdate. The static dbInsert and dbUpdate
 * write a batch through one prepared statement and clear that flag row by row. dbInsert assigns
 * ids, and dbUpdate finds each row by that id.
 */
package dk.p2e.blanket.solution.allocation;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Vector;

public class ItemUnitNodePremium
{
  /**
   * All numeric fields start at zero and premiumType starts as null until setPremiumType is
   * called.
   */
  public ItemUnitNodePremium(ItemUnitNode owner, SessionAllocation sa)
  {
    this.sa=sa;
    this.owner=owner;
  }
  /**Reference to global system object*/
  SessionAllocation sa;

  /**Owner Allocation Unit
   */
  ItemUnitNode owner;

  /**ID in database*/
  long id;

  /**Context year*/
  int year;

  /**Premium name, key into the default premium lookup*/
  String name;

  /**PercentageFee*/
  double feePercent;
  /**Fee should not be overwritten if set by user*/
  boolean feeLocked;

  /**Workcurrency*/
  String currency;

  /**Rate i 3 decimaler*/
  double rate;
  /**True hvis selskabet har sat fast beloeb/sats som separat felt i input*/
  boolean rateLocked;
  
  /**amount in workcurrency*/
  double amount;
  /**amount in the owner's base currency*/
  double amountLC;
  /**amount in the root base currency*/
  double amountCC;
  /**Extra amount*/
  double extra;
  /**total in workcurrency*/
  double total;
  /**total in the owner's base currency*/
  double totalLC;
  /**total in the root base currency*/
  double totalCC;
  
/**Sortorder*/
  int sortOrder;
  
  /**
   * Null until setPremiumType is called; while null, the getters below return 0 or an empty
   * string, and updatePaymentUnitNode clears the payment unit.
   */
  private PremiumType premiumType;
  
  
  /**
   * A null type is accepted and only logged with the premium's id.
   */
  protected void setPremiumType(PremiumType p)
  {
    if(p==null)
      System.out.println("Missing ptype for ID="+id);
    premiumType=p;
  }

  protected PremiumType getPremiumType()
  {
    return premiumType;
  }
  
  public long getPremiumGroupID()
  {
    if(premiumType==null) return 0L;
    return premiumType.iGroup;
  }

  
  public long getPremiumTypeID()
  {
    if(premiumType==null) return 0L;
    return premiumType.id;
  }

  public String getPremiumTypeName()
  {
    if(premiumType==null) return "";
    return premiumType.name;
  }
  
  /**
   * Set by refresh and updatePaymentUnitNode when a stored value changes; only a successful
   * dbUpdate or dbInsert of this row resets it to false.
   */
  boolean needsDbUpdate=false;
  
  public void refresh()
  {
    // Values are captured before recomputing so the comparison after the conversions can tell
    // whether the stored row is stale.
    double oldFee=feePercent; 
    double oldRate=rate;
    double oldSortOrder=sortOrder;
    double oldAmountLC=amountLC;
    double oldAmountCC=amountCC;
    double oldTotalCC=totalCC;
    double oldTotalLC=totalLC;
    
    // When no default exists for the name, sortOrder, rate and feePercent keep their current
    // values.
    ItemDefaultPremium defaultPremium=sa.root.defaultPremiumLookup.get(name);
    if(defaultPremium!=null)
    {
      sortOrder=defaultPremium.sortOrder;
      //Overwrite only if not locked by user
      if(rateLocked==false) rate=defaultPremium.rate;
      if(feeLocked==false) feePercent=defaultPremium.feePercentage;
    }
    
    
    // Rate is per thousand of amount, extra is added before the fee, and the fee percentage is
    // applied to both. Example: amount 200000, rate 2.5, extra 100 and fee 10 give (500 + 100) *
    // 1.1 = 660.
    total=( amount*rate/1000.0d + extra ) * ( 1.0d + feePercent/100.0d);
  
    
    // CC values are in the root's base currency and LC values in the owner's base currency, both
    // converted from the work currency.
    totalCC=sa.root.getExchangeRateValue(total,currency,sa.root.baseCurrency);
    totalLC=sa.root.getExchangeRateValue(total,currency,owner.baseCurrency);
    
    //Also update amount values
    amountCC=sa.root.getExchangeRateValue(amount,currency,sa.root.baseCurrency);
    amountLC=sa.root.getExchangeRateValue(amount,currency,owner.baseCurrency);
    
    //Check if any money values has changed.
    double insignifikantDifference=0.0001; 
    // Money values count as changed only beyond 0.0001. The four difference tests apply only while
    // totalCC is non-zero, and a fall of totalCC to zero is caught by its old value. Sort order,
    // fee and rate are compared exactly.
    if((totalCC!=0.0&&Math.abs(oldTotalCC-totalCC)>insignifikantDifference)||
        (totalCC!=0.0&&Math.abs(oldTotalLC-totalLC)>insignifikantDifference)||
        (totalCC!=0.0&&Math.abs(oldAmountCC-amountCC)>insignifikantDifference)||
        (totalCC!=0.0&&Math.abs(oldAmountLC-amountLC)>insignifikantDifference)||
        (totalCC==0.0&&oldTotalCC!=0.0)||
        oldSortOrder!=sortOrder||
        oldFee!=feePercent||
        oldRate!=rate 
        ) 
      needsDbUpdate=true;
    // Runs after the totals on every refresh; it sets needsDbUpdate on its own if the paying
    // unit's id changes.
    updatePaymentUnitNode();

  }

  /**
   * Undoes the fee factor applied in refresh: a total of 660 with a 10 percent fee gives 600, and
   * getFeeAmount then gives 60.
   */
  double getPayGross()
  {
    return total/(1.0d+feePercent/100.0d);
  }
  double getFeeAmount()
  {
    return total-getPayGross();
  }
  
  
  
  /**
   * The last stored payment unit id is compared with each newly resolved node, so only a real
   * change flags an update; paymentUnitNode holds the live reference.
   */
  long paymentUnitNodeID=0;
  ItemUnitNode paymentUnitNode;
  
  public long getPaymentUnitNodeID()
  {
    if(paymentUnitNode==null) return 0;
    else return paymentUnitNode.id;
  }

  /**
   * A local premium type is paid by the owner's first payment unit for the type's group, and any
   * other type by the root unit. Without a type, the payment unit is cleared.
   */
  public void updatePaymentUnitNode()
  {
    if(premiumType!=null)
    {
      boolean iLocal=premiumType.isLocal;
      int iGroup=premiumType.iGroup;
      
      if(iLocal) 
        updatePaymentUnitNode(owner.getFirstPaymentItemUnitNode(iGroup));       
      else
         updatePaymentUnitNode(owner.getRootItemUnitNode());
    }
    else
      updatePaymentUnitNode(null);       
  }
  
  /**
   * A null node resets the stored id to 0 without flagging an update, and getPaymentUnitNodeID
   * then returns 0.
   */
  public void updatePaymentUnitNode(ItemUnitNode unitNode)
  {
    paymentUnitNode=unitNode;
    if(paymentUnitNode!=null) {
      if(paymentUnitNodeID!=unitNode.id)
      {
        paymentUnitNodeID=unitNode.id;
        needsDbUpdate=true;
      }
    } else paymentUnitNodeID=0;
  }


  /**
   * The placeholders match the setter indices in dbUpdate: nine values, then DataID as the tenth.
   */
  static String sqlUpdate=
    "UPDATE "+SessionAllocation.tablenameItemnodePremium+
    " SET FEE=?,RATE=?,TOTAL=?,TOTALCC=?,TOTALLC=?,AMOUNTLC=?,AMOUNTCC=?, SORTORDER=?, PAYMENTUNIT=?"+
    " WHERE DataID=?";


  public void dbUpdate() throws Exception
  {
    Vector<ItemUnitNodePremium> premiumsToUpdate=new Vector<ItemUnitNodePremium>();
    premiumsToUpdate.add(this);
    dbUpdate(premiumsToUpdate,sa.getConnection());
  }
  /**
   * An empty vector returns before anything is prepared. Each premium is executed separately on
   * the shared statement. An exception stops the loop, so later premiums stay flagged, and the
   * statement is closed in finally.
   */
  public static void dbUpdate(Vector<ItemUnitNodePremium> premiumsToUpdate, Connection conn) throws Exception
  {
    if(premiumsToUpdate.isEmpty()) return;

    PreparedStatement ps=null;
    try
    {
      ps=conn.prepareStatement(sqlUpdate);
      for(int i=0;i<premiumsToUpdate.size();i++)
      {
        ItemUnitNodePremium p=premiumsToUpdate.get(i);
        // Each money value goes through fixDouble, so NaN and infinite results are stored as 0.
        ps.setDouble(1,fixDouble(p.feePercent));
        ps.setDouble(2,fixDouble(p.rate));
        ps.setDouble(3,fixDouble(p.total));
        ps.setDouble(4,fixDouble(p.totalCC));
        ps.setDouble(5,fixDouble(p.totalLC));
        ps.setDouble(6,fixDouble(p.amountLC));
        ps.setDouble(7,fixDouble(p.amountCC));
        ps.setInt(8,p.sortOrder);
        ps.setLong(9,p.getPaymentUnitNodeID());

        ps.setLong(10,p.id);
        ps.execute();
        ps.clearParameters();
        p.needsDbUpdate=false;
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
   * Revision is fixed to 1 and both timestamps to NOW(), leaving 20 placeholders that dbInsert
   * binds in column order.
   */
  static String sqlInsert=
    "INSERT "+SessionAllocation.tablenameItemnodePremium+" ("+
    " Revision,CreatedAt,ModifiedAt,CreatedBy,ModifiedBy,Resume,"+
    " YEAR,TYPE,RATE,FEE,CURRENCY,AMOUNT,EXTRA,TOTAL,TOTALCC,TOTALLC,"+
    " ALLOCATIONUNIT,PAYMENTUNIT,StatusID,DataID,AMOUNTLC,AMOUNTCC,SORTORDER"+
    ") VALUES ( 1,NOW(),NOW(),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

  
  public void dbInsert() throws Exception
  {
    Vector<ItemUnitNodePremium> premiumsToInsert=new Vector<ItemUnitNodePremium>();
    premiumsToInsert.add(this);
    dbInsert(premiumsToInsert,sa,sa.getConnection());
  }

  
  /**
   * Ids are MAX(DataID) + 1 + index: with a current maximum of 57, the batch gets 58, 59 and so
   * on. Each id is written back to its premium before its row runs. Each owner id must be present
   * in sa.root.subunitLookup to build the Resume text.
   */
  public static void dbInsert(Vector<ItemUnitNodePremium> premiumsToInsert,SessionAllocation sa, Connection conn) throws Exception
  {
    if(premiumsToInsert.isEmpty()) return;
    PreparedStatement ps=null;
    try
    {
      long idCounter=DbConnection.dLookupInt("MAX(DataID)", SessionAllocation.tablenameItemnodePremium,"",conn);
      ps=conn.prepareStatement(sqlInsert);
      for(int i=0;i<premiumsToInsert.size();i++)
      {
        ItemUnitNodePremium p=premiumsToInsert.get(i);
        p.id=idCounter+1+i;  
        String unitName=sa.root.subunitLookup.get(p.owner.id).name;
        String premName=p.getPremiumTypeName();
        // The account system user is recorded as both creator and modifier.
        ps.setDouble(1,  Policy.accountSystemUserID);
        ps.setDouble(2,  Policy.accountSystemUserID);
        // Resume is the unit name, a space, then the premium type name, which is empty when no
        // type is set.
        ps.setString(3,  unitName+ " "+premName);
        ps.setDouble(4,  p.year);
        ps.setString(5,  ""+p.getPremiumTypeID());
        ps.setDouble(6,  p.rate);
        ps.setDouble(7,  fixDouble(p.feePercent));
        ps.setString(8, p.currency);
        ps.setDouble(9, fixDouble(p.amount));
        ps.setDouble(10, fixDouble(p.extra));
        ps.setDouble(11, fixDouble(p.total));
        ps.setDouble(12, fixDouble(p.totalCC));
        ps.setDouble(13, fixDouble(p.totalLC));
        
        
        ps.setLong(14, p.owner.id);
        ps.setLong(15, p.getPaymentUnitNodeID());
        // StatusID is written as 0.
        ps.setLong(16, 0L);        
        ps.setLong(17, p.id);
        ps.setDouble(18, fixDouble(p.amountLC));
        ps.setDouble(19, fixDouble(p.amountCC));
        ps.setInt(20, p.sortOrder);
        ps.execute();
        ps.clearParameters();
        p.needsDbUpdate=false;
      }}catch (Exception e){throw e;}
      finally{DbClose.close(ps);}
  }


  
}
