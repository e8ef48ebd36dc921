/*
 * Lists the e-mails attached to records of the command's table that the user's mail restrictions
 * allow. The constructor sets the link command, createFields declares subject, recipients, sender,
 * date and file columns, and collectDataList builds the query pieces for
 * collectDataListPopulateFields. Unlike the other subtable lists, this query does not join the
 * form field table, and no FeltNavn column is shown.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Factory;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.HttpNames;

/**
 * Render an HTML page containing the e-mails linked to the table that Command is bound to.
 */
public class FormViewListSubtableMails extends FormViewListSubtable {

    public FormViewListSubtableMails(Command _command, Security _security) {
        super(_command, _security);
        // The inherited commandLinkReplace holds the command=value pair that names the mail
        // command.
        commandLinkReplace = HttpNames.COMMAND + "=" + HttpNames.COMMAND_MAIL;
    }

    @Override
    public String getHeaderTitle() {
        int sagID = command.SagID;

        return ElementContent.wrapTableHeader(sagID, getSolutionName(), command.language.HeaderEmails);
    }

    /**
     * Create fields to collect data for this list.
     */
    @Override
    protected void createFields() {
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, "&nbsp;", "DataID", true, false, 1000));
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, command.language.InfoResume, "Resume", true, true, 30));
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, command.language.FieldMailSubj, "MailSubj", true, true, 30));
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, command.language.FieldMailToCC, "MailToCC", true, true, 34));
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, command.language.FieldMailFrom, "MailFrom", true, true, 34));
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, command.language.FieldMailDate, "MailDate", true, true, 22));
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, "A", "MailFile", true, true, 162));
        // FeltID is read from the select alias and kept hidden; it is also the column that the
        // security condition filters on.
        fields.add(Factory.SystemFieldFactoryNoSecurityHidden(command, "FeltID", 1000));
    }

    /**
     * Collect the list of e-mails for this DataID the user has access to
     */
    @Override
    protected void collectDataList() throws Exception {
        String datatable = command.tablename;
        String listtable = command.tablename + DbNames.MAILLIST_POSTFIX;
        // Filter references such as tablename.MailSubj become tablename+MAILLIST_POSTFIX.MailSubj,
        // so they address the mail list table; the sort order gets the same rewrite.
        String listWhere = command.getWhereList().replace(".Mail", DbNames.MAILLIST_POSTFIX + ".Mail");
        String listOrder = command.getSortOrderSQL().replace(".Mail", DbNames.MAILLIST_POSTFIX + ".Mail");
        String listLimit = command.getLimitSQL();
        // Restricts rows to FeltID values that mailRestrictions allows for the current SagID.
        String whereSecurity = listtable + ".FeltID IN (" + security.mailRestrictions.getQueryParameter(command.SagID) + ")";
        String whereSearch = mainWhere + " AND " + listWhere;

        if (whereSearch.equals("")) whereSearch = "1=1";

        // Every name in this select list matches a column declared in createFields, and FeltID is
        // aliased to stay unambiguous after the join.
        String sqlSelect = listtable + ".DataID AS DataID, Resume, MailSubj, MailToCC, MailFrom, MailDate, MailFile" + "," + listtable + ".FeltID AS FeltID";
        // Only the data table is joined, on DataID, because the mail columns need no field name
        // from FORMFELT.
        String sqlFrom = listtable + " JOIN " + datatable + " ON " + listtable + ".DataID = " + datatable + ".DataID" + "";
        String sqlWhere = "(" + getWhereSecurityMasterRecords(listtable, whereSecurity) + ") AND (" + whereSearch + ")";

        collectDataListPopulateFields(sqlSelect, sqlFrom, sqlWhere, listOrder, listLimit);

    } // collectDataList
}
