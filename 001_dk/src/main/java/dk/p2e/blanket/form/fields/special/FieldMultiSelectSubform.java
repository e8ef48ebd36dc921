/*
 * A variant in which the options are the records of another form's data table, named from
 * FieldConfig1, keyed by DataID and labelled by Resume, using the same relation table. initialize
 * points the lookup at that table, builds unfiltered edit and search queries, and hides the field
 * when no definition exists for FieldConfig1. At edit time, a WHERE clause is appended once, built
 * from an optional column filter and the record filter from Security. Options that are shown
 * become links to the remote record unless links are turned off.
 */
package dk.p2e.blanket.form.fields.special;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.util.Parser;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Field displaying multiple related items as a list of checkboxes. The options are the records of the form given by FieldConfig1, shown by their Resume, and a relation table indicates which records are selected for the specific case.
 */
public class FieldMultiSelectSubform extends FieldMultiSelect {
    /**
     * Kept from initialize because appendSecurityFilters needs it later, at render time.
     */
    Security s = null;

    public void initialize(Command c, Security s) {
        this.s = s;
        lookupTablename = DbNames.DATA_PREFIX + FieldConfig1;
        lookupKeyName = "DataID";
        lookupValueExpression = "Resume";

        // Setting up lists of values and the relation. This can be shown, edited, searched or used for grouping.
        relation = c.tablename + DbNames.MULTIRELATION_POSTFIX;

        //  hent alle valgbare værdier fra lookup med markering af de valgte
        sqlValueEdit = "SELECT " + lookupTablename + ".DataID, " + lookupTablename + ".Resume"
                + ", " + relation + ".DataID"
                + " FROM " + lookupTablename
                + " LEFT JOIN " + relation + " ON " + lookupTablename + ".DataID = " + relation + ".LookupID AND " + relation + ".FeltID=" + FeltID + " AND " + relation + ".DataID=" + c.DataID;

        // hent alle valgmuligheder til søgekriterier
        sqlSearchList = "SELECT " + lookupTablename + ".DataID, " + lookupTablename + ".Resume"
                + " FROM " + lookupTablename;

        // The definition is also used for the security filter and the link's form ID; when it is
        // missing, the field is hidden.
        RemoteSag = c.getDefinition(FieldConfig1);
        if (RemoteSag == null) {
            showField = false;
        }
    }

    /**
     * Unlike the parent, this query includes the relation's FeltID condition and has no ORDER BY.
     */
    public String getSqlShow() {
        return "SELECT " + lookupTablename + ".DataID, " + lookupTablename + ".Resume"
                + " FROM " + lookupTablename
                + " JOIN " + relation + " ON " + lookupTablename + ".DataID = " + relation + ".LookupID AND " + relation + ".FeltID=" + FeltID + " AND " + relation + ".DataID=" + c.DataID;
    }

    /**
     * The results are ordered by the Resume text rather than by a sort column.
     */
    public String getSqlDisplayValues(String keyList) {
        return "SELECT " + lookupTablename + ".DataID, " + lookupTablename + ".Resume"
                + " FROM " + lookupTablename
                + " WHERE " + lookupTablename + ".DataID IN (" + keyList + ")"
                + " ORDER BY " + lookupTablename + ".Resume";
    }

    Definition RemoteSag = null;
    /**
     * sqlValueEdit is extended in place, so this flag keeps a second render from adding the WHERE
     * clause again.
     */
    boolean whereComplete = false;

    protected void setEditSelectSql() {
        if (!whereComplete) {
            // Complete the sql or use the complete as it is
            whereComplete = true;
            setEditSelectWhereSql();
            // If there are neither filters nor security limits, the query stays unfiltered.
            if (!Parser.isEmpty(lookupWhere))
                sqlValueEdit += " WHERE " + lookupWhere;
        }
    }

    protected void setEditSelectWhereSql() {
        // Trace: with FieldConfig2 "Status" and FieldConfig3 "Type", a form field named Type
        // holding "Open" gives Status = 'Open'; if there is no such field, the literal "Type" is
        // used.
        if (!Parser.isEmpty(FieldConfig2) && !Parser.isEmpty(FieldConfig3)) {
            String filterName = FieldConfig2;
            String filterValue = "";
            Field parameter = c.fields.getElementByFieldName(FieldConfig3);
            if (parameter != null) {
                filterValue = parameter.getFieldValue();
            } else {
                filterValue = FieldConfig3;
            }
            // The value is escaped by quoteLiteral, so O'Neil becomes O''Neil.
            lookupWhere = lookupTablename + "." + filterName + " = '" + quoteLiteral(filterValue) + "'";
        } else {
            lookupWhere = "";
        }

        appendSecurityFilters();
    }

    private static String quoteLiteral(String value) {
        // Null passes through unchanged.
        if (value == null) return null;
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    protected void appendSecurityFilters() {
        // The extra condition is put in parentheses so that any OR inside it cannot mix with the
        // column filter.
        String whereAdd = s.getAllowedRecordsSQL(RemoteSag, c.getConnection());
        if (!whereAdd.isEmpty()) {
            if (lookupWhere.isEmpty())
                lookupWhere = "(" + whereAdd + ")";
            else
                lookupWhere += " AND (" + whereAdd + ")";
        }
    }

    protected String renderOptionLine(ResultSet rs) throws SQLException {
        // With links off, the plain Resume text is shown; otherwise it becomes a link to the
        // remote record in the form RemoteSag.FORMID.
        if (c.flagNoLinks) {
            return rs.getString(2);
        } else {
            int RemoteDataID = rs.getInt(1);
            String name = rs.getString(2);
            return ElementCommand.getDataShowLinkList(name, RemoteSag.FORMID, RemoteDataID, true);
        }
    }

    public String renderItemEdit() {
        // The filter is completed before rendering. Unlike the parent, the checked marks always
        // come from the relation table.
        setEditSelectSql();
        return ElementInput.renderMultiSelectCheckBoxes(getFieldName(), sqlValueEdit, c.getConnection()) + getJsFunctions();
    }
}
