/*
 * Runs a query at construction and keeps each row as an integer key from the first column and text
 * built from the remaining columns. getKeys and getValues return the keys and the texts as
 * parallel vectors in row order.
 */
package dk.p2e.blanket.development;

import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Vector;

/**
 * This class is used to load values from databases.
 * It will only include data in relation to key / values loaded.
 */
public class KeyValueList {

    String sql;
    Vector<KeyValueItem> items = new Vector<KeyValueItem>();

    public KeyValueList(String sql, Connection conn) {
        this.sql = sql;
        loadData(conn);
    }

    /**
     * Items are cleared first, so a failed query leaves the list empty. Row (1, 'Ann', 'Lee')
     * gives key 1 and text "Ann Lee"; a null text column adds the word null, and a null key
     * becomes 0.
     */
    public void loadData(Connection conn) {
        items = new Vector<KeyValueItem>();
        ResultSet rs = null;
        try {
            rs = conn.createStatement().executeQuery(sql);
            int columns = rs.getMetaData().getColumnCount();

            while (rs.next()) {
                int key = rs.getInt(1);
                String txt = "";
                for (int i = 2; i <= columns; i++) {
                    txt += rs.getString(i) + " ";
                }
                KeyValueItem r = new KeyValueItem(key, txt.trim());
                items.add(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            DbClose.close(rs);
        }
    }

    public Vector getKeys() {
        Vector v = new Vector();
        for (int i = 0; i < items.size(); i++) {
            v.add(items.get(i).key);
        }
        return(v);
    }

    public Vector getValues() {
        Vector v = new Vector();
        for (int i = 0; i < items.size(); i++) {
            v.add(items.get(i).value);
        }
        return(v);
    }
}
