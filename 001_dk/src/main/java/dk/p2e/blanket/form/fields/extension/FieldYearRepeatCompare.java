/*
 * Shows, above each field of a record being edited, the value that field had in an earlier
 * period's matching record. initialize finds that record through getCompareReference. It then
 * reads the record's values through getCompareFieldCollection and adds them to the live fields
 * through populateCompareValues. getCompareReference stores thisAnswerYear and initialize stores
 * lastAnswerYear, and wrapLastValues later prints both, so the lookups must run before any
 * wrapping.
 */
package dk.p2e.blanket.form.fields.extension;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.button.FieldButtonAction;
import dk.p2e.blanket.form.view.FormViewSingleCollection;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.Parser;

import java.util.Hashtable;

/**
 * Shows the values of the previous period above the fields of the current record.
 *  FieldConfig1: field holding the period (year) used for historic sorting
 *  FieldConfig2: space separated list of fields that must match the previous record
 *  FieldConfig3: fields to compare; if empty all question fields are shown
 */
public class FieldYearRepeatCompare extends FieldButtonAction {

    /**
     * No button action is set up; all the work is done in initialize.
     */
    @Override
    protected void initializeAction(Command c, Security s) {
    }

    /**
     * Set when FieldConfig3 is empty, so every question field gets the earlier value instead of
     * only the listed ones.
     */
    boolean displayAll = false;

    @Override
    public void initialize(Command c, Security s) {
        if (Parser.isEmpty(this.FieldConfig3)){
            displayAll = true;
        }

        // The comparison is only built in edit mode; in every mode the field itself ends up
        // hidden.
        if (c.itemEdit) {
            int compareDataID = getCompareReference();

            // Reads the period stored in the FieldConfig1 column of the found record.
            lastAnswerYear = DbConnection.dLookupInt(FieldConfig1, c.tablename, "DataID="+compareDataID, c.getConnection());

            // Wrappers are only added when a positive earlier period was found.
            if (lastAnswerYear > 0) {
                //hente feltvaerdier ud fra DataID og putte vaerdier i c.fields
                Hashtable<String,String> compareTo = getCompareFieldCollection(compareDataID);
                populateCompareValues(compareTo);
            }
        }
        this.showField = false;
    }

    /**
     * Period of the current record; it is set in getCompareReference and printed by
     * wrapLastValues.
     */
    int thisAnswerYear = 0;
    int lastAnswerYear = 0;

    /**
     * Builds a where clause, for example "YEAR < (2023)  AND REGION = 5 ORDER BY YEAR DESC", so
     * that the nearest earlier period with equal key values comes first.
     */
    private int getCompareReference(){
        StringBuilder where = new StringBuilder();

        thisAnswerYear = DbConnection.dLookupInt(this.FieldConfig1, c.tablename, "DataID=" + c.DataID, c.getConnection());
        where.append(FieldConfig1).append(" < (").append(thisAnswerYear).append(") ");

        // Keys must be separated by single spaces, and each key value is read as an integer.
        String[] keys = this.FieldConfig2.trim().split(" ");
        for(int i = 0; i < keys.length; i++){
            int keyValue = DbConnection.dLookupInt(keys[i], c.tablename, "DataID=" + c.DataID, c.getConnection());
            where.append(" AND ").append(keys[i]).append(" = ").append(keyValue);
        }

        String match = where.toString()  + " ORDER BY " + this.FieldConfig1 + " DESC";

        // The ORDER BY is carried inside the criteria string passed to the lookup.
        return DbConnection.dLookupInt("DataID" , c.tablename, match, c.getConnection());
    }

    /**
     * Loads the earlier record in show mode as the system user and returns its values keyed by
     * field name.
     */
    private Hashtable<String, String> getCompareFieldCollection(int compareDataID){
        Command cCompare = new Command(c.SagID, compareDataID, HttpNames.COMMAND_SHOW, true);
        cCompare.initialize();
        Security sSystem = SecurityFactory.getSystemUser();

        FormViewSingleCollection fc = new FormViewSingleCollection();
        Hashtable<String,String> result = fc.getCollection(cCompare, sSystem);

        // The separate command opened its own connection, which is closed once the values have
        // been read.
        cCompare.closeConnection();

        return result;
    }

    private void populateCompareValues(Hashtable<String,String> compareTo){
        FieldCollection fc = c.fields;

        for(int i = 0; i < fc.size(); i++) {
            Field f = (Field) fc.elementAt(i);

            if (compareTo.containsKey(f.FieldName)) {
                String content = compareTo.get(f.FieldName);

                // Stored reference IDs are turned into their display text before being shown.
                if (f.isTypeReference && Parser.isInteger(content)) {
                    content = f.translateDisplayValue(content);
                }

                // In the display-all mode only non-system fields with a positive question order
                // are wrapped.
                if(this.displayAll){
                    //hele tabellen vises (undtagen standard felter) --> kan blive uoverskueligt (display only)

                    if (f.isSystem == false && f.QuestionOrder > 0) {
                        f.addWrapper("", wrapLastValues(content), true);
                    }

                } else {
                    //kun de felter som er angivet i fieldconfig3 vises (display only)
                    if (this.FieldConfig3.contains(f.FieldName)){
                        // A field is shown when its name occurs anywhere in the FieldConfig3 text.
                        f.addWrapper("", wrapLastValues(content), true);
                    }
                }
            }
        }
    }

    /**
     * With periods 2022 and 2023 and content "a<b", this gives "<p class='lastPeriodValue'>2022:
     * a&lt;b</p><p class='nextPeriodValue'>2023:</p>".
     */
    private String wrapLastValues(String content){
        return "<p class='lastPeriodValue'>" + lastAnswerYear + ": " + escapeHtml(content) + "</p><p class='nextPeriodValue'>" + thisAnswerYear + ":</p>";
    }

    /**
     * Escapes the five HTML-special characters and turns null into an empty string.
     */
    private static String escapeHtml(String text){
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }
}
