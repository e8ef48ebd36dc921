package dk.p2e.blanket.form.fields.special;

import dk.p2e.util.Parser;

/**
 * Field displaying multiple related items as a list of checkboxes, where the options are filtered by an SQL condition.
 * <p><pre>arguments/parameters:
 * - FieldConfig2 = The SQL condition limiting the options. Field references in [] are populated with the values of the current record.
 * - FieldConfig3 = 0 for free access, above 0 = Access filter is applied.
 * </pre>
 */
public class FieldMultiSelectSubformSQL extends FieldMultiSelectSubform {

    /**
     * FieldConfig2 is used as a raw SQL condition, and "[...]" references are filled from the
     * current record. When it is empty, "1=1" keeps the appended WHERE valid. The access filter
     * applies only when FieldConfig3 is above 0.
     */
    protected void setEditSelectWhereSql() {
        if (Parser.isEmpty(FieldConfig2))
            lookupWhere = "1=1";
        else if (FieldConfig2.indexOf("[") > -1) {
            lookupWhere = new FieldCalc().populateExpression(FieldConfig2, c.fields);
        } else {
            lookupWhere = FieldConfig2;
        }

        if (Parser.getInteger(FieldConfig3) > 0)
            appendSecurityFilters();
    }
}
