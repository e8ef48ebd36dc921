/*
 * Holds one column definition parsed from a create script, compares it with the column's
 * description in the database and produces the ALTER TABLE statement that brings the database in
 * line. The status changes only when testDbDefinition is called, so a field never matched to a
 * database column is emitted as ADD COLUMN.
 */
package dk.p2e.blanket.database.update;

public class StructureField {

    String name;
    String type;
    boolean allowNull = false;
    boolean autoincrement = false;
    String defaultValue = "";
    /**
     * Holds one of the three STATUS constants and stays STATUS_MISSING until tested.
     */
    int status = 0;
    static final int STATUS_MISSING = 0;
    static final int STATUS_IN_SYNC = 1;
    static final int STATUS_CHANGED = 2;

    public StructureField(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public StructureField(String name, String type, boolean allowNull, String defaultValue, boolean autoincrement) {
        this.name = name;
        this.type = type;
        this.allowNull = allowNull;
        // A NULL default, in any case, is stored as empty, matching the null default the database
        // reports for such a column.
        this.defaultValue = "NULL".equalsIgnoreCase(defaultValue) ? "" : defaultValue;
        this.autoincrement = autoincrement;
    }

    /**
     * Arguments follow the Type, Null, Default and Extra columns of SHOW COLUMNS. The type is
     * compared case-sensitively, so a script type INT against a database int counts as changed.
     */
    public void testDbDefinition(String type, String allowNullYesNo, String defaultValue, String extra) {
        boolean nullable = allowNullYesNo.toUpperCase().equals("YES") ? true : false;
        boolean autoincr = extra.toUpperCase().contains("AUTO_INCREMENT") ? true : false;
        defaultValue = (defaultValue == null) ? "" : defaultValue;
        if (type.equals(this.type) && defaultValue.equals(this.defaultValue) && nullable == allowNull && autoincr == autoincrement) {
            this.status = STATUS_IN_SYNC;
        } else {
            this.status = STATUS_CHANGED;
        }
    }

    public boolean hasChanges() {
        return (status == STATUS_IN_SYNC) ? false : true;
    }

    /**
     * For a changed column this gives, for example, "ALTER TABLE users MODIFY COLUMN age int(11)
     * DEFAULT '0' NOT NULL;". A default containing a single quote is wrapped in double quotes
     * instead. Returns null when the field is in sync, so callers check hasChanges first.
     */
    public String getChangeScript(String tablename) {
        String defaultValueSQL = (defaultValue.isEmpty()) ? "" : " DEFAULT '" + defaultValue + "'";
        if (defaultValue.contains("'")) {
            defaultValueSQL = " DEFAULT \"" + defaultValue + "\"";
        }
        String nullHandlingSQL = (allowNull) ? "" : " NOT NULL";
        String autokeys = (autoincrement) ? " AUTO_INCREMENT" : "";
        String definition = name + " " + type + defaultValueSQL + nullHandlingSQL;
        switch (status) {
            case STATUS_MISSING:
                return "ALTER TABLE " + tablename + " ADD COLUMN " + definition + autokeys + ";";
            case STATUS_CHANGED:
                return "ALTER TABLE " + tablename + " MODIFY COLUMN " + definition + autokeys + ";";
            default:
                return null;
        }
    }

    @Override
    public String toString() {
        return name + " " + type;
    }
}
