/*
 * Reads selected columns of a parent form's row for use by a child form. addField maps a child
 * field name to a parent column. getField loads those columns for a DataID from the parent table
 * and returns the value stored under a child name, and getFieldLink wraps that value in a
 * data-show link to the parent record.
 */
package dk.p2e.blanket.form.handler;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;

import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;

public class ParentTable {

    Command c;
    boolean isLoaded = false;
    boolean noRecords = false;
    
    /**
     * tableNames maps each child name to its parent column, and tableValue maps each child name to
     * the value read from the database.
     */
    Hashtable tableNames = new Hashtable();
    Hashtable tableValue = new Hashtable();
    
    public ParentTable(Command c, int parentSagID) {
        this.c = c;
        SagID = parentSagID;
    }
    
    public void addField(String childName, String parentName) {
        // also childName is key in hashes
        tableNames.put(childName, parentName);
    }
    
    /**
     * Calls loadData whenever isLoaded is false, then returns the stored value. The result is null
     * if the name was never added or no row has been read.
     */
    public String getField(int DataID, String childName) {
        if(!isLoaded) {
            loadData(DataID);
        }
        return (String)tableValue.get(childName);
    }
    public String getFieldLink(int DataID, String childName) {
        String value = getField(DataID, childName);
        // The link pairs the parent SagID with the DataID passed in.
        return ElementCommand.getDataShowLink(value, SagID, DataID);
    }
    
    // ////////////////////////////////////////////////////////////////////////
    // INTERNAL
    // ////////////////////////////////////////////////////////////////////////
    int SagID = 0;
    int DataID = 0;

    /**
     * Selects DataID plus each parent column: fields a->x and b->y with DataID 5 give SELECT
     * DataID, x, y FROM <parent table> WHERE DataID=5. Values are read back by column name, so
     * Hashtable order does not matter. A missing row sets noRecords, and errors are logged
     * together with the SQL.
     */
    private void loadData(int DataID) {
        this.DataID = DataID; // shared in multiple methods
        
        // Build SQL select
        StringBuilder sql = new StringBuilder("SELECT DataID");
        Enumeration e = tableNames.elements();
        while(e.hasMoreElements()) {
            String sqlFieldName = (String)e.nextElement();
            sql.append(", " + sqlFieldName);
        }
        sql.append(" FROM " + c.getTablename(SagID));
        sql.append(" WHERE DataID=" + DataID);
        
        ResultSet rs = null;
        try {
            rs = c.getConnection().createStatement().executeQuery(sql.toString());
            if(rs.next()) {
                Enumeration keys = tableNames.keys();
                while(keys.hasMoreElements()) {
                    String childName = (String)keys.nextElement();
                    String parentName = (String)tableNames.get(childName);
                    tableValue.put(childName, rs.getString(parentName));
                }
            }
            else {
                noRecords = true;
            }
        } catch (Exception ex) {
            EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Error loading data from parenttable", sql, ex);
        } finally {
            DbClose.close(rs);
        }
    }
}
