/*
 * Lists the open tasks attached to records of the command's table, limited to fields the user's
 * task restrictions allow. The constructor sets the link command, and createFields declares title,
 * assignee, due, status and field columns. collectDataList rewrites the command's filter and sort
 * onto the task table, adds the security and status conditions and the joins, and passes the
 * pieces to collectDataListPopulateFields. showList is overridden but only delegates to the base
 * class.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Factory;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.HttpNames;

import java.util.Hashtable;

/**
 * Render an HTML page containing the tasks linked to the table that Command is bound to.
 */
public class FormViewListSubtableTasks extends FormViewListSubtable {

    public FormViewListSubtableTasks(Command _command, Security _security) {
        super(_command, _security);
        // The inherited commandLinkReplace holds the command=value pair that names the task
        // command.
        commandLinkReplace = HttpNames.COMMAND + "=" + HttpNames.COMMAND_TASK;
    }

    @Override
    public String getHeaderTitle() {
        int sagID = command.SagID;

        return ElementContent.wrapTableHeader(sagID, getSolutionName(), command.language.HeaderTask);
    }

    @Override
    public StringBuilder showList(Hashtable parameters) {

        // No task-specific handling happens here; the parameters pass unchanged to the base list
        // rendering.
        return super.showList(parameters);
    }

    /**
     * Create fields to collect data for this list.
     */
    @Override
    protected void createFields() {
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, "&nbsp;", "DataID", true, false, 1000));
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, command.language.InfoResume, "Resume", true, true, 30));
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, command.language.InfoField, "FeltNavn", true, true, 30));
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, command.language.TaskTitle, "TaskTitle", true, true, 30));
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, command.language.TaskSolveBy, "TaskSolveBy", true, true, 63));
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, command.language.TaskSolveAt, "TaskSolveAt", true, true, 20));
        fields.add(Factory.SystemFieldFactoryNoSecurity(command, command.language.TaskStatus, "TaskStatus", true, true, 111));
        // FeltID is selected under this alias and kept as a hidden column.
        fields.add(Factory.SystemFieldFactoryNoSecurityHidden(command, "FeltID", 1000));
    }

    /**
     * Collect the list of open tasks for this DataID the user has access to
     */
    @Override
    protected void collectDataList() throws Exception {
        String datatable = command.tablename;
        String listtable = command.tablename + DbNames.TASKLIST_POSTFIX;
        // Task column references such as tablename.TaskTitle become
        // tablename+TASKLIST_POSTFIX.TaskTitle, so they address the task table; the sort order
        // gets the same rewrite.
        String listWhere = command.getWhereList().replace(".Task", DbNames.TASKLIST_POSTFIX + ".Task");
        String listOrder = command.getSortOrderSQL().replace(".Task", DbNames.TASKLIST_POSTFIX + ".Task");
        String listLimit = command.getLimitSQL();
        // Beyond the per-SagID field restriction, only rows with TaskStatus below 3 are kept, so
        // status values 3 and up are excluded from this list.
        String whereSecurity = listtable + ".FeltID IN (" + security.taskRestrictions.getQueryParameter(command.SagID) + ")" + " AND " + "TaskStatus < 3";
        String whereSearch = mainWhere + " AND " + listWhere;

        if (whereSearch.equals("")) whereSearch = "1=1";

        String sqlSelect = listtable + ".DataID AS DataID, Resume, FeltNavn, TaskTitle, TaskSolveBy, TaskSolveAt, TaskStatus" + "," + listtable + ".FeltID AS FeltID";
        // The join on DataID links each task to its master record, and the join to FORMFELT on
        // FeltID provides FeltNavn.
        String sqlFrom = listtable + " JOIN " + datatable + " ON " + listtable + ".DataID = " + datatable + ".DataID" + " JOIN " + DbNames.FORMFELT + " ON " + listtable + ".FeltID = " + DbNames.FORMFELT + ".FeltID";
        String sqlWhere = "(" + getWhereSecurityMasterRecords(listtable, whereSecurity) + ") AND (" + whereSearch + ")";

        collectDataListPopulateFields(sqlSelect, sqlFrom, sqlWhere, listOrder, listLimit);
    } // collectDataList
}
