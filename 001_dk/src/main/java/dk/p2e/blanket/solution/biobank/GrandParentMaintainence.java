/*
 * After any record update, copies grandparent keys down into cached columns of this table. Each
 * row's parent is found through keyParent, joined to two grandparent tables, and their DataIDs are
 * written into keyCachedGrandparent and keyCachedGrandparent2. getParameters must run first, so
 * the table name comes from the current form and the other names from configuration. Neither
 * UPDATE filters on the edited record, so every joinable row of the table is refreshed.
 */
package dk.p2e.blanket.solution.biobank;

import dk.p2e.blanket.codeunit.CodeunitFormevents;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.logging.EventHandler;

/**
 * Sikre at de cachede grandparent-felter på underskemaet altid er kopieret efter redigering.
 * Beregn aktuelt grandparent-felt på alle relevante records
 *
 */
public class GrandParentMaintainence extends CodeunitFormevents {
    
    /**
     * These defaults apply only where configuration gives no value. table is always replaced by
     * c.tablename.
     */
    String table = "data_bbhealtheducation";
    String tableParent = "data_bbforsgsperson";
    String tableGrandParent = "data_bbbiobankcohort";
    String tableGrandParent2 = "data_bbchohortgroup";
    String keyParent = "SUBJECTNO";
    
    String keyGrandparent = "COHORT";
    String keyGrandparent2 = "SUBGROUP";
    
    String keyCachedGrandparent = "COHORT";
    String keyCachedGrandparent2 = "COHORTGROUP";

    public GrandParentMaintainence() {
    }
    
    public void getParameters()  {
        this.table = c.tablename;
        this.tableParent = getConfigurationValue("tableParent", this.tableParent);
        this.tableGrandParent = getConfigurationValue("tableGrandParent", this.tableGrandParent);
        this.tableGrandParent2 = getConfigurationValue("tableGrandParent2", this.tableGrandParent2);
        this.keyParent = getConfigurationValue("keyParent", this.keyParent);
        this.keyGrandparent = getConfigurationValue("keyGrandparent", this.keyGrandparent);
        this.keyGrandparent2 = getConfigurationValue("keyGrandparent2", this.keyGrandparent2);
        this.keyCachedGrandparent = getConfigurationValue("keyCachedGrandparent", this.keyCachedGrandparent);
        this.keyCachedGrandparent2 = getConfigurationValue("keyCachedGrandparent2", this.keyCachedGrandparent2);
    }
    
    public void afterUpdateItem() {
        getParameters();
        
        String update1 = getUpdateGrandparentKeysSQL();
        // Each update has its own try, so a failure in the first is logged and the second still
        // runs.
        try {
            DbConnection.executeUpdate(update1, c.getConnection());
        } catch (Exception e) {
            EventHandler.addEventERROR(EventHandler.DOMAIN_CODEUNIT, "Failed: "+ update1 , this, e);
        }
        
        String update2 = getUpdateGrandparentKeysSQL2();
        try {
            DbConnection.executeUpdate(update2, c.getConnection());
        } catch (Exception e) {
            EventHandler.addEventERROR(EventHandler.DOMAIN_CODEUNIT, "Failed: "+ update2 , this, e);
        }
    }
    
    /**
     * With the defaults this gives UPDATE data_bbhealtheducation, data_bbforsgsperson,
     * data_bbbiobankcohort SET data_bbhealtheducation.COHORT = data_bbbiobankcohort.DataID WHERE
     * data_bbforsgsperson.COHORT = data_bbbiobankcohort.DataID AND
     * data_bbhealtheducation.SUBJECTNO = data_bbforsgsperson.DataID.
     */
    public String getUpdateGrandparentKeysSQL() {
        return 
            "UPDATE "+this.table+", "+this.tableParent+", "+this.tableGrandParent+" "+
            "SET "+this.table+"."+this.keyCachedGrandparent+" = "+this.tableGrandParent+".DataID "+
            "WHERE "+this.tableParent+"."+this.keyGrandparent+" = "+this.tableGrandParent+".DataID AND "+
            this.table+"."+this.keyParent+" = "+this.tableParent+".DataID"; 
    }
    
    /**
     * This has the same shape, but follows keyGrandparent2 to the second grandparent table and
     * writes into keyCachedGrandparent2.
     */
    public String getUpdateGrandparentKeysSQL2() {
        return 
            "UPDATE "+this.table+", "+this.tableParent+", "+this.tableGrandParent2+" "+
            "SET "+this.table+"."+this.keyCachedGrandparent2+" = "+this.tableGrandParent2+".DataID "+
            "WHERE "+this.tableParent+"."+this.keyGrandparent2+" = "+this.tableGrandParent2+".DataID AND "+
            this.table+"."+this.keyParent+" = "+this.tableParent+".DataID"; 
    }
    
    /**
     * Prints the first statement from fields set by hand. getParameters is skipped, so no Command
     * is needed.
     */
    public static void main(String[] args) {
        GrandParentMaintainence cu = new GrandParentMaintainence();
        cu.table = "data_bbfreezer2";
        cu.keyParent = "SUBJECTNR";
        System.out.println(cu.getUpdateGrandparentKeysSQL());
    }
}
