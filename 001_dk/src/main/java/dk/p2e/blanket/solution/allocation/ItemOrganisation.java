/*
 * Loads one organisation's allocation model for the session's year and then recalculates and
 * writes back its totals. load() must run first: it reads the organisation's base currency,
 * exchange rates, premium types, default premiums, minimums, unit nodes, their setups and their
 * premiums, building a unit tree through parent ids. Several load steps also write to the database
 * as they go: they fill in missing currencies, delete some premium types, update refreshed
 * premiums and insert missing setups. fixMissingDefaultPremiums and updateSumLines then work on
 * the loaded tree. Inserts and updates are queued in vectors and written in batches by the
 * matching Persist methods, which empty each queue afterwards.
 */
package dk.p2e.blanket.solution.allocation;

import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class ItemOrganisation
{
  long id;
  String name;
  String baseCurrency;
  SessionAllocation session = null;
  /**
   * Exchange rates for the session year, keyed by currency code; getExchangeRate adds any currency
   * it has not seen, so this map grows during calculation.
   */
  Hashtable<String, ItemCurrencyValue> currencyValueList = new Hashtable<>();
  Vector<ItemDefaultPremium> defaultPremiumList = new Vector<>();
  /**
   * Keyed by the TYPE value; if two default premiums share a TYPE, the later row replaces the
   * earlier one here, while defaultPremiumList keeps both.
   */
  Hashtable<String, ItemDefaultPremium> defaultPremiumLookup = new Hashtable<>();
  /**
   * Every loaded unit node keyed by DataID; Hashtable enumeration order is unspecified, so code
   * needing the SQL order uses sortedUnitNodes instead.
   */
  Hashtable<Long, ItemUnitNode> subunitLookup = new Hashtable<>();
  /**
   * Minimum premium per IGROUP, already converted into the base currency by
   * load5OrganisationMinimum.
   */
  Hashtable<Integer, Double> premiumTypeMinimum = new Hashtable<>();
  /**
   * FEE value per IGROUP, stored as read with no currency conversion.
   */
  Hashtable<Integer, Double> comissionTypeMinimum = new Hashtable<>();
  
  /**
   * Keyed by the type's DataID as a String, because load10UnitNodesPremium looks types up with the
   * premium row's TYPE column read as a string.
   */
  Hashtable<String, PremiumType> premiumTypeList = new Hashtable<>();

  /**
   * Converts an amount into the base currency; for example 100 in a currency with rate 7.5 becomes
   * 750 when the base rate is 1. fromCurrency must not be null, because equals is called on it.
   */
  public double getExchangeToCC(double d, String fromCurrency) {
    if (fromCurrency.equals(baseCurrency))
      return (d);
    else
      return getExchangeRate(fromCurrency, baseCurrency) * d;
  }

  public double getExchangeRateValue(double d, String fromCurrency, String toCurrency) {
     if (fromCurrency.equals(toCurrency))
       return (d);
     else
       return getExchangeRate(fromCurrency, toCurrency) * d;
  }

  /**
   * Each rate expresses one unit of a currency in a common measure, so the cross rate is the
   * ratio: from 2.0 to 4.0 gives 0.5.
   */
  private double getExchangeRate(String fromCurrency, String toCurrency) {
    // Hashtable rejects null keys, so a null currency code throws NullPointerException here.
    ItemCurrencyValue c = currencyValueList.get(fromCurrency);
    if (c == null) {
      c = new ItemCurrencyValue();
      c.year = session.yearContext;
      c.currency = fromCurrency;
      c.exchangeRate = 1;
      currencyValueList.put(fromCurrency, c);
      // The new entry is stored in the map before createMissingExchangeRate runs, so a later call
      // for the same currency reuses it instead of creating another.
      c.createMissingExchangeRate(session);
    }
    ItemCurrencyValue cFrom = c;

    c = currencyValueList.get(toCurrency);
    if (c == null) {
      c = new ItemCurrencyValue();
      c.year = session.yearContext;
      c.currency = toCurrency;
      c.exchangeRate = 1;
      currencyValueList.put(toCurrency, c);
      c.createMissingExchangeRate(session);
    }
    ItemCurrencyValue cTo = c;

    return cFrom.exchangeRate / cTo.exchangeRate;
  }

  /**
   * Only units flagged AUTOCREATE receive default premiums; everything queued for insertion is
   * flushed once at the end rather than per unit.
   */
  public void fixMissingDefaultPremiums() throws Exception {
    Enumeration<ItemUnitNode> enumUnit = subunitLookup.elements();
    while (enumUnit.hasMoreElements()) {
    	// Skip units that are not marked for autocreate
      ItemUnitNode u = enumUnit.nextElement();
      if (!u.isAutocreate)
    	  continue;
      // Add premiums
      u.addMissingPremiums(defaultPremiumList);
    }
    newPremiumPersist();
  }
  
  /**
   * The order matters: recursiveUnitSumUpdate sets rootItemUnit, which
   * buildNonLocalPremiumsAndPayments needs. Unit nodes and new premiums are written before the
   * grouped SELECT reads the premium table.
   */
  public void updateSumLines() throws Exception {
    // First sum all premiums into sum lines
    recursiveUnitSumUpdate();
    
    // Update the sum lines of every unit
    Enumeration<ItemUnitNode> enumUnit = subunitLookup.elements();
    while (enumUnit.hasMoreElements()) {
      ItemUnitNode u = enumUnit.nextElement();
      u.updateSumLines();
    }
    // Stored sum lines are removed here and again below, so nothing written between the two calls
    // survives into the final set.
    oldSumlineRemove();

    // Persist the updated unit nodes
    unitnodeUpdatePersist();
    
    // Persist new premiums, and build the non-local sum lines
    newPremiumPersist();
    // Queues the root's non-local sum lines that newSumlinePersist writes below; if no root exists
    // it only logs an error and queues nothing.
    buildNonLocalPremiumsAndPayments();
    
    // Persist the new sum lines
    oldSumlineRemove();
    newSumlinePersist();
    
  }

  /**
   * Only stores the id and session; all maps stay empty until load() is called.
   */
  public ItemOrganisation(long id, SessionAllocation session) throws Exception
  {
    this.id = id;
    this.session = session;
  }

  public void load() throws Exception
  {
    Connection conn = session.getConnection();
    // id is a long, so concatenating it into the SQL yields only a number.
    String sql = "SELECT * FROM " + SessionAllocation.tablenameOrganisation + " WHERE DataID=" + id;

    ResultSet rs = conn.createStatement().executeQuery(sql);
    // If no organisation row matches, name and baseCurrency stay null and the later steps run with
    // a null base currency.
    if (rs.next()) 
    {
      this.name = rs.getString("NAME");
      this.baseCurrency = rs.getString("CURRENCYBASE");
    }
    DbClose.close(rs);

    // The steps depend on each other. Currencies need baseCurrency. Minimums use getExchangeRate.
    // Null currencies are filled before unit nodes read CURRENCY. Linking and setup need the
    // loaded nodes, and premiums need premiumTypeList and subunitLookup.
    load2PremiumTypeGroup();
    load3Currency();
    load4DPremiumType();
    load5OrganisationMinimum();
    fixMissingCurrencies();
    load7UnitNodes();
    load8LinkUp();
    load9UnitNodesSetup();
    load10UnitNodesPremium();
  }

  private void fixMissingCurrencies() throws Exception {
	  // The UPDATE has no COMPANY or YEAR condition, so it sets the base currency on every row
	  // whose CURRENCY is null.
	  String sql = "UPDATE " + SessionAllocation.tablenameItemnode + " SET CURRENCY=?" + " WHERE CURRENCY IS NULL" ; 
	  try (PreparedStatement ps = session.getConnection().prepareStatement(sql)) {
		  ps.setString(1, baseCurrency);
		  ps.executeUpdate();
	  }

	  sql = "UPDATE " + SessionAllocation.tablenameItemnodePremium + " SET CURRENCY=?" + " WHERE CURRENCY IS NULL" ; 
	  try (PreparedStatement ps = session.getConnection().prepareStatement(sql)) {
		  ps.setString(1, baseCurrency);
		  ps.executeUpdate();
	  }
  }
  
  /**
   * Returns an inner JOIN that drops rows whose status is hidden, or an empty string when the
   * session disables filtering. The leading space lets it be pasted directly after a table name.
   */
  private String getExcludeStatusHidden(String alias) {
    return session.disableFilter ? "" : " JOIN formstatus ON " + alias + ".StatusID = formstatus.StatusID AND formstatus.IsHidden=0";
  }

  /**
   * Reads every premium type, with no company or year filter.
   */
  private void load2PremiumTypeGroup() throws Exception {
    String sql = "SELECT * FROM " + SessionAllocation.tablenameMetaPremium + "";

    Statement statement = session.getConnection().createStatement();
    ResultSet rs = statement.executeQuery(sql);
    while(rs.next()) 
    {
    	long id = rs.getLong("DataID");
    	int group = rs.getInt("IGROUP");
    	String name = rs.getString("NAME");
    	boolean local = rs.getBoolean("LOCAL");
    	
    	PremiumType pt = new PremiumType(id, name, group, local);
    	premiumTypeList.put(id + "", pt);
    }
    DbClose.close(rs);
  }

  /**
   * Reads the exchange rates for this company and year, skipping hidden rows.
   */
  private void load3Currency() throws Exception {
    String sql = "SELECT * FROM " + SessionAllocation.tablenameOrganisationCurrency + 
    		getExcludeStatusHidden(SessionAllocation.tablenameOrganisationCurrency) +
    		" WHERE COMPANY = " + this.id  + " AND YEAR = " + session.yearContext;
    
    Statement statement = session.getConnection().createStatement();
    ResultSet rs = statement.executeQuery(sql);
    while(rs.next()) 
    {
      ItemCurrencyValue c = new ItemCurrencyValue();
      c.year = rs.getInt("YEAR");
      c.currency = rs.getString("CURRENCY");
      c.exchangeRate = rs.getDouble("VALUE");
      currencyValueList.put(c.currency, c);
    }
    DbClose.close(rs);
    // base currency always has rate 1
    ItemCurrencyValue c = new ItemCurrencyValue();
    c.currency = this.baseCurrency;
    c.exchangeRate = 1;
    // This put replaces any row loaded for the base currency, so getExchangeRate to or from the
    // base currency always uses rate 1.
    currencyValueList.put(c.currency, c);
  }

  /**
   * Joins each default premium to its meta type to pick up IGROUP, so a default whose TYPE has no
   * meta row is not loaded.
   */
  private void load4DPremiumType() throws Exception {
    String sql = "SELECT * FROM " + SessionAllocation.tablenameOrganisationDPremium +
    		getExcludeStatusHidden(SessionAllocation.tablenameOrganisationDPremium) +
    		" JOIN " + SessionAllocation.tablenameMetaPremium + " ON " +  
    		SessionAllocation.tablenameOrganisationDPremium + ".TYPE" + " = " + SessionAllocation.tablenameMetaPremium + ".DataID" +    		
    		" WHERE COMPANY = " + this.id  + " AND YEAR = " + session.yearContext;
    Statement statement = session.getConnection().createStatement();
    ResultSet rs = statement.executeQuery(sql);
    while(rs.next()) 
    {
      ItemDefaultPremium c = new ItemDefaultPremium();
      
      c.group = rs.getInt(SessionAllocation.tablenameMetaPremium + ".IGROUP");
      c.name = rs.getString(SessionAllocation.tablenameOrganisationDPremium + ".TYPE"); 
      c.rate = rs.getDouble(SessionAllocation.tablenameOrganisationDPremium + ".RATE");
      c.unitType = rs.getInt(SessionAllocation.tablenameOrganisationDPremium + ".POLICYIS");
      c.sortOrder = rs.getInt(SessionAllocation.tablenameOrganisationDPremium + ".SORTORDER");
      c.feePercentage = rs.getDouble(SessionAllocation.tablenameOrganisationDPremium + ".FEE");
      
      defaultPremiumList.add(c);
      defaultPremiumLookup.put(c.name, c);
      // Records each distinct premium group that has at least one default premium.
      if (!defaultIGroupList.contains(c.group))
    	  defaultIGroupList.add(c.group);
    }
    DbClose.close(rs);
  }

  HashSet<Integer> defaultIGroupList = new HashSet<Integer>();
  /**
   * Loads per-group minimums; a later row with the same IGROUP overwrites an earlier one.
   */
  private void load5OrganisationMinimum() throws Exception {
    String sql = "SELECT * FROM " + SessionAllocation.tablenamePremiumTypeMinimum + 
    		getExcludeStatusHidden(SessionAllocation.tablenamePremiumTypeMinimum) +
    		" WHERE COMPANY = " + this.id  + " AND YEAR = " + session.yearContext;
    Statement statement = session.getConnection().createStatement();
    ResultSet rs = statement.executeQuery(sql);
    while(rs.next()) 
    {
      double min = rs.getDouble("MINIMUM");
      String cur = rs.getString("CURRENCY");
      // Converts into the base currency: a minimum of 1000 in a currency rated 7.5, with base rate
      // 1, is stored as 7500.
      min = min * getExchangeRate(cur, baseCurrency);

      premiumTypeMinimum.put(rs.getInt("IGROUP"), min);
      comissionTypeMinimum.put(rs.getInt("IGROUP"), rs.getDouble("FEE"));
    }
    DbClose.close(rs);
  }

  /**
   * Unit nodes in the query's order (SORTORDER, COUNTRY, DataID); used wherever a stable
   * processing order is wanted.
   */
  Vector sortedUnitNodes = new Vector();

  private void load7UnitNodes() throws Exception
  {
    String sql = "SELECT * FROM " + SessionAllocation.tablenameItemnode + 
    		getExcludeStatusHidden(SessionAllocation.tablenameItemnode) + 
    		" WHERE COMPANY = " + this.id  + " AND " + 
    		SessionAllocation.tablenameItemnode + ".YEAR = " + session.yearContext + " ORDER BY SORTORDER ASC, COUNTRY, DataID ASC";
    
    Statement statement = session.getConnection().createStatement();
    ResultSet rs = statement.executeQuery(sql); 
    while(rs.next()) 
    {
      ItemUnitNode u = new ItemUnitNode(session);
      u.id = rs.getLong("DataID");
      u.path = rs.getString("PATH");
      u.name = rs.getString("NAME");
      u.unitType = rs.getInt("POLICYIS");
      u.parentUnitNodeID = rs.getLong("PARENTUNIT");
      // CURRENCY is never null here for rows that existed when fixMissingCurrencies ran.
      u.baseCurrency = rs.getString("CURRENCY");
      u.isPayment = false;
      u.isAutocreate = rs.getBoolean("AUTOCREATE");
      u.OVERRIDERATE = rs.getDouble("OVERRIDERATE");
      subunitLookup.put(u.id, u);
      sortedUnitNodes.add(u);
    }
    DbClose.close(rs);
  }
  
  /**
   * Builds a condition that keeps rows whose ALLOCATIONUNIT belongs to any unit node of the
   * company and year. The subquery applies no hidden-status filter.
   */
  public static String getWhereRelatedRecords(String tableName, long CompanyID, int year) {
	    String sql =  tableName + ".ALLOCATIONUNIT IN " +
    		"(SELECT DataID FROM " + SessionAllocation.tablenameItemnode + 
    		" WHERE " + SessionAllocation.tablenameItemnode + ".COMPANY = " + CompanyID + " AND " + 
    		SessionAllocation.tablenameItemnode + ".YEAR = " + year + ")";	  
	  return (sql);
  }
  Vector<ItemUnitNodePremium> allPremiums = new Vector<ItemUnitNodePremium>();

  ItemUnitNode rootItemUnit;
  private void load10UnitNodesPremium() throws Exception
  {
	// A fresh vector, so calling this again does not keep premiums from an earlier load.
	allPremiums = new Vector<ItemUnitNodePremium>();
	String filter = getWhereRelatedRecords(SessionAllocation.tablenameItemnodePremium, id, session.yearContext);
	
	// Premiums whose TYPE is in the id list from session.minLookup are deleted before the SELECT,
	// so they are never loaded into the model.
	String clearPremiums = session.minLookup.getPremiumSqlListOfId(session.getConnection());
    String sql = "DELETE FROM " + SessionAllocation.tablenameItemnodePremium + 
			" WHERE TYPE IN " + clearPremiums + 
			" AND " 
			+ filter;
    session.getConnection().createStatement().executeUpdate(sql);

	// Hidden premiums are kept when either disableFilterPremium is set or getExcludeStatusHidden
	// returns an empty join.
	String includeHidden = session.disableFilterPremium ? "" : getExcludeStatusHidden(SessionAllocation.tablenameItemnodePremium);  
	
	sql = "SELECT * FROM " + SessionAllocation.tablenameItemnodePremium + includeHidden + " WHERE " 
			+ filter;
    
    Vector<ItemUnitNodePremium> premiumsToUpdate = new Vector<>();
    int counter = 0;
    ResultSet rs = null;
    try
    {
      rs = session.getConnection().createStatement().executeQuery(sql);
      while(rs.next()) 
      {
    	long UnitNodeID = rs.getLong("ALLOCATIONUNIT");
        ItemUnitNode u = subunitLookup.get(UnitNodeID);
        
        String pType = rs.getString("TYPE");
        PremiumType t = premiumTypeList.get(pType);
        
    	// Skips premiums whose unit was not loaded (for example, filtered out as hidden) or whose
    	// TYPE has no premium type.
    	if (u == null || t == null) {
    		continue;
    	}
        
        ItemUnitNodePremium i = new ItemUnitNodePremium(u, session);
        
        i.id = rs.getLong("DataID");
        i.year = rs.getInt("YEAR");
        i.name = rs.getString("TYPE");

        i.setPremiumType(t);
        
        i.paymentUnitNodeID = rs.getLong("PAYMENTUNIT");
        i.extra = rs.getDouble("EXTRA");
        i.amount = rs.getDouble("AMOUNT");
        i.amountCC = rs.getDouble("AMOUNTCC");
        i.total = rs.getDouble("TOTAL");
        i.totalLC = rs.getDouble("TOTALLC");
        i.totalCC = rs.getDouble("TOTALCC");
        
        i.currency = rs.getString("CURRENCY");
        i.feePercent = rs.getDouble("FEE");
        i.feeLocked = rs.getBoolean("FEELOCKED");
        i.rate = rs.getDouble("RATE");
        i.rateLocked = rs.getBoolean("RATELOCKED");
        
        i.sortOrder = rs.getInt("SORTORDER");
        
        u.addPremium(i);
        allPremiums.add(i);
        
        // refresh runs after the premium is attached to its unit; any premium it flags with
        // needsDbUpdate is written in a single batch after the loop.
        i.refresh();
        
        if (i.needsDbUpdate) {
        	premiumsToUpdate.add(i);
        }

        counter++;
      }
    } catch (Exception ex) {
    	throw ex;
    } finally {
    	DbClose.close(rs);
    }
    // counter counts only premiums attached to a unit, so skipped rows are not included in the
    // logged total.
    ItemUnitNodePremium.dbUpdate(premiumsToUpdate, session.getConnection());
    session.addText("Premiums calculated: " + counter);
    session.addText("Premiums changed: " + premiumsToUpdate.size());
  }
  
  /**
   * Setup rows are keyed by IGROUP per unit, so a duplicate group replaces the earlier one. Units
   * then fill in missing setups in SQL order, and the queued setups are inserted.
   */
  private void load9UnitNodesSetup() throws Exception
  {
	String sql = "SELECT * FROM " + SessionAllocation.tablenameItemnodeSetup + " WHERE "
			+ getWhereRelatedRecords(SessionAllocation.tablenameItemnodeSetup, id, session.yearContext);
	
    ResultSet rs = null;
    ItemUnitNodeSetup i = null;
    try
    {
      rs = session.getConnection().createStatement().executeQuery(sql);
      while(rs.next()) 
      {
    	long UnitNodeID = rs.getLong("ALLOCATIONUNIT");
        ItemUnitNode u = subunitLookup.get(UnitNodeID);
        
    	if (u == null)
    		continue;
        
        i = new ItemUnitNodeSetup();
        
        i.owner = u;
        // The session year is used instead of a value from the row.
        i.year = session.yearContext;
        i.igroup = rs.getInt("IGROUP");
        i.doPremium = rs.getBoolean("DOPREMIUM");
        i.doPayment = rs.getBoolean("DOPAYMENT");
        i.doMinimum = rs.getBoolean("DOMINIMUM");
        i.doMinimumOverride = rs.getBoolean("DOMINIMUMOVERRIDE");
        i.minimumOveride = rs.getDouble("MINIMUMOVERRIDE");
        // The override amount is recorded on the unit only when its flag is set.
        if (i.doMinimumOverride) {
        	u.premiumTypeMinimumOverride.put(i.igroup, i.minimumOveride);
        }
        i.doMinimumFeeOverride = rs.getBoolean("DOMINIMUMFEEOVERRIDE");
        i.minimumFeeOveride = rs.getDouble("MINIMUMFEEOVERRIDE");
        
        u.setup.put(i.igroup, i);
      }
    } catch (Exception ex) {
    	throw ex;
    } finally {
    	DbClose.close(rs);
    }
    Enumeration<ItemUnitNode> enumUnit = sortedUnitNodes.elements();
    while (enumUnit.hasMoreElements()) {
      ItemUnitNode u = enumUnit.nextElement();
      u.createMissingSetup();
    }
    unitnodeSetupInsertPersist();      
  }
  
  /**
   * getLong returns 0 for a NULL PARENTUNIT. A parent id with no loaded node leaves parentUnitNode
   * null, so that unit becomes a top-level unit later. Children are added in sorted order.
   */
  private void load8LinkUp()
  {
    Enumeration<ItemUnitNode> enumUnit = sortedUnitNodes.elements();
    while (enumUnit.hasMoreElements())
    {
      ItemUnitNode u = enumUnit.nextElement();
      u.parentUnitNode = subunitLookup.get(u.parentUnitNodeID);
      if (u.parentUnitNode != null)
        u.parentUnitNode.childUnitList.add(u);
    }
  }

  /**
   * Parentless units are found in Hashtable order, so the numbering and the choice of root do not
   * follow the SQL sort order.
   */
  private void recursiveUnitSumUpdate() throws Exception {
    // calculate each subtree starting from the units which have no parent unit
    Enumeration<ItemUnitNode> enumUnit = subunitLookup.elements();

    int nr = 0;
    while (enumUnit.hasMoreElements()) {
      ItemUnitNode u = enumUnit.nextElement();
      if (u.parentUnitNode == null)
      {
        nr++;
        // Each top-level tree starts at depth 0 with a 1-based label: "1", "2", and so on.
        u.calculateRecursively(0, "" + nr);
        // Because this only assigns when null, repeated calls keep the root chosen first.
        if (rootItemUnit == null) {
        	// the first unit without parent becomes the root
        	rootItemUnit = u;
        }
      }
    }
    session.addText("Number of units in model: " + this.subunitLookup.size());
  }

  /**
   * Creates one root sum line for each non-local premium group and adds the grand totals to the
   * root unit's stored sums.
   */
  private void buildNonLocalPremiumsAndPayments() throws Exception {
	  if (rootItemUnit == null) {
		  session.addError("Cannot calculate DIC/DIL - no root found");
		  return;
	  }
	  // FEE is treated as a percent of TOTAL: TOTAL 1000 with FEE 15 adds 150 to TOTALCCFEE.
	  String sqlSelect = "SELECT IGROUP, SUM(TOTALCC) as TOTALCC, SUM(TOTAL*FEE/100) as TOTALCCFEE FROM " + 
                          SessionAllocation.tablenameItemnodePremium +  
                          getExcludeStatusHidden(SessionAllocation.tablenameItemnodePremium) + 
                          " JOIN " + SessionAllocation.tablenameMetaPremium + " ON " + "TYPE" + " = " + 
                          SessionAllocation.tablenameMetaPremium + ".DataID" + " AND " + 
                          SessionAllocation.tablenameMetaPremium + ".LOCAL = 0" +
                          " WHERE " + getWhereRelatedRecords(SessionAllocation.tablenameItemnodePremium, id, session.yearContext) +  
                          " GROUP BY IGROUP" ;	  
	  ResultSet rs = null;
	  try
	  {
	     rs = session.conn.createStatement().executeQuery(sqlSelect);
	     double addToLocalSum = 0;
	     double addToLocalFee = 0;
	     while (rs.next()) {
	       int premiumGroup = rs.getInt("IGROUP");
	       // Groups up to NORMAL_PREMIUM_COUNT map to a fixed offset id; for example, group 3
	       // becomes 3 + MINIMUM_ADD_TO_ID. Higher groups are resolved through the session.
	       int group = premiumGroup <= MinimumHandler.NORMAL_PREMIUM_COUNT ? premiumGroup + MinimumHandler.MINIMUM_ADD_TO_ID : session.lookupMinimumPremiumId(premiumGroup);
	       double total = rs.getDouble("TOTALCC");
	       double fees = rs.getDouble("TOTALCCFEE");
	       // For example, TOTALCC 1000 with fees 150 gives net 850.
	       double net = total - fees;
	       PremiumTypeSumItem i = new PremiumTypeSumItem( rootItemUnit, group);
	       i.addValueCC(total, net);

	       newSumline(i);
	       addToLocalSum += total;
	       addToLocalFee += fees;
	     }
	     // The UPDATE adds to the existing column values instead of replacing them. With no result
	     // rows, both sums are 0 and the columns are unchanged.
	     String sqlUpdate = "UPDATE " + SessionAllocation.tablenameItemnode + " SET " + 
	      " RECENTSUM = RECENTSUM + " + addToLocalSum + "," +
	      " RECENTFEE = RECENTFEE + " + addToLocalFee + "," +
	      " MASTERSUM = MASTERSUM + " + addToLocalSum + "," +
	      " MASTERFEE = MASTERFEE + " + addToLocalFee + 
	      " WHERE DataID = " + rootItemUnit.id;
	     session.conn.createStatement().executeUpdate(sqlUpdate);
	  } catch (Exception ex) {
	  	throw ex;
	  } finally {
	  	DbClose.close(rs);
	  }
  }

  Vector<ItemUnitNodePremium> premiumsToInsert = new Vector<>();
  
  /**
   * Queues a premium for the next newPremiumPersist.
   */
  public void newPremium(ItemUnitNodePremium i) {
	  premiumsToInsert.add(i);
  }
  public void newPremiumPersist() throws Exception {
	ItemUnitNodePremium.dbInsert(premiumsToInsert, session, session.getConnection());    
	session.addText("Added premiums:" + premiumsToInsert.size());
	// The queue is replaced after the insert, so the same premiums are not inserted twice.
	premiumsToInsert = new  Vector<>();
  }

  Vector<PremiumTypeSumItem> sumlineToInsert = new Vector<>();
  
  /**
   * Queues a sum line for the next newSumlinePersist.
   */
  public void newSumline(PremiumTypeSumItem i) {
	  sumlineToInsert.add(i);
  }
  /**
   * Writes the queued sum lines in one batch, logs the count, then starts a new empty queue.
   */
  public void newSumlinePersist() throws Exception {
	PremiumTypeSumItem.dbInsert(sumlineToInsert, session, session.getConnection());    
	session.addText("Added payments:" + sumlineToInsert.size());
	sumlineToInsert = new  Vector<>();
  }
  /**
   * Deletion is left entirely to PremiumTypeSumItem.dbDelete with the session.
   */
  public void oldSumlineRemove() throws Exception {
	PremiumTypeSumItem.dbDelete(session, session.getConnection());    
  }
  
  Vector<ItemUnitNode> unitnodeToUpdate = new Vector<>();
  
  /**
   * Queues a unit node for the next unitnodeUpdatePersist.
   */
  public void unitnodeUpdate(ItemUnitNode i) {
	  unitnodeToUpdate.add(i);
  }
  /**
   * Writes the queued unit nodes and then starts a new empty queue.
   */
  public void unitnodeUpdatePersist() throws Exception {
	ItemUnitNode.dbUpdate(unitnodeToUpdate, session, session.getConnection());    
	unitnodeToUpdate = new  Vector<>();
  }
  
  Vector<ItemUnitNodeSetup> unitnodeSetupToInsert = new Vector<>();
  
  /**
   * Queues a setup for the next unitnodeSetupInsertPersist.
   */
  public void unitnodeSetupInsert(ItemUnitNodeSetup i) {
	  unitnodeSetupToInsert.add(i);
  }
  /**
   * Inserts the queued setups and then starts a new empty queue.
   */
  public void unitnodeSetupInsertPersist() throws Exception {
	ItemUnitNodeSetup.dbInsert(unitnodeSetupToInsert, session, session.getConnection());    
	unitnodeSetupToInsert = new  Vector<>();
  }

}
