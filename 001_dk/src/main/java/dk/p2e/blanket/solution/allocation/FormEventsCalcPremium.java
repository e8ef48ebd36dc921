/*
 * Handles form events for allocation-unit premium items. Before a save, it computes the premium
 * total and converts amount and total into the unit's local currency and the company's base
 * currency, using that year's values from the company currency table. Before rendering, it shows
 * the previous-year EXTRA, AMOUNT, RATE and FEE of the row this one was copied from as help text.
 */
package dk.p2e.blanket.solution.allocation;

import dk.p2e.blanket.codeunit.CodeunitFormevents;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.ResultSet;

public class FormEventsCalcPremium extends CodeunitFormevents {

  /**
   * Any error in updateSums is printed and swallowed, so the save goes ahead with the converted
   * fields left as they were.
   */
  @Override
  public void beforeUpdateItem() throws Exception {
    try {
      updateSums();
    } catch (Exception e) {
      e.printStackTrace();
    }
      
  }


  
  @Override
  public void beforeRenderItem() throws Exception {
    // This finds the source row through this item's COPYID. If there is no such row, rs.next() is
    // false and no help text is set.
    String sql = 
        "SELECT EXTRA,AMOUNT,RATE,FEE FROM " + SessionAllocation.tablenameItemnodePremium + " WHERE DataID = " +
        "(SELECT COPYID FROM " + SessionAllocation.tablenameItemnodePremium + " WHERE DataID="+c.DataID+")";

    int AllocationUnitID= Parser.getInteger(
          fields.getElementByFieldName("ALLOCATIONUNIT").getFieldValue()); 
    
    // y is the unit's year minus one, the year the shown values come from; a 2013 unit shows
    // "2012: ...".
    int y = DbConnection.dLookupInt("YEAR", SessionAllocation.tablenameItemnode, "DataID="+ AllocationUnitID, c.getConnection()) - 1;
    ResultSet rs = null;
    try{
      rs = c.getConnection().createStatement().executeQuery(sql);
      if (rs.next()){
          fields.getElementByFieldName("EXTRA").setHelpText(getHelp(y,rs.getString("EXTRA")));
          fields.getElementByFieldName("AMOUNT").setHelpText(getHelp(y,rs.getString("AMOUNT")));
          fields.getElementByFieldName("RATE").setHelpText(getHelp(y,rs.getString("RATE")));
          fields.getElementByFieldName("FEE").setHelpText(getHelp(y,rs.getString("FEE")));
      }
    } catch (Exception e){
      e.printStackTrace();
    } finally {
      DbClose.close(rs);
    }
  }  
  
  private String getHelp(int year, String value) {
    // "5000.000000" becomes "<p>2012: 5000</p>". A null value throws, and beforeRenderItem's catch
    // prints it.
    return "<p>" + year + ": " + value.replace(".000000","") + "</p>";
  }


  /**
   * It reads the premium's currency, the unit's local currency and company, the company's base
   * currency, and the unit's year.
   */
  private void updateSums() {
    String currFrom = fields.getElementByFieldName("CURRENCY").getFieldValue();

    int AllocationUnitID= Parser.getInteger(
        fields.getElementByFieldName("ALLOCATIONUNIT").getFieldValue()); 
    
    //local currency
    String lcCurr = DbConnection.dLookup("CURRENCY", SessionAllocation.tablenameItemnode, 
                                     "DataID="+AllocationUnitID, c.getConnection());
    
    int OrganisationID = 
        DbConnection.dLookupInt("COMPANY", SessionAllocation.tablenameItemnode, 
                                "DataID="+AllocationUnitID, c.getConnection());

    //core or comparison currency
    String ccCurr = DbConnection.dLookup("CURRENCYBASE", SessionAllocation.tablenameOrganisation, 
                                        "DataID="+OrganisationID, c.getConnection());
    
    //get year
    int year = DbConnection.dLookupInt("YEAR", SessionAllocation.tablenameItemnode, "DataID="+AllocationUnitID, c.getConnection());

    
    double exRateLC = getExchangeRate(OrganisationID, year, currFrom, lcCurr);
    double exRateCC = getExchangeRate(OrganisationID, year, currFrom, ccCurr);
    
    double amount = Parser.getDouble(fields.getElementByFieldName("AMOUNT").getFieldValue());
    double rate = Parser.getDouble(fields.getElementByFieldName("RATE").getFieldValue());
    double fees = Parser.getDouble(fields.getElementByFieldName("FEE").getFieldValue());
    double extra = Parser.getDouble(fields.getElementByFieldName("EXTRA").getFieldValue());
    
    // Rate is per mille of amount, extra is added, then fee is a percentage. For rate 2, amount
    // 1,000,000, extra 100 and fee 10: (2000+100)*1.1 = 2310.
    double totals = ((rate/1000)*amount + extra) * (1+(fees/100));
    
    // If a rate lookup yields 0, the converted values are 0 too.
    double amountcc = amount * exRateCC;
    double totalscc = totals * exRateCC;
    
    double amountlc = amount * exRateLC;
    double totalslc = totals * exRateLC;
    
    // The values are written in Double's string form, e.g. "2310.0".
    fields.getElementByFieldName("AMOUNTCC").updateValue("" + amountcc);
    fields.getElementByFieldName("TOTALCC").updateValue("" + totalscc);
    
    fields.getElementByFieldName("AMOUNTLC").updateValue("" + amountlc);
    fields.getElementByFieldName("TOTALLC").updateValue("" + totalslc);
    
  }
  
  
  /**
   * Both values are rates of the company's currency table for the year; their ratio converts from
   * the "from" currency into the "to" currency.
   */
  private double getExchangeRate(int OrganisationID, int year, String from, String to){
    // Example: a from-currency VALUE of 7.45 and a to-currency VALUE of 1 give a rate of 7.45, so
    // an amount of 100 converts to 745.
    String where = 
    "COMPANY="+OrganisationID + " AND YEAR = " + year;
    //currency codes are escaped before being quoted into the lookup
    String fromSafe = from == null ? null : DbConnection.escapeSQL(from);
    String toSafe = to == null ? null : DbConnection.escapeSQL(to);
    String fs = DbConnection.dLookup("VALUE", SessionAllocation.tablenameOrganisationCurrency, 
                                         where + " AND CURRENCY='" + fromSafe +"'", c.getConnection());
    String ts = DbConnection.dLookup("VALUE", SessionAllocation.tablenameOrganisationCurrency, 
                                          where + " AND CURRENCY='" + toSafe +"'", c.getConnection());
    
    double f = Parser.getDouble(fs);
    double t = Parser.getDouble(ts);
    
    // If the target currency has no value, t parses to zero; the rate is then 0, as the calculation
    // writes it (ItemUnitNodePremium.fixDouble), instead of Infinity or NaN.
    return t == 0 ? 0 : f / t;
  }
  
  
}
