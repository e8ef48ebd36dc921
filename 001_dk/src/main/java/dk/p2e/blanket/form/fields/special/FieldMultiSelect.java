/*
 * Shows, edits, searches and stores a field with several values. The choices come from a lookup
 * table, filtered by this field's FeltID. The selections live in a relation table named after the
 * form's table, with one row per FeltID, DataID and LookupID. initialize builds the edit and
 * search queries, and getSqlShow reads the stored selection. On save, updateValue compares the
 * posted IDs with the stored ones, queues INSERT and DELETE statements in sqlUpdates and records
 * the checked IDs, and getSqlUpdateDatabaseRecords hands that queue on. During an update, editing
 * and dependency checks use the posted IDs rather than the stored rows.
 */
package dk.p2e.blanket.form.fields.special;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.DbStructure;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.QuickSearchList;
import dk.p2e.blanket.form.fields.lookup.FieldLookup;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Field displaying multiple related items as a list of checkboxes. The field is based on the lookup table and a relation table indicating which records are selected for the specific case.
 */
public class FieldMultiSelect extends FieldLookup {
    /**
     * Name of the relation table; it stays empty until initialize runs, so every SQL builder that
     * uses it needs initialize to have been called first.
     */
    String relation = "";
    /**
     * Query for the checkbox list, with columns ID, text and a third column that is non-null for
     * options linked to the current record; renderItemEdit replaces it once changes are queued.
     */
    String sqlValueEdit;
    /**
     * Lists every option of this field, including inactive ones, for the search select box.
     */
    String sqlSearchList;

    /**
     * Points the lookup at the shared form-field lookup table, keyed by LookupID and labelled by
     * Value, and marks the field as stored through its own table as well as through the field.
     */
    public FieldMultiSelect() {
        isValueUpdateField = true;
        isValueUpdateTable = true;
        isSearchable = true;
        isGroupable = false;
        isTypeReference = true;
        lookupTablename = DbNames.FORMFELTLOOKUP;
        lookupKeyName = "LookupID";
        lookupValueExpression = "Value";
    }

    public void initialize(Command c, Security s) {
        // Runs before the queries are built so that a subclass can set extra filters first; here
        // it does nothing.
        setLookupWhere(s);

        // Setting up lists of values and the relation. This can be shown, edited, searched or used for grouping.
        relation = c.tablename + DbNames.MULTIRELATION_POSTFIX;

        //  hent alle valgbare værdier fra lookup med markering af de valgte
        sqlValueEdit = "SELECT " + lookupTablename + ".LookupID, " + lookupTablename + ".Value"
                + ", " + relation + ".DataID"
                + " FROM " + lookupTablename
                + " LEFT JOIN " + relation + " ON " + lookupTablename + ".LookupID = " + relation + ".LookupID AND " + relation + ".DataID=" + c.DataID + " AND " + relation + ".FeltID=" + FeltID
                + " WHERE IsActive=1"
                + " AND " + lookupTablename + ".FeltID=" + FeltID
                + " ORDER BY " + lookupTablename + ".SortOrder";

        // hent alle valgmuligheder til søgekriterier
        sqlSearchList = "SELECT " + lookupTablename + ".LookupID, " + lookupTablename + ".Value"
                + " FROM " + lookupTablename + " WHERE " + lookupTablename + ".FeltID=" + FeltID
                + " ORDER BY " + lookupTablename + ".SortOrder";
    }


    /** Extra filters may be added using this method*/
    protected void setLookupWhere(Security s) {
    }


    /** Altså qsl.replaceEqualsWithHas()
     */
    public QuickSearchList getQuicksearch(Security s, Connection conn, Language l, int SagID) {
        // Limits the quick-search options to this field's own lookup rows before the superclass
        // builds the list.
        lookupWhere = " WHERE FeltID=" + FeltID;

        QuickSearchList qsl = super.getQuicksearch(s, conn, l, SagID);
        qsl.replaceEqualsWithHas();
        return qsl;
    }

    /** Returns all values for the field when display is needed.
     */
    String relatedID = null;
    /**
     * Together with relatedID, this caches the dependency values; null means the values are not
     * loaded yet, and once set they are reused for the life of this instance.
     */
    String relatedName = null;

    public String getFieldValueForDependencyCheck(int dependsOperation, String testValue) {
        if (relatedID == null && relatedName == null) {
            relatedID = "";
            relatedName = "";
            ResultSet rs = null;
            try {
                // During an update, the posted IDs (for example "0,4,7") are used, so dependencies
                // see the submitted checkboxes and not the rows still stored.
                String sql = (!updateInProgress ? getSqlShow() : getSqlDisplayValues(lastCheckedCategories.toString()));
                rs = c.getConnection().createStatement().executeQuery(sql);
                while (rs.next()) {
                    // Builds lists with a trailing separator, for example "4, 7, " and "Red, Blue,
                    // ".
                    relatedID += rs.getInt(1) + ", ";
                    relatedName += rs.getString(2) + ", ";
                }
            } catch (Exception e) {
                // After a failure the cache keeps whatever was read so far, and it is not retried,
                // because the fields are no longer null.
                e.printStackTrace();
            }
        }

        // A numeric test value is compared against the IDs, anything else against the texts; for
        // example, "7" gets "4, 7, ".
        return Parser.isInteger(testValue) ? relatedID : relatedName;
    }


    /**
     * The inner join keeps only the options linked to the current record, in the lookup's sort
     * order.
     */
    public String getSqlShow() {
        return "SELECT " + lookupTablename + ".LookupID, " + lookupTablename + ".Value"
                + " FROM " + lookupTablename
                + " JOIN " + relation + " ON " + lookupTablename + ".LookupID = " + relation + ".LookupID AND " + relation + ".DataID=" + c.DataID
                + " WHERE " + lookupTablename + ".FeltID=" + FeltID
                + " ORDER BY " + lookupTablename + ".SortOrder";
    }

    /** Shows the values of the selected values.
     */
    public String renderItemShow() {
        ResultSet rs = null;
        StringBuilder checkList = new StringBuilder("");
        // Each value goes on its own line in normal display, but is joined by commas when links
        // are off, in file responses and in list mode.
        String seperator = c.getNewLine();

        if (c.flagNoLinks || c.getIsFileResponse() || c.listMode) {
            seperator = ", ";
        }

        try {
            rs = c.getConnection().createStatement().executeQuery(getSqlShow());
            while (rs.next()) {
                // The hook lets a subclass turn each option into a link.
                checkList.append(renderOptionLine(rs) + seperator);
            }

            if (checkList.length() > 0) {
                // Removes the last separator, so "A, B, " becomes "A, B".
                checkList.setLength(checkList.length() - seperator.length());
            }

        } catch (SQLException ex) {
            // On an SQL error, the values gathered before the failure are returned.
            ex.printStackTrace();
        } finally {
            DbClose.close(rs);
        }
        return checkList.toString();
    }

    public String renderItemExport() {
        return renderItemShow();
    }

    protected String renderOptionLine(ResultSet rs) throws SQLException {
        return rs.getString(2);
    }

    /**
     * Adds a script that returns the text of the checked boxes, joined by ", ", and that calls the
     * page's validate_DATA_<FieldName>_event function, looked up on window, whenever a box
     * changes.
     */
    protected String getJsFunctions() {
        StringBuilder js = new StringBuilder();
        // Returns the display text of the checked values
        js.append("function getValueDisplay").append(FieldName).append("() {")
                .append("  var allText = '';\n")
                .append("  $('#VB_DATA_" + FieldName + " input').each( \n")
                .append("     function(i) { if( this.checked ) allText = allText +  $(this).parent().contents().text() + \", \" ; }\n")
                .append("  );\n")
                .append("  return allText;\n")
                .append("};\n");

        // Listen for field change - change
        js.append("$( document ).ready(function() {\n")
                .append("$('#VB_DATA_" + FieldName + " input').change( function() { window['validate_DATA_")
                .append(FieldName).append("_event'](); } ); ")
                .append("} );\n");

        return ScriptElements.javaScriptInline(js.toString());
    }

    public String renderItemEdit() {
        // Once updateValue has queued changes, options are marked from lastCheckedCategories
        // instead of the relation table; with "0,3,5", rows 3 and 5 get the DataID and the others
        // get null, so the posted choice is shown.
        if (needsDatabaseUpdate) {
            sqlValueEdit = "SELECT LookupID, Value, IF(LookupID IN (" + lastCheckedCategories + ")," + c.DataID + ",null) as DataID" + " FROM " + lookupTablename + " WHERE IsActive=1"
                    + " AND FeltID=" + FeltID
                    + " ORDER BY SortOrder";
        }
        return ElementInput.renderMultiSelectCheckBoxes(getFieldName(), sqlValueEdit, c.getConnection()) + getJsFunctions();
    }

    /**
     * After updateValue, FieldValue holds the number of posted IDs, not their texts.
     */
    public String renderItemShowShort() {
        return getFieldValue();
    }

    /**
     * Ved kommando 13 vises teksten i lookup (value = værdi) via join til relationstabellen.
     *
     * @see Field#getSelectFormattedSQL
     */
    public String getSelectFormattedSQL(String tablename) {
        // In crosstab mode the lookup text comes from the table joined in by getJoinSQL.
        if (c.COMMAND == Command.COMMAND_XTAB) {
            return "formfieldlookup.Value";
        } else {
            return super.getSelectFormattedSQL(tablename);
        }
    }

    /** Ved kommando 13 tilføjes join til multiselect relationen og lookup - dog kun med value - altså værdien - ikke key.
     * @see Field#getJoinSQL
     */
    public String getJoinSQL(String tablename) {
        if (c.COMMAND == Command.COMMAND_XTAB) {
            // The join yields one row per selected option, so a record with two selections takes
            // part twice in the crosstab.
            String cat = tablename + "_categoryrelation";
            return " JOIN " + cat + " ON " + cat + ".DataID" + " = " + tablename + ".DataID AND " + cat + ".FeltID=" + FeltID
                    + " JOIN formfieldlookup ON formfieldlookup.LookupID = " + cat + ".LookupID AND formfieldlookup.FeltID = " + FeltID;
        } else {
            return super.getJoinSQL(tablename);
        }
    }


    public String renderItemSearchField(int i) {
        // The select box's name carries the index i, pairing it with the operator box of the same
        // index.
        return getSelectBox(HttpNames.QUERY_VALUE_PREFIX + i, "", sqlSearchList, true);
    }

    public String renderItemSearchOperator(int i) {
        return ElementInput.htmlOperatorCategory(HttpNames.QUERY_OPERATOR_PREFIX + i);
    }

    /**
     * Filled by updateValue and deleteDeprecatedItems; it is handed out as the same object, not as
     * a copy.
     */
    Vector sqlUpdates = new Vector();

    /**
     * Metoden henter sqlkald fra updateValue-metoden.
     *
     * @see Field#getSqlUpdateDatabaseRecords
     */
    public Vector getSqlUpdateDatabaseRecords(Security s, Command c) {
        // Holds statements only after updateValue has run for this instance.
        return sqlUpdates;
    }

    /** Henter LookupID for de aktuelt valgte værdier
     */
    private Hashtable getListOfSelectedLookupID() {
        // Used as a set of stored LookupIDs. The keys are strings so that they match the
        // CategoryID strings built in updateValue.
        Hashtable listOfLookupSelected = new Hashtable();

        Connection conn = c.getConnection();
        ResultSet rs = null;
        try {
            rs = conn.createStatement().executeQuery(getSqlShow());
            while (rs.next()) {
                listOfLookupSelected.put("" + rs.getInt(1), "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On error the set may be empty, so updateValue then treats every posted ID as new.
            return listOfLookupSelected;
        } finally {
            DbClose.close(rs);
        }

        return listOfLookupSelected;
    }

    /** send sletninger af ting man har fravalgt
     */
    private void deleteDeprecatedItems(Hashtable listSelected) {
        // An empty set means nothing was deselected, so no statement is queued.
        if (!listSelected.isEmpty()) {
            // The leading "0" gives the list a first element to append to; with 4 and 9 left over,
            // it becomes "0,4,9", in enumeration order.
            String deleteList = "0";
            Enumeration itemsToDelete = listSelected.keys();
            while (itemsToDelete.hasMoreElements()) {
                deleteList += "," + (String) itemsToDelete.nextElement();
            }
            String sql = "DELETE FROM " + relation + " WHERE FeltID = " + FeltID + " AND DataID = " + c.DataID + " AND LookupID IN (" + deleteList + ")";
            sqlUpdates.add(sql);
            needsDatabaseUpdate = true;
        }
    }

    boolean updateInProgress = false;
    /**
     * Starts with "0" so that the IN lists built from it are valid even when nothing is checked.
     */
    StringBuilder lastCheckedCategories = new StringBuilder("0");

    public boolean updateValue(String newValue) {
        updateInProgress = true;
        // The stored selection; any entries still in it after the loop are the deselected options
        // and are deleted.
        Hashtable listSelected = getListOfSelectedLookupID();

        if (newValue != null) {
            // The IDs are posted separated by spaces, for example "3 5".
            String[] idList = newValue.split(" ");
            String CategoryID = "";
            for (int i = 0; i < idList.length; i++) {
                CategoryID = "" + Parser.getInteger(idList[i]);
                lastCheckedCategories.append("," + CategoryID);
                // Trace: with {3,4} stored and "3 5" posted, 3 is found and removed, 5 gets an
                // INSERT, and 4 remains for the DELETE; lastCheckedCategories becomes "0,3,5".
                if (!listSelected.containsKey(CategoryID)) {
                    String sql = "INSERT INTO " + relation + " (FeltID,DataID,LookupID) VALUES (" + FeltID + "," + c.DataID + "," + CategoryID + ")";
                    sqlUpdates.add(sql);
                    needsDatabaseUpdate = true;
                }
                listSelected.remove(CategoryID);
            }
            // A count such as "2" is stored so that validation sees a required field as filled.
            FieldValue = "" + idList.length; // Vigtigt for at valideringen finder vitale felter udfyldt
        } else {
            // With no value posted, all stored selections remain in listSelected and are deleted.
            FieldValue = "0"; // Vigtigt for at valideringen finder vitale felter udfyldt
        }

        deleteDeprecatedItems(listSelected);
        return true;
    }

    /**
     * Looks up texts by ID without the IsActive filter, so inactive options still get a text.
     */
    public String getSqlDisplayValues(String keyList) {
        return "SELECT " + lookupTablename + ".LookupID, " + lookupTablename + ".Value"
                + " FROM " + lookupTablename
                + " WHERE " + lookupTablename + ".FeltID=" + FeltID
                + " AND " + lookupTablename + ".LookupID IN (" + keyList + ")"
                + " ORDER BY " + lookupTablename + ".SortOrder";
    }

    /** The method translates a new value to a display value for the field.
     */
    public String translateDisplayValue(String newValueList) {
        // An empty or missing list returns "" without querying.
        if (Parser.isEmpty(newValueList)) return "";

        // "3 5" becomes "0,3,5"; the leading 0 keeps the IN list valid.
        StringBuilder keyList = new StringBuilder("0");
        String[] keys = newValueList.split(" ");
        for (int i = 0; i < keys.length; i++) {
            keyList.append("," + Parser.getInteger(keys[i]) + "");
        }

        StringBuilder s = new StringBuilder();
        String sql = getSqlDisplayValues(keyList.toString());
        ResultSet rs = null;
        try {
            rs = c.getConnection().createStatement().executeQuery(sql);
            while (rs.next()) {
                s.append(rs.getString(2)).append(", ");
            }
            // The trailing separator is kept, for example "Red, Blue, ".
            return s.toString();
        } catch (Exception e) {
            // An error returns this text rather than throwing an exception.
            return "ERROR retriving values";
        } finally {
            DbClose.close(rs);
        }
    }

    /** Opretter relationstabellen
     */
    private void createRelatedTable(String datatablename, Connection conn) throws SQLException {
        // A failed creation is caught here, so the following create or update of the field
        // definition still proceeds.
        try {
            DbStructure.executeCreateTableMultiRelations(datatablename, conn);
        } catch (SQLException ex) {
            String error = datatablename + " for " + c.tablename + " not created";
        }
    }

    public String executeFieldDefinitionCreate() throws SQLException {
        // The relation table is created before the superclass handles the field definition.
        createRelatedTable(c.tablename, c.getConnection());
        return super.executeFieldDefinitionCreate();
    }

    public String executeFieldDefinitionUpdate(String fieldDefinition) throws SQLException {
        createRelatedTable(c.tablename, c.getConnection());
        return super.executeFieldDefinitionUpdate(fieldDefinition);
    }
}
