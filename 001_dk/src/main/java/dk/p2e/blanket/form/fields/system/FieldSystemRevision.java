package dk.p2e.blanket.form.fields.system;

import dk.p2e.blanket.form.fields.basic.FieldNumberInteger;
import dk.p2e.blanket.form.objects.PageSelector;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.ElementInput;

/**
 * Revision counter: incremented in SQL on every update and shown with a log link when revisions
 * are enabled.
 */
public class FieldSystemRevision extends FieldNumberInteger {

    public FieldSystemRevision() {
        isSystem = true;
        isSearchable = false;
        PageID = PageSelector.SYSTEMPAGE;
        FieldDefault = "0";
        showField = true;
        editField = true;
        isQuickFilter = false;
    }

    @Override
    public String renderItemShow() {
        return getRevisionWithHistory();
    }

    @Override
    public String renderItemEdit() {
        // The hidden input posts the current value back; the stored value is only changed by
        // getUpdateSQL.
        return getRevisionWithHistory() + ElementInput.htmlHidden(getFieldName(), FieldValue);
    }

    @Override // Html value
    public String renderItemList() {
        return FieldValue;
    }

    @Override
    public String renderItemExport() {
        return FieldValue;
    }

    /**
     * Log link if enabled in table settings
     *
     * @return
     */
    private String getRevisionWithHistory() {
        if (c.getDefinition().DOREVISION && !c.flagNoLinks) {//No rev history link when links are disabled
            return ElementCommand.getRevisionLogLink(FieldValue,c);
        }
        return FieldValue;
    }

    @Override
    public String getFieldValue() {
        // An empty value is reported as "0", matching the value used on insert.
        if (FieldValue.equals("")) {
            return "0";
        }
        return FieldValue;
    }

    @Override
    public String getUpdateSQL(String tablename) {
        // Increments in the database rather than writing FieldValue, so concurrent saves each add
        // one.
        return FieldName + " = " + FieldName + " + 1 ";
    }
    /**
     * SQL value inserted when new record created.
     *
     * @return
     */
    public String getInsertValueSQL() {
        return "0";
    }

    /**
     * Any value is accepted.
     *
     * @param newValue
     * @return
     */
    @Override
    public boolean validateValue(String newValue) {
         return true;
    }

    /**
     * In order to set current rows to 1: UPDATE tablename SET Revision = 1
     * WHERE Revision = 0;
     *
     * @return
     */
    @Override
    public String getSqlUpdateDefinitions() {
        // Rows created before revisions start at 1 instead of 0.
        return "UPDATE " + c.tablename + " SET Revision = 1 WHERE Revision = 0;";
    }
}
