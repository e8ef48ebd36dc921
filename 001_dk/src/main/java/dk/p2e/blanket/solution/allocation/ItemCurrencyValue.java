/*
 * Holds one year's exchange rate for a currency and inserts it as a row in the organisation
 * currency table. createMissingExchangeRate takes the next DataID as one above the table's current
 * maximum, writes the row with the session root's ID as company and its name in Resume, and
 * reports the outcome through the SessionAllocation's text or error messages.
 */
package dk.p2e.blanket.solution.allocation;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;

public class ItemCurrencyValue { 
  int    year;
  String currency;
  /**
   * Defaults to 1, so a row written without setting a rate stores 1.
   */
  double exchangeRate=1;


  //Creates a missing exchange rate record for currency-year mismatches
  public void createMissingExchangeRate(SessionAllocation sa) {
    try {
      
      // Example: a current maximum DataID of 57 makes the new row 58.
      int id =1+ DbConnection.dLookupInt("Max(DataID)",SessionAllocation.tablenameOrganisationCurrency,"",sa.getConnection());
      String sql="INSERT INTO "+SessionAllocation.tablenameOrganisationCurrency+"(" +
          " Revision,CreatedAt,ModifiedAt,CreatedBy,ModifiedBy" +
          ",COMPANY,YEAR,CURRENCY,VALUE"+
          ",Resume"+
          ",DataID"  +
          ",StatusID"+
    ") VALUES (" +
    "1,NOW(),NOW(),"+
    Policy.accountSystemUserID+"," +
    Policy.accountSystemUserID+"," +
    sa.root.id+"," + 
    year+"," +  
    "'"+DbConnection.escapeSQL(currency)+"',"+
    exchangeRate+"," +
    "'"+DbConnection.escapeSQL(sa.root.name)+" "+year+" "+exchangeRate+"',"+
    id+","+
    "(SELECT InitialStatusID FROM form WHERE SagSystemNavn='companycurrency')" + 
    ")"; 
      
      sa.getConnection().createStatement().executeUpdate(sql);
      
      

      sa.addText("Added currency "+currency+" for year "+year);
    } catch (Exception e) {
      sa.addError("Error creating currency "+currency+" for year "+year);
      e.printStackTrace();
    } 
    
  }//end method 
}//end class
