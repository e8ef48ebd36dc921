package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Factory;
import dk.p2e.blanket.form.handler.ViewHandler;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.MenuBuilder;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.blanket.statistics.FischerTest;
import dk.p2e.util.DoubleStringVector;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The idea with view statistics is to provide a semi-automatic way to administer the reports provided. These reports allow for
 * users with different views on the same record to collect statistics per view. In this way on might compare one set of data
 * to another by filtering the recordset with a users view and aggregate data. This would not be possible if the comparision
 * was between different anonymous filters.
 * <p/>
 * This class overiddes the showList and use a special way of creating a query upon the recordset, based upon the views available
 * to the current user. Then the Fisher exact test is aggregated from information drawn from the database based upon these
 * views, and returned for display among the other blanket details.
 *
 */

public class FormViewStatisticsFischerExact extends FormViewList {

    /**
     * @param command  the command class implemented in the servlets doGet method
     * @param security the security class for managing visibility
     */
    public FormViewStatisticsFischerExact(Command command, Security security) {
        super(command, security);
    }

    public FormViewStatisticsFischerExact() {
        super();
    }

    /**
     * The heavy lifting of the method
     *
     * @param parameters containing the start record and other incomming parameters
     * @return an HTML page
     */
    public StringBuilder showList(Hashtable parameters) {
        StringBuilder page = new StringBuilder();

        if (!command.flagNoLinks
                && !command.flagInclude) {
            page.append(MenuBuilder.getListMenu(command, security));
        }

        page.append(ElementContent.getContentStart());

        if (Policy.doListShowNameHeader) {
            page.append(getHeaderTitle(command.language.HeaderStatFischer));
        }

        int group1 = Parser.getInteger((String) parameters.get(HttpNames.STATISTIC_GROUP1));
        int group2 = Parser.getInteger((String) parameters.get(HttpNames.STATISTIC_GROUP2));
        int group3 = Parser.getInteger((String) parameters.get(HttpNames.STATISTIC_GROUP3));
        int group4 = Parser.getInteger((String) parameters.get(HttpNames.STATISTIC_GROUP4));

        String variable = (String) parameters.get(HttpNames.STATISTIC_PARAM);

        // either 0,0,0,0 or 0,0,variable
        boolean doVariable = !Parser.isEmpty(variable);
        // The selector is shown until the chosen mode is complete. Without a variable, all four
        // views must be non-zero. With a variable, only views 1 and 2 are needed. A view id of 0
        // means no view was chosen.
        if (((group1 == 0 || group2 == 0 || group3 == 0 || group4 == 0) && !doVariable)
                ||
                ((group1 == 0 || group2 == 0) && doVariable)
                ) {
            page.append(showSelector(group1, group2, group3, group4));
        } else {

            fields.parseFeltDefinition(security, command, 0);

            FischerTest test;
            if (doVariable) {
                test = getData(group1, group2, variable);
            } else {
                test = getData(group1, group2, group3, group4);
            }
            page.append(showResults(test));
        }
        // Inserted at position 0 after the body is built, so the script imports come before the
        // menu and content start.
        page.insert(0, ScriptElements.jsImports(command));
        page.append(ElementContent.getContentEnd());

        return page;
    }

    /**
     * This method renders the page where the user special Fishers exact test using the special methods reporting
     * on views instead of filters.
     *
     * @param group1 the id of the 1st view (or 0 if none)
     * @param group2 the id of the 2nd view (or 0 if none)
     * @param group3 the id of the 3rd view (or 0 if none)
     * @param group4 the id of the 4th view (or 0 if none)
     * @return the HTML page
     */
    public StringBuilder showSelector(int group1, int group2, int group3, int group4) {

        // If the view list cannot be read, the whole selector is replaced by one error message and
        // the failure is logged for the current user.
        Vector keys;
        Vector elements;
        // get views for current user
        try {
            DoubleStringVector views = ViewHandler.getSimpleViewList(security.getUserID(), command);
            keys = views.getKeys();
            elements = views.getElements();
        } catch (Exception e) {
            EventHandler.addEventSolutionError("Statistical error collecting views", command, this, e, security.getUserID());
            return new StringBuilder(ElementContent.wrapErrorMessage("A problem occured while collecting views"));
        }

        // The first form picks one view per cell of the 2x2 table, so each cell count is taken
        // from its own view.
        StringBuilder form1 = new StringBuilder(20000);
        form1.append(ElementContent.wrapTableHeaderRow(command.language.HeaderStatFischer + " " + "gridcell", 2));
        form1.append(getViewSelectorRow("n(1,1)", HttpNames.STATISTIC_GROUP1, keys, elements, group1));
        form1.append(getViewSelectorRow("n(1,2)", HttpNames.STATISTIC_GROUP2, keys, elements, group2));
        form1.append(getViewSelectorRow("n(2,1)", HttpNames.STATISTIC_GROUP3, keys, elements, group3));
        form1.append(getViewSelectorRow("n(2,2)", HttpNames.STATISTIC_GROUP4, keys, elements, group4));
        form1.append(getViewSubmitRow());


        // The second form crosses two populations with one boolean or category field. It reuses
        // the GROUP1 and GROUP2 parameter names, so the same two views stay selected in both
        // forms.
        StringBuilder form2 = new StringBuilder(20000);
        form2.append(ElementContent.wrapTableHeaderRow(command.language.HeaderStatFischer + " " + "variable", 2));
        form2.append(getViewSelectorRow("Group 1", HttpNames.STATISTIC_GROUP1, keys, elements, group1));
        form2.append(getViewSelectorRow("Group 2", HttpNames.STATISTIC_GROUP2, keys, elements, group2));
        String fieldQuery = getFieldSql(command.SagID);
        Systemout.printsql(fieldQuery);
        form2.append(ElementContent.wrapTableRow(
                ElementContent.wrapTableCellValue(command.language.ReportParameter)
                        + ElementContent.wrapTableCellValue(
                        ElementInput.renderSelectBox(
                                HttpNames.STATISTIC_PARAM,
                                "",
                                fieldQuery,
                                conn, false
                        )
                )
        ));
        form2.append(getViewSubmitRow());

        StringBuilder formAll = new StringBuilder(20000);
        formAll.append(ElementContent.wrapFormGet(ElementContent.wrapTableGrid(form1.toString(),StyleNames.TABLE_STATISTICS)));
        formAll.append(ElementContent.wrapFormGet(ElementContent.wrapTableGrid(form2.toString(),StyleNames.TABLE_STATISTICS)));
        return formAll;
    }

    /**
     * The hidden command and SagID fields make the GET request come back to this statistics view
     * for the same form.
     */
    private String getViewSubmitRow() {
        StringBuilder form = new StringBuilder();
        form.append(ElementContent.wrapTableRow(
                ElementContent.wrapTableCellValue("")
                        + ElementContent.wrapTableCellValue(
                        ElementInput.htmlSubmitButton(command.language.ReportSubmit).toString()
                )
        ));
        form.append(ElementInput.htmlHidden("command", HttpNames.COMMAND_STAF));
        form.append(ElementInput.htmlHidden("SagID", SagID));
        return form.toString();
    }

    private String getViewSelectorRow(String postTitle, String HttpGroupIdentifier, Vector keys, Vector elements, int selected) {
        return ElementContent.wrapTableRow(
                ElementContent.wrapTableCellValue(command.language.StatisticsPopulation + " " + postTitle)
                        + ElementContent.wrapTableCellValue(
                        ElementInput.renderSelectBox(HttpGroupIdentifier, "" + selected, elements, keys)
                )
        );
    }

    /**
     * Option values encode the field for getData(int, int, String). A boolean gives "system@name"
     * (one "@"). A category option gives "system@name@LookupID@value" (three "@"). Only top-level
     * boolean fields (ParentFeltID=0) are offered. The ORDER BY sorts the whole UNION by display
     * name.
     */
    private String getFieldSql(int SagID) {
        String booleans = "SELECT CONCAT(FeltSystemNavn,'@',FeltNavn) as FeltID, FeltNavn"
                + " FROM " + DbNames.FORMFELT
                + " JOIN " + DbNames.DATATYPE + " ON " + DbNames.DATATYPE + ".FeltTypeID = " + DbNames.FORMFELT + ".FeltTypeID"
                + " WHERE " + DbNames.DATATYPE + ".FeltTypeID = " + Factory.FIELDTYPE_BOOLEAN
                + " AND SagID=" + command.SagID
                + " AND ParentFeltID=0";
        String categories =
                " UNION SELECT CONCAT(FeltSystemNavn,'@',FeltNavn,'@',LookupID,'@',Value) as FeltID,"
                        + " CONCAT(FeltNavn,': ',Value) as FeltNavn"
                        + " FROM " + DbNames.FORMFELT
                        + " JOIN " + DbNames.FORMFELTLOOKUP + " ON " + DbNames.FORMFELTLOOKUP + ".FeltID = " + DbNames.FORMFELT + ".FeltID"
                        + " WHERE " + DbNames.FORMFELT + ".SagID=" + command.SagID
                        + " AND FeltTypeID=" + Factory.FIELDTYPE_CATEGORIES;

        return booleans + categories + " ORDER BY FeltNavn";
    }

    /**
     * Definition of the pages to show
     *
     * @param fischer the fischers exact object holding the whole test
     * @return a HTML page
     */
    public StringBuilder showResults(FischerTest fischer) {
        StringBuilder page = new StringBuilder(20000);

        // If the p-value cannot be computed, only the exception message is returned, and no table
        // is drawn.
        double p = 0;
        try {
            p = fischer.getP();
        } catch (Exception e) {
            e.printStackTrace();
            return page.append(e.getMessage());
        }

        page.append("<h3>Result matrix</h3>");
        page.append("<table class='"+StyleNames.TABLE_STATISTICS+"'>");
        // Columns are titled by titles[0..1] and rows by titles[2..3]. The last column and the
        // last row hold the marginal sums, and the corner holds n.
        page.append("<tr><td></td><td>").append(titles[0]).append("</td><td>").append(titles[1]).append("</td><td></td></tr>");
        page.append("<tr><td>").append(titles[2]).append("</td><td>").append(fischer.n11).append("</td><td>").append(fischer.n12).append("</td><td>").append(fischer.n11 + fischer.n12).append("</td></tr>");
        page.append("<tr><td>").append(titles[3]).append("</td><td>").append(fischer.n21).append("</td><td>").append(fischer.n22).append("</td><td>").append(fischer.n21 + fischer.n22).append("</td></tr>");
        page.append("<tr><td></td><td>").append(fischer.n11 + fischer.n21).append("</td><td>").append(fischer.n12 + fischer.n22).append("</td><td>").append(fischer.n).append("</td></tr>");
        page.append("</table>");
        page.append("<br/>");

        // A fixed 0.05 threshold decides which of the two labels is shown.
        String result = p < 0.05 ? "accept / significant" : "reject / not significant";
        page.append("<h3>Test results</h3>");
        page.append("<ul>");
        page.append("<li>p-value: ").append(p);
        page.append("<li>").append(result);
        page.append("</ul>");
        page.append("<br/>");

        page.append("<h3>Datasources</h3>");
        page.append("<small>");
        // Each cell's WHERE clause is printed, so a count can be traced to the records behind it.
        page.append("<li>n(1,1):<small>").append(queries[0]).append("</small>");
        page.append("<li>n(1,2):<small>").append(queries[1]).append("</small>");
        page.append("<li>n(2,1):<small>").append(queries[2]).append("</small>");
        page.append("<li>n(2,2):<small>").append(queries[3]).append("</small>");
        page.append("</small>");
        page.append("<br/>");

        return page;
    }

    /**
     * Both arrays are filled by getData and read by showResults, so getData must run first on the
     * same instance.
     */
    String[] queries = new String[]{"", "", "", ""};
    String[] titles = new String[]{"", "", "", ""};

    /**
     * Each cell is the record count of one view's WHERE clause. The titles are fixed position
     * labels, because the four views need not share rows or columns.
     */
    public FischerTest getData(int group1, int group2, int group3, int group4) {
        queries[0] = ViewHandler.getSecureWhereFromView(group1, command, security);
        queries[1] = ViewHandler.getSecureWhereFromView(group2, command, security);
        queries[2] = ViewHandler.getSecureWhereFromView(group3, command, security);
        queries[3] = ViewHandler.getSecureWhereFromView(group4, command, security);
        titles[0] = "nx1";
        titles[1] = "nx2";
        titles[2] = "n1x";
        titles[3] = "n2x";
        return new FischerTest(
                getPopulationCount(queries[0]),
                getPopulationCount(queries[1]),
                getPopulationCount(queries[2]),
                getPopulationCount(queries[3])
        );
    }

    /**
     * Collects the relevant data from the database and compare two populations defined in advance of this call
     * with two dimensions within each population. The two dimensions are used for comparison between groups.
     *
     * @param population1 the id of the population one
     * @param population2 the id of the population two
     * @param variable    definition of values from the database
     * @return a model holding the Fishers exact test values
     */
    public FischerTest getData(int population1, int population2, String variable) {

        String population1query = ViewHandler.getSecureWhereFromView(population1, command, security);
        String population2query = ViewHandler.getSecureWhereFromView(population2, command, security);
        // The two population titles become the column headings of the result matrix.
        titles[0] = ViewHandler.getViewTitle(population1, command.getConnection());
        titles[1] = ViewHandler.getViewTitle(population2, command.getConnection());

        String filter1query;
        String filter2query;

        // The first "@" part must name a form field of the current SagID, or the request is
        // rejected before any SQL is built from it.
        if (!isFormField(variable.split("@")[0])) {
            throw new IllegalArgumentException("Unknown variable");
        }

        // a boolean field holds a single "@", a lookup field holds three
        if (!variable.contains("@") || variable.indexOf("@") == variable.lastIndexOf("@")) {
            String[] vParts = variable.split("@");
            filter1query = DbConnection.escapeSQL(vParts[0]) + "=1";
            filter2query = DbConnection.escapeSQL(vParts[0]) + "=0";
            titles[2] = StringEscapeUtils.escapeHtml(vParts[1]) + ": " + true;
            titles[3] = StringEscapeUtils.escapeHtml(vParts[1]) + ": " + false;
        } else {
            String[] vParts = variable.split("@");
            // LookupID passes through Parser.getInteger, so only a number enters the comparison.
            // The category value is used only in the HTML titles.
            filter1query = DbConnection.escapeSQL(vParts[0]) + " =  " + Parser.getInteger(vParts[2]);
            filter2query = DbConnection.escapeSQL(vParts[0]) + " <> " + Parser.getInteger(vParts[2]);
            titles[2] = StringEscapeUtils.escapeHtml(vParts[1]) + " equals " + StringEscapeUtils.escapeHtml(vParts[3]);
            titles[3] = StringEscapeUtils.escapeHtml(vParts[1]) + " is not " + StringEscapeUtils.escapeHtml(vParts[3]);
        }
        // Rows follow the variable and columns follow the population. queries[0] is population 1
        // with the first state and queries[1] is population 2 with the first state. For example,
        // with a boolean field, n(1,2) counts population 2 records where the field is 1.
        queries[0] = "(" + population1query + ") AND (" + filter1query + ")";
        queries[1] = "(" + population2query + ") AND (" + filter1query + ")";
        queries[2] = "(" + population1query + ") AND (" + filter2query + ")";
        queries[3] = "(" + population2query + ") AND (" + filter2query + ")";

        return new FischerTest(
                getPopulationCount(queries[0]),
                getPopulationCount(queries[1]),
                getPopulationCount(queries[2]),
                getPopulationCount(queries[3])
        );
    }

    /**
     * Returns the number of records in the database, given the populationQuery (where-statement)
     *
     * @param whereSql the where statement
     * @return the number of records related to the where statement
     */
    public int getPopulationCount(String whereSql) {
        // Counts every row of the form's table that matches the WHERE clause. No further
        // restriction is added here.
        System.out.println(whereSql);
        return DbConnection.dLookupInt("COUNT(*)", command.tablename, whereSql, conn);
    }

    /**
     * True only when the name is non-empty and a formfield row with that system name exists for
     * the current SagID.
     */
    private boolean isFormField(String fieldName) {
        return !Parser.isEmpty(fieldName)
                && !Parser.isEmpty(DbConnection.dLookup("FeltID", DbNames.FORMFELT,
                "FeltSystemNavn='" + DbConnection.escapeSQL(fieldName) + "' AND SagID=" + command.SagID,
                command.getConnection()));
    }

    /**
     * Prints four tables with equal margins. In the n(1,1), n(1,2), n(2,1), n(2,2) order of the
     * data source list, rows sum to 22 and 4, columns sum to 9 and 17, and n is 26. Only n(1,1)
     * steps from 9 down to 6.
     */
    public static void main(String[] args) {
        System.out.println(new FischerTest(9, 13, 0, 4).toString());
        System.out.println(new FischerTest(8, 14, 1, 3).toString());
        System.out.println(new FischerTest(7, 15, 2, 2).toString());
        System.out.println(new FischerTest(6, 16, 3, 1).toString());
    }

}
