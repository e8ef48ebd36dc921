/*
 * After a record is saved, runs one multi-table UPDATE that writes into rows of the form's table
 * the DataID of the grandparent reached through the parent key and the parent's grandparent key.
 * Table and key names come from configuration, the form's own table from the command; failures are
 * logged, not thrown.
 */
package dk.p2e.blanket.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitFormevents;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.logging.EventHandler;

/**
 * Keeps a cached foreign key to the grandparent record in sync, based on the link through the parent record.
 */

public class GrandParentMaintainence extends CodeunitFormevents {

   String table = "data_bbhealtheducation";
   String tableParent = "data_bbforsgsperson";
   String tableGrandParent = "data_bbbiobankcohort";

   String keyParent = "SUBJECTNO";
   String keyGrandparent = "COHORT"; // FK within the parentform
   String keyCachedGrandparent = "COHORT"; // the FK we maintain in the form

    public void getParameters() {
        // The configured table default is always replaced by the current form's table; only main
        // sets it by hand.
        table = c.tablename;
        tableParent = getConfigurationValue("tableParent", tableParent);
        tableGrandParent = getConfigurationValue("tableGrandParent", tableGrandParent);
        keyParent = getConfigurationValue("keyParent", keyParent);
        keyGrandparent = getConfigurationValue("keyGrandparent", keyGrandparent);
        keyCachedGrandparent = getConfigurationValue("keyCachedGrandparent", keyCachedGrandparent);
    }

    @Override
    public void afterUpdateItem() {

        getParameters();

        String update = getUpdateGrandparentKeysSQL();

        try {
            DbConnection.executeUpdate(update, c.getConnection());
        } catch (Exception e) {
            EventHandler.addEventERROR(EventHandler.DOMAIN_CODEUNIT, "Failed: "+update, this, e);
        }
    }

    public String getUpdateGrandparentKeysSQL() {
        // No condition names the saved record's DataID, so every linked row is refreshed. Example
        // with defaults: table.COHORT gets grandparent.DataID where parent.COHORT =
        // grandparent.DataID and table.SUBJECTNO = parent.DataID.
        return "UPDATE "+table+", "+tableParent+", "+tableGrandParent+" "+
                "SET "+
                table+"."+keyCachedGrandparent+" = "+tableGrandParent+".DataID " +
                "WHERE "+
                tableParent+"."+keyGrandparent+" = "+tableGrandParent+".DataID "+
                "AND "+
                table+"."+keyParent+" = "+tableParent+".DataID";
    }

    public static void main(String [] args) {
        GrandParentMaintainence cu = new GrandParentMaintainence();
        cu.table = "data_bbfreezer2";
        cu.keyParent = "SUBJECTNR";
        System.out.println(cu.getUpdateGrandparentKeysSQL());
    }

}
