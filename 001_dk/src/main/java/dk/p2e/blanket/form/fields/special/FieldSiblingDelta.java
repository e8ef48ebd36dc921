package dk.p2e.blanket.form.fields.special;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;

import java.util.Vector;

/**
 * Numeric field whose value is updated through the table and not through the field itself.
 */

public class FieldSiblingDelta extends Field {
    String SiblingKeyField = "";
    String SiblingAgeField = "";
    String ValueExpression = "";

    /**
     * The value is silent and is never written as the field's own column. Changes go through
     * table-level updates only.
     */
    public FieldSiblingDelta() {
        isTypeNumber = true;
        isComparable = true;
        isValueSilent = true;
        isValueUpdateField = false;
        isValueUpdateTable = true;
    }

    public void initialize(Command c, Security s) {
        super.initialize(c, s);
    }

    public Vector getSqlUpdateDatabaseRecords(Security s, Command c) {
        return super.getSqlUpdateDatabaseRecords(s, c);
    }

    private String getSelectStatement(String tableName) {
        return "SELECT ";
    }

    /** Generates an UPDATE statement for the given parameters
     * @param tableName The table to be updated
     * @param changeField The column to be updated
     * @param changeValue The value to be updated in tableName
     * @param recordId Record identification
     */
    private String getUpdateStatement(String tableName, String changeField, float changeValue, int recordId) {
        // changeValue is written with Java float formatting, e.g. 3f becomes "3.0", and large
        // values such as 1e7f become "1.0E7". The statement affects only the row whose DataID
        // equals recordId.
        String sqlUpdateStatement =
                "UPDATE " + tableName + " SET " + changeField + " = " + changeValue + " WHERE DataID = " + recordId;

        return sqlUpdateStatement;
    }

}
