/*
 * Exposes the status master of a record's status as a virtual, searchable list column. getJoinSQL
 * joins the record to formstatus and sharestatusmaster, getSelectSQL reads the master name through
 * that join, and getFieldDefinitionSQL gives the master ID. Search uses a select of all status
 * masters, and edit shows the same output as show.
 */
package dk.p2e.blanket.form.fields.system;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;

public class FieldSystemStatusMaster extends Field {

    public FieldSystemStatusMaster() {
        isTypeReference = true;
        isSearchable = true;
        isInLists = true;
        isValueVirtual = true;
    }

    /**
     * Selects the status master name, available through the join from
     * getJoinSQL.
     *
     * @param tablename
     * @return
     */
    @Override
    public String getSelectSQL(String tablename) {
        // StatusMaster resolves only through the joins from getJoinSQL, so this select relies on
        // them being present in the same query.
        return "StatusMaster as " + FieldName;
    }

    @Override
    public String getJoinSQL(String tablename) {
        // These are inner joins, so records whose StatusID has no formstatus row, or whose status
        // has no master, drop out of the result.
        return " JOIN formstatus ON " + tablename + ".StatusID = "
                + "formstatus.StatusID "
                + " JOIN sharestatusmaster ON formstatus.StatusMasterID = sharestatusmaster.StatusMasterID";
    }

    /**
     * Only used for daisychaining
     *
     * @param tablename
     * @return
     */
    @Override
    public String getFieldDefinitionSQL(String tablename) {
        // Gives the master ID rather than the name, matching the StatusMasterID column of the
        // search select.
        return "sharestatusmaster.StatusMasterID";
    }

    @Override
    public String renderItemSearchField(int i) {
        String sql = "SELECT StatusMasterID, StatusMaster FROM " + DbNames.STATUSMASTER;
        return ElementInput.renderSelectBox(HttpNames.QUERY_VALUE_PREFIX + i, "", sql, c.getConnection(), true);
    }

    @Override
    public String renderItemEdit() {
        // Edit mode shows the read-only value.
        return renderItemShow();
    }
}
