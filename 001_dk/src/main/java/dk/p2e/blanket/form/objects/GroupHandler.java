package dk.p2e.blanket.form.objects;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Class with function library for handling of Group Structures and the
 * group cache.
 */
@SuppressWarnings("ConstantConditions")
public class GroupHandler {

    /**
     * Group cache keyed by GroupID. Only loadGroupStructure fills it, and getGroup returns null
     * for an ID that was not loaded.
     */
    static Hashtable<Integer, Group> allGroups = new Hashtable<>();
    static boolean isLoaded = false;

    /**
     * Return specific group from cache
     *
     * @param id
     * @return
     */
    public static Group getGroup(int id) {
        return allGroups.get(id);
    }

    /**
     * Appends the subgroups of every group in a grouplist to form a larger
     * complete grouplist
     *
     * @param groupList
     * @return
     */
    public static HashSet<Integer> addIncludedSubGroups(HashSet<Integer> groupList) {

        // The cache loads lazily on first use, so callers need not call reloadGroups beforehand.
        if (!isLoaded) {
            loadGroupStructure();
        }

        // The given set is copied and never changed. The result is those groups plus each one's
        // AllIncludedGroups, so {1}, where group 1 includes {2,5}, gives {1,2,5}.
        HashSet<Integer> result = new HashSet<>();
        result.addAll(groupList);

        Iterator<Integer> i = groupList.iterator();
        while (i.hasNext()) {
            int id = i.next();
            // Every ID in groupList must exist in the cache, since the group object is used
            // directly.
            HashSet<Integer> gg = getGroup(id).AllIncludedGroups;
            result.addAll(gg);
        }
        return result;
    }

    /**
     * Filters subgroups based on the properties of the groups.
     * Removes groups that are not exclusive.
     * @param groupList
     * @return
     */
    public static HashSet<Integer> filterExclusiveGroups(HashSet<Integer> groupList) {
        // Keeps only IDs whose group is flagged exclusive. Every ID must be in the cache, and the
        // input set is left unchanged.
        HashSet<Integer> result = new HashSet<>();
        Iterator<Integer> i = groupList.iterator();
        while (i.hasNext()) {
            int id = i.next();
            if (getGroup(id).exclusive) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Translates a grouplist into a SQLList, always starting with 0
     * >>(0,1,2,3,4)
     *
     * @param groupList
     * @return
     */
    public static String translateGroupsToSqlList(HashSet<Integer> groupList) {
        // The leading 0 keeps the list non-empty, so an IN clause stays valid SQL. {} gives "(0)"
        // and {3,7} gives "(0,3,7)", in HashSet iteration order.
        StringBuilder s = new StringBuilder("0");
        Iterator<Integer> i = groupList.iterator();
        while (i.hasNext()) {
            int id = i.next();
            s.append(",").append(id);
        }
        return "(" + s.toString() + ")";
    }

    /**
     * Generates a parenthesized SQL list of the given groups, separated
     * by commas, or (0) if the list is empty
     *
     * @param groupList
     * @return
     */
    public static String translateExclusiveGroupsToSqlList(HashSet<Integer> groupList) {
        // Here 0 is added only for an empty set, so {3,7} gives "(3,7)" and {} gives "(0)".
        if (groupList.isEmpty()) {
            return "(0)";
        }
        StringBuilder s = new StringBuilder("(");
        Iterator<Integer> i = groupList.iterator();
        while (i.hasNext()) {
            s.append(i.next());
            if (i.hasNext()) {
                s.append(",");
            }
        }
        s.append(")");

        return s.toString();
    }

    /**
     * Public method for rebuilding the group cache
     */
    public static synchronized void reloadGroups() {
        // The cache is emptied and the flag reset first, so a failed load leaves an empty cache
        // with isLoaded false, and the next addIncludedSubGroups tries again.
        allGroups.clear();
        isLoaded = false;
        loadGroupStructure();
        Systemout.printserver("Group structure reloaded");
    }

    /**
     * Internal method for loading group structure from database.
     */
    private static synchronized void loadGroupStructure() {
        allGroups.clear();

        Connection conn = null;
        try {
            conn = DbConnection.getConnectionLive();
            loadGroups(conn);
            loadSubGroups(conn);
        } catch (Exception e) {
            // On any failure the partly filled cache is emptied and isLoaded stays false.
            e.printStackTrace();
            allGroups.clear();
            return;
        } finally {
            DbClose.close(conn);
        }


        // Important to include subgroups
        Enumeration groups = allGroups.elements();
        // Runs only after both tables are read, because each group's included set depends on the
        // complete subgroup links.
        while (groups.hasMoreElements()) {
            Group temp = (Group) groups.nextElement();
            temp.buildIncludedGroups();
        }
        // Set only after every group has built its included set, so true means the cache is
        // complete.
        isLoaded = true;
    }

    private static void loadGroups(Connection conn) throws Exception {
        ResultSet rs = null;
        String sql = "SELECT * FROM " + DbNames.GROUP;
        try {
            rs = conn.createStatement().executeQuery(sql);
            while (rs.next()) {
                Group g = new Group();
                g.id = rs.getInt("GroupID");
                g.exclusive = rs.getBoolean("IsExclusive");

                // A repeated GroupID replaces the earlier group.
                allGroups.put(g.id, g);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            DbClose.close(rs);
        }
    }

    /**
     * Must run after loadGroups, because each link is attached to a parent group already in the
     * cache.
     */
    private static void loadSubGroups(Connection conn) throws Exception {
        ResultSet rs = null;
        String sql = "SELECT * FROM " + DbNames.GROUPSUBGROUP;

        try {
            rs = conn.createStatement().executeQuery(sql);
            while (rs.next()) {
                int p, c;
                p = rs.getInt("GroupID");
                c = rs.getInt("SubGroupID");
                allGroups.get(p).addSubGroup(c);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            DbClose.close(rs);
        }
    }

    /**
     * Manual test against a local database; prints group 1 with its included groups, then only the
     * exclusive ones.
     */
    public static void main(String[] args) {
        Policy.connectionPoolActive = false;

        DbConnection.setConnectionInformation(1, "localhost", "demoapp",
                "demoapptest", "dbuser", "<password>");
        reloadGroups();
        HashSet<Integer> testload = new HashSet<>();
        testload.add(1);
        testload = GroupHandler.addIncludedSubGroups(testload);
        System.out.println("AllGroups:" + GroupHandler.translateGroupsToSqlList(testload));

        testload = GroupHandler.filterExclusiveGroups(testload);
        System.out.println("Exclusive:" + GroupHandler.translateExclusiveGroupsToSqlList(testload));
    }
}
