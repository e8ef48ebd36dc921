/*
 * Collects one table's parsed fields, keyed by column name, together with the raw text of its
 * CREATE statement, and turns them into change SQL. getChangeScript first probes whether the table
 * exists. If it does not, the stored CREATE text is returned. Otherwise SHOW COLUMNS is read, each
 * matching field marks itself as in sync or changed, and ALTER statements are emitted for the
 * rest.
 */
package dk.p2e.blanket.database.update;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;

public class StructureTable {

    String name;
    /**
     * Keyed by column name, so a later field with the same name replaces the earlier one.
     * Hashtable order is unspecified, so output does not follow script order.
     */
    Hashtable fields = new Hashtable();
    StringBuilder create = new StringBuilder();

    public StructureTable(String name) {
        this.name = name;
    }

    public void addField(StructureField field) {
        this.fields.put(field.name, field);
    }

    public void appendCreateLine(String line) {
        this.create.append(line);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(name + ": ");
        // Pads the name to 25 characters; longer names get no padding.
        for (int i = name.length(); i < 25; i++) {
            s.append(" ");
        }
        Enumeration e = fields.elements();
        while (e.hasMoreElements()) {
            s.append(((StructureField) e.nextElement()).toString() + ", ");
        }
        return s.toString();
    }

    public String getChangeScript(Connection conn) {
        StringBuilder script = new StringBuilder();
        if (!tableExists(conn)) {
            script.append(create.toString() + "\n");
        } else {
            String sql = "";
            ResultSet rs = null;
            try {
                // Database columns with no parsed field are ignored, so they produce no statement.
                sql = "SHOW COLUMNS FROM " + name;
                rs = conn.createStatement().executeQuery(sql);
                while (rs.next()) {
                    String nameField = rs.getString("Field");
                    String type = rs.getString("Type");
                    String allowNull = rs.getString("Null");
                    String defaultValue = rs.getString("Default");
                    String extra = rs.getString("Extra");
                    StructureField field = (StructureField) fields.get(nameField);
                    if (field != null) {
                        field.testDbDefinition(type, allowNull, defaultValue, extra);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
            // A field not seen in SHOW COLUMNS, which means every field if the query failed, is
            // still missing and produces ADD COLUMN.
            Enumeration e = fields.elements();
            while (e.hasMoreElements()) {
                StructureField field = (StructureField) e.nextElement();
                if (field.hasChanges()) {
                    script.append(field.getChangeScript(name) + "\n");
                }
            }
        }
        return script.toString();
    }

/**
 * Helper method to test if table exists in active database
 * @param conn Active database connection to test database
 * @return True if table exists.
 */
    private boolean tableExists(Connection conn) {
        ResultSet rs = null;
        boolean found;
        try {
            // Any exception, not only a missing table, makes this return false.
            String sql = "SELECT * FROM " + name + " LIMIT 1";
            rs = conn.createStatement().executeQuery(sql);
            found = true;
        } catch (Exception e) {
            found = false;
        } finally {
            try {
                rs.close();
            } catch (Exception e) {
            }
        }
        return found;
    }
}
