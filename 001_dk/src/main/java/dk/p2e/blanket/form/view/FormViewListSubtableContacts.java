/*
 * Lists the contact rows attached to records of the command's table, as one of the subtable list
 * views. The constructor sets the link command, createFields declares the columns, and
 * collectDataList builds the SELECT, FROM, WHERE, ORDER and LIMIT pieces from the command's
 * filters and the user's name restrictions. It then hands them to collectDataListPopulateFields on
 * the base class. Each column name declared in createFields is also produced by the select list in
 * collectDataList.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Factory;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.HttpNames;

/**
 * Render an HTML page containing the contacts linked to the table that Command is bound to.
 */
public class FormViewListSubtableContacts extends FormViewListSubtable {

    public FormViewListSubtableContacts(Command _command, Security _security) {
        super(_command, _security);
        // The inherited commandLinkReplace holds the command=value pair that names the contact
        // command.
        commandLinkReplace = HttpNames.COMMAND + "=" + HttpNames.COMMAND_NAME;
    }

    @Override
    public String getHeaderTitle() {
        int sagID = command.SagID;
        return ElementContent.wrapTableHeader(sagID, getSolutionName(), command.language.HeaderContacts);
    }

    /**
     * Create fields to collect data for this list.
     */
    @Override
    protected void createFields() {
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, "&nbsp;", "DataID", true, false, 1000));
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, command.language.InfoResume, "Resume", true, true, 30));
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, command.language.InfoField, "FeltNavn", true, true, 30));
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, command.language.ContactName, "ContactName", true, true, 30));
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, command.language.ContactEmail, "ContactEmail", true, true, 34));
        // FeltID is selected under this alias in collectDataList and kept as a hidden column
        // rather than a displayed one.
        fields.add(Factory.SystemFieldFactoryNoSecurityHidden(command, "FeltID", 1000));
    }

    /**
     * Collect the list of contacts for this DataID the user has access to
     */
    @Override
    protected void collectDataList() throws Exception {
        String datatable = command.tablename;
        String listtable = command.tablename + DbNames.CONTACTS_POSTFIX;
        // A filter reference such as tablename.ContactName becomes
        // tablename+CONTACTS_POSTFIX.ContactName, so it points at the joined contacts table
        // instead of the data table; the sort order gets the same rewrite.
        String listWhere = command.getWhereList().replace(".Contact", DbNames.CONTACTS_POSTFIX + ".Contact");
        String listOrder = command.getSortOrderSQL().replace(".Contact", DbNames.CONTACTS_POSTFIX + ".Contact");
        String listLimit = command.getLimitSQL();
        // Keeps only contacts whose FeltID is among the fields that nameRestrictions allows for
        // this SagID.
        String whereSecurity = listtable + ".FeltID IN (" + security.nameRestrictions.getQueryParameter(command.SagID) + ")";
        String whereSearch = mainWhere + " AND " + listWhere;

        if (whereSearch.equals("")) whereSearch = "1=1";

        String sqlSelect = listtable + ".DataID AS DataID, Resume, FeltNavn, ContactName, ContactEmail" + "," + listtable + ".FeltID AS FeltID";
        // The join on DataID ties each contact to its master record, and the join to FORMFELT on
        // FeltID supplies FeltNavn for the field column.
        String sqlFrom = listtable + " JOIN " + datatable + " ON " + listtable + ".DataID = " + datatable + ".DataID" + " JOIN " + DbNames.FORMFELT + " ON " + listtable + ".FeltID = " + DbNames.FORMFELT + ".FeltID";
        String sqlWhere = "(" + getWhereSecurityMasterRecords(listtable, whereSecurity) + ") AND (" + whereSearch + ")";

        collectDataListPopulateFields(sqlSelect, sqlFrom, sqlWhere, listOrder, listLimit);

    } // collectDataList
}
