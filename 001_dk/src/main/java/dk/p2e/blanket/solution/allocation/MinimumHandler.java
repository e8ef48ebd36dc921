/*
 * Maps premium groups to the premium type used for their minimum premium and keeps the names of
 * those minimum types. Both maps are loaded from the database on the first call to any public
 * method and never reloaded. Groups 1 to 4 map to themselves, with their names read from
 * data_premiumtype. Further pairs come from data_premiumtypegroup rows whose MINPREMIUMTYPE is
 * above zero.
 */
package dk.p2e.blanket.solution.allocation;

import dk.p2e.blanket.database.DbConnection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class MinimumHandler {
    static final int MINIMUM_ADD_TO_ID = 1000;
    static final int NORMAL_PREMIUM_COUNT = 4;

    Hashtable<Integer, Integer> minimumMapping; // key = premium group, value = minimum premium type id
    /**
     * Keyed by minimum premium type id in insertion order, so the four fixed types come first,
     * followed by the query rows in result order.
     */
    LinkedHashMap<Integer, String> minimumPremiumName;

    private void loadMappings(Connection conn) {
        minimumMapping = new Hashtable<Integer, Integer>();
        minimumPremiumName = new LinkedHashMap<Integer, String>();

        // Normal premiums
        addFixedMinimum(conn, 1);
        addFixedMinimum(conn, 2);
        addFixedMinimum(conn, 3);
        addFixedMinimum(conn, 4);

        // Minimum premiums configured per premium type group
        String sqlMappings = "SELECT data_premiumtypegroup.IGROUP, data_premiumtypegroup.MINPREMIUMTYPE,"
                + " data_premiumtype.NAME as MINPREMIUMNAME"
                + " FROM data_premiumtypegroup"
                + " LEFT JOIN data_premiumtype ON data_premiumtypegroup.MINPREMIUMTYPE = data_premiumtype.DataID"
                + " WHERE data_premiumtypegroup.MINPREMIUMTYPE > 0";
        ResultSet rs = null;
        try {
            rs = conn.createStatement().executeQuery(sqlMappings);
            while (rs.next()) {
                // A later row for the same group replaces the earlier mapping, including the fixed
                // identity entries for groups 1 to 4.
                minimumMapping.put(rs.getInt("IGROUP"), rs.getInt("MINPREMIUMTYPE"));
                minimumPremiumName.put(rs.getInt("MINPREMIUMTYPE"), rs.getString("MINPREMIUMNAME"));
            }
        } catch (Exception e) {
            // A query failure is only printed. The maps keep what was already loaded, including
            // the four fixed entries, and are not loaded again because minimumMapping is no longer
            // null.
            e.printStackTrace();
        }
    }
    
    private void addFixedMinimum(Connection conn, int iGroup) {
        minimumMapping.put(iGroup, iGroup);
        String name = DbConnection.dLookup("Resume", "data_premiumtype", "DataID=" + iGroup, conn);
        minimumPremiumName.put(iGroup, name);
    }

    /**
     * Returns the minimum premium type id for a group; an unknown group is logged and gives 0.
     */
    public int getMinimumPremiumTypeId(int premiumPremiumGroupId, Connection conn) {
        if (minimumMapping == null) {
            loadMappings(conn);
        }

        if (minimumMapping.containsKey(premiumPremiumGroupId)) {
            return minimumMapping.get(premiumPremiumGroupId);
        }

        System.out.println("No minimum premium found for GroupID = " + premiumPremiumGroupId);
        return 0;
    }

    public LinkedHashMap<Integer, String> getMinimumPremiums(Connection conn) {
        if (minimumMapping == null) {
            loadMappings(conn);
        }

        return minimumPremiumName;
    }

    /**
     * Builds an SQL IN list from the minimum type ids, for example "(1,2,3,4,17)". The keys are
     * integers, so only digits and commas appear.
     */
    public String getPremiumSqlListOfId(Connection conn) {
        if (minimumMapping == null) {
            loadMappings(conn);
        }

        // Join minimum premium ids into a comma separated list
        StringBuilder s = new StringBuilder("(");
        Iterator<Integer> e = minimumPremiumName.keySet().iterator();
        while (e.hasNext()) {
            int iGroup = e.next();
            s.append(iGroup);
            if (e.hasNext()) {
                s.append(",");
            }
        }
        s.append(")");
        return s.toString();
    }
}
