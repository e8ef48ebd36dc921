/*
 * Loads every lookup row of one field, ordered by SortOrder, into a list plus two hash indexes:
 * one keyed by value text and one keyed by LookupID. The list drives the ordered getters, which
 * skip inactive items and hand back IDs as strings. The single-item lookups use the indexes and
 * include inactive items. The static methods are a test harness that times repeated cache
 * construction against direct database lookups.
 */
package dk.p2e.blanket.form.objects;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.ApplicationCache;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Data container for lookup lists, with lookup by ID and by value
 */
public class LookupList {
    
    /**
     * Keeps SortOrder order and holds inactive items as well as active ones.
     */
    Vector<LookupListItem> items = new Vector<LookupListItem>();
    
    /**
     * Keyed by Value, so when two rows share a value the later row wins. Hashtable rejects null
     * keys, so a row with a NULL Value throws after it has been added to items, and loading stops
     * there.
     */
    Hashtable<String, LookupListItem> keyLookup = new Hashtable<String, LookupListItem>();
    /**
     * Keyed by LookupID.
     */
    Hashtable<Integer, LookupListItem> valueLookup = new Hashtable<Integer, LookupListItem>();
    
    String sql = "SELECT * FROM " + DbNames.FORMFELTLOOKUP + " WHERE FeltID=? ORDER BY SortOrder";
    
    public LookupList(int FeltID,Connection conn) {
        
        ResultSet rs = null;
        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setInt(1, FeltID);
            rs = ps.executeQuery();
            while (rs.next()) {
                int Id = rs.getInt("LookupID");
                String Value = rs.getString("Value");
                LookupListItem li = new LookupListItem(Id, rs.getInt("ParentLookupID"), Value, rs.getString("ValueAlias"), rs.getBoolean("IsActive"));
                items.add(li);
                keyLookup.put(Value, li);
                valueLookup.put(Id, li);
            }
        } catch (Exception e) {
            // Errors are printed, not thrown, so the list keeps whatever rows were read before the
            // failure.
            e.printStackTrace();
        } finally {
            DbClose.close(rs);
        }
    }

    /* Get sorted Vector of active LookupItems LookupID*/
    public Vector getElementsKeys() {
        // Returns each active LookupID as a string in SortOrder order; for example, 96 becomes
        // "96".
        Vector r = new Vector();
        for (int i = 0; i < items.size(); i++) {
            LookupListItem li = items.get(i);
            if (li.isActive()) {
                r.add("" + li.getLookupID());
            }
        }
        return r;
    }

    /* Get sorted Vector of active LookupItems values*/
    public Vector getElementValues() {
        Vector r = new Vector();
        for (int i = 0; i < items.size(); i++) {
            LookupListItem li = items.get(i);
            if (li.isActive()) {
                r.add("" + li.getValue());
            }
        }
        return r;
    }
    
    public String getValueFromId(int Id) {
        // Inactive items are found too; an unknown ID gives null.
        if (valueLookup.containsKey(Id)) {
            return valueLookup.get(Id).getValue();
        }
        return null;
    }
    
    /**
     * Returns matching ID for a given value or NULL if no match can be found
     * @param Value
     * @return 
     */
    public String getIdFromValue(String Value) {
        if (keyLookup.containsKey(Value)) {
            // Inactive items match as well, and the ID comes back as a decimal string.
            return ""+keyLookup.get(Value).getLookupID();
        }
        return null;
    }
    
    public String getIdFromValueAlias(String Value) {
        // Scans in SortOrder order with no index, so the first item whose alias equals Value wins.
        // Items without an alias never match.
        for (int i=0;i<items.size(); i++) {
            String test = items.get(i).ValueAlias;
            if (test!=null && test.equals(Value)) {
                return ""+items.get(i).getLookupID();
            }
        }
        return null;
    }
    

    /* TEST METHODS */
    public static void main(String[] args) {
        // Runs the speed comparison on a direct connection, with the pool switched off.
        Policy.connectionPoolActive = false;
        DbConnection.setConnectionInformation(1, "localhost", "demoapp",
                "demoapptest", "root", "<password>");
        Connection conn = DbConnection.getConnectionLive();

        System.out.println("\n---\n");
        System.out.println("\n---\n");
        System.out.println("\n---\n");
        testSpeedCompare(conn);
        
        DbClose.close(conn);
    }

    public static void testUnit(Connection conn) {
        LookupList l = new LookupList(2, conn);
        System.out.println("Ryger 20+ = " + l.getValueFromId(96));
        System.out.println("95 = " + l.getIdFromValue("Ryger 10-19"));
    }
    
    public static void testCache(Connection conn) {
        ApplicationCache a = new ApplicationCache(true);
        Vector names = a.getLookupList(2, conn).getElementValues();
        for (int i = 0; i < names.size(); i++) {
            System.out.println(names.get(i));
        }
    }

    public static void testSpeedCompare(Connection conn) {
        // Builds one cache before the timed loops start.
        new ApplicationCache(true);
        testSpeedCache(conn);
        testSpeedLookup(conn);
    }
    
    static int speedTestLoops = 100;

    public static void testSpeedCache(Connection conn) {
        long start = System.currentTimeMillis();
        // Each pass constructs a new ApplicationCache and reads ID 96 from the list for field 2;
        // the total time is printed in milliseconds.
        for (int i=0; i < speedTestLoops;i++) {
            ApplicationCache a = new ApplicationCache(true);
            a.getLookupList(2, conn).getValueFromId(96);
        }
        System.out.println(System.currentTimeMillis()-start + "ms");
    }
    
    public static void testSpeedLookup(Connection conn) {
        long start = System.currentTimeMillis();
        for (int i=0; i < speedTestLoops;i++) {
            // Runs the same number of passes, each calling DbConnection.dLookup on the lookup
            // table directly.
            DbConnection.dLookup("Value", DbNames.FORMFELTLOOKUP, "FeltID=96", conn);
        }
        System.out.println(System.currentTimeMillis()-start + "ms");
    }

    
}
