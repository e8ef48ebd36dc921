/*
 * Lists the files attached to records of the command's table, restricted to files the user may see
 * that are endorsed and not deleted. The constructor sets the link command and createFields
 * declares the columns. collectDataList rewrites the command's filter and sort clauses onto the
 * files table, adds the security condition and joins, and passes the pieces to
 * collectDataListPopulateFields. The FileName value is built so that it carries the row ID with
 * the name.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Factory;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.HttpNames;

/**
 * Render an HTML page containing the files linked to the table that Command is bound to.
 */
public class FormViewListSubtableFiles extends FormViewListSubtable {

    public FormViewListSubtableFiles(Command _command, Security _security) {
        super(_command, _security);
        // The inherited commandLinkReplace holds the command=value pair that names the file
        // command.
        commandLinkReplace = HttpNames.COMMAND + "=" + HttpNames.COMMAND_FILE;
    }

    @Override
    public String getHeaderTitle() {
        int sagID = command.SagID;

        return ElementContent.wrapTableHeader(sagID, getSolutionName(), command.language.HeaderFiles);
    }

    /**
     * Create fields to collect data for this list.
     */
    @Override
    protected void createFields() {
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, "&nbsp;", "DataID", true, false, 1000));
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, command.language.InfoResume, "Resume", true, true, 30));
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, command.language.InfoField, "FeltNavn", true, true, 30));
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, command.language.FieldFileName, "FileName", true, true, 121));
        // This column reads the same FileName value as the column above, under the file type label
        // and a different trailing number.
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, command.language.FieldFileType, "FileName", true, true, 120));
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, "V", "FileVersion", true, true, 10));
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, command.language.FieldFileSize, "FileSize", true, true, 122));
        // FeltID comes from the select alias and stays hidden.
        fields.add(Factory.SystemFieldFactoryNoSecurityHidden(command, "FeltID", 1000));
    }

    /**
     * Collect the list of files for this DataID the user has access to
     */
    @Override
    protected void collectDataList() throws Exception {
        String datatable = command.tablename;
        String listtable = command.tablename + DbNames.FILES_POSTFIX;
        // Moves file column references onto the files table: tablename.FileName in a filter or
        // sort becomes tablename+FILES_POSTFIX.FileName.
        String listWhere = command.getWhereList().replace(".File", DbNames.FILES_POSTFIX + ".File");
        String listOrder = command.getSortOrderSQL().replace(".File", DbNames.FILES_POSTFIX + ".File");
        String listLimit = command.getLimitSQL();
        // Besides the field restriction for this SagID, a row must have IsEndorsed=1 and
        // IsDeleted=0, so unendorsed or deleted files never appear in the list.
        String whereSecurity = listtable + ".FeltID IN (" + security.fileRestrictions.getQueryParameter(command.SagID) + ")"
                + " AND IsEndorsed=1 AND IsDeleted=0";
        String whereSearch = mainWhere + " AND " + listWhere;

        if (whereSearch.equals("")) whereSearch = "1=1";

        // This is to display clickable link
        String filenameSelect = "CONCAT(" + listtable + ".ID,'@'," + listtable + ".FileName) AS FileName";
        String sqlSelect = listtable + ".DataID AS DataID, Resume, FeltNavn, " + filenameSelect + ", FileVersion, FileSize" + "," + listtable + ".FeltID AS FeltID";
        // Joins the data table on DataID to reach the master record and FORMFELT on FeltID to get
        // FeltNavn.
        String sqlFrom = listtable + " JOIN " + datatable + " ON " + listtable + ".DataID = " + datatable + ".DataID" + " JOIN " + DbNames.FORMFELT + " ON " + listtable + ".FeltID = " + DbNames.FORMFELT + ".FeltID";
        String sqlWhere = "(" + getWhereSecurityMasterRecords(listtable, whereSecurity) + ") AND (" + whereSearch + ")";

        collectDataListPopulateFields(sqlSelect, sqlFrom, sqlWhere, listOrder, listLimit);

    } // collectDataList
}
