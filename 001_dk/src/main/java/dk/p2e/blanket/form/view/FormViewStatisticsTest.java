/*
 * Compares one parameter between two saved views (populations) with either Pearson's chi-square
 * test or Student's t test. showList reads the parameter, two view IDs and a test variant. It
 * calls responseResult when both IDs are positive and a parameter is given, and otherwise calls
 * responseSelect to build the GET selector form. responseResult resolves the parameter through
 * StatisticsGroup into a table, a column and a display name. It then picks the test and delegates
 * to the statistics interfaces, using a WHERE clause derived from each view by ViewHandler.
 * testType is instance state, set per request in showList and possibly replaced by auto-detection
 * in responseResult.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Factory;
import dk.p2e.blanket.form.fields.StatisticsGroup;
import dk.p2e.blanket.form.fields.StatisticsGroupQuery;
import dk.p2e.blanket.form.handler.ViewHandler;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.MenuBuilder;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.blanket.statistics.StatisticsChiInterface;
import dk.p2e.blanket.statistics.StatisticsTInterface;
import dk.p2e.util.DoubleStringVector;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Views for simple inequality testing methods, ala Student-t and Pearsons Chi2.
 * <p>
 */
public class FormViewStatisticsTest extends FormViewList {
    /** 
     * The FormViewStatisticsTest list construct.
     * @param command Command object
     * @param security Security object
     */
    public FormViewStatisticsTest(Command command, Security security) {
        super(command, security);
    }

    /* test type member, either chi2 or t */
    int testType = 0;

    public StringBuilder showList(Hashtable parameters) {
        // parameter to test
        final String param = DbConnection.escapeSQL((String) parameters.get(HttpNames.STATISTIC_PARAM));
        // Views count as selected only when their IDs are positive; anything else sends the user
        // to the selector.
        final int view1 = Parser.getInteger((String) parameters.get(HttpNames.STATISTIC_GROUP1));
        final int view2 = Parser.getInteger((String) parameters.get(HttpNames.STATISTIC_GROUP2));
        testType = Parser.getInteger((String) parameters.get(HttpNames.STATISTIC_VARIANT)); // maybe blank for auto
        final StringBuilder page = new StringBuilder(20000);
        if (!command.flagNoLinks && !command.flagInclude) {
        	page.append(MenuBuilder.getListMenu(command, security));
        }
        page.append(ElementContent.getContentStart());
        if (Policy.doListShowNameHeader) {
        	page.append(getHeaderTitle(command.language.HeaderStatTest));
        }

        // All three inputs must be present before any statistics run; otherwise the selection page
        // is shown.
        if( (view1 > 0) && (view2 > 0) && ( param != null ) )
        {
              page.append( responseResult( param, view1, view2 )); // post processing
        }
        else
        {
           page.append( responseSelect(security.getUserID() ) ); // selector/filter page
        }

        page.insert(0, ScriptElements.jsImports(command));
        page.append(ElementContent.getContentEnd());
        return page;
    }

    /* Display populations */
    private String responseSelect( int userId )  {
        final StringBuilder form = new StringBuilder();

        // keys holds the view IDs used as option values, and elements holds the view names shown
        // as labels, in matching order.
        Vector keys=null, elements=null;

        try {
            final DoubleStringVector views = ViewHandler.getSimpleViewList( userId, command);
            keys     = views.getKeys();     // ID
            elements = views.getElements(); // NAME

        }
         catch (final Exception e) {
              // A failure while loading views is logged with the user ID, and the error message
              // replaces the whole form.
              EventHandler.addEventSolutionError("Statistical error collecting views", command, this, e, userId);
              return ElementContent.wrapErrorMessage("A problem occured while collecting views");
         }
        
        form.append(ElementContent.wrapTableHeaderRow(command.language.StatisticsHeader,2));
        form.append(ElementContent.wrapTableRow( ElementContent.wrapTableCellValue(command.language.StatisticsPopulation+" 1")+
           ElementContent.wrapTableCellValue( ElementInput.renderSelectBox(HttpNames.STATISTIC_GROUP1, "", elements, keys))));
        form.append(ElementContent.wrapTableRow( ElementContent.wrapTableCellValue(command.language.StatisticsPopulation+" 2")+
           ElementContent.wrapTableCellValue( ElementInput.renderSelectBox(HttpNames.STATISTIC_GROUP2, "", elements, keys))));
        // The parameter list offers four fixed record columns, with labels starting "* ", plus
        // this form's top-level fields (ParentFeltID=0) whose data type has a StatisticTestType
        // above zero.
        String fieldList =  "SELECT 'ModifiedAt' as FeltID, '* Age last change' as FeltNavn "+
                            "UNION SELECT 'StatusSetAt' as FeltID, '* Age last state' as FeltNavn "+
                            "UNION SELECT 'CompletedAt' as FeltID, '* Age completion' as FeltNavn " +
                            "UNION SELECT 'Revision' as FeltID, '* Revisions' as FeltNavn " +
                            "UNION SELECT FeltID, FeltNavn FROM "+ DbNames.FORMFELT + " JOIN "+DbNames.DATATYPE+" ON " + DbNames.DATATYPE + ".FeltTypeID = " + DbNames.FORMFELT + ".FeltTypeID" +
                            " WHERE "+DbNames.DATATYPE+".StatisticTestType > 0 AND SagID="+ command.SagID + " AND ParentFeltID=0";

        // Each lookup value of a categories field becomes its own option. Its value joins the
        // field name, the lookup ID and the value with '@', and its label reads "Field: Value";
        // for example, field Color with lookup 3 and value Red gives "Color@3@Red".
        String categories =   " UNION SELECT CONCAT(FeltNavn,'@',LookupID,'@',Value) as FeltID, CONCAT(FeltNavn,': ',Value) as FeltNavn FROM " + DbNames.FORMFELT +
                            " JOIN "+DbNames.FORMFELTLOOKUP+" ON " + DbNames.FORMFELTLOOKUP +".FeltID = " + DbNames.FORMFELT + ".FeltID" +
                            " WHERE " + DbNames.FORMFELT+ ".SagID=" + command.SagID + " AND FeltTypeID="+Factory.FIELDTYPE_CATEGORIES;
        // The ORDER BY applies to the whole UNION, so fixed columns, fields and category values
        // are sorted together by label.
        fieldList +=categories+" ORDER BY FeltNavn";
        Systemout.printsql(fieldList);
        form.append(ElementContent.wrapTableRow( ElementContent.wrapTableCellValue(command.language.ReportParameter)+
                ElementContent.wrapTableCellValue( ElementInput.renderSelectBox(HttpNames.STATISTIC_PARAM, "", fieldList, conn,false))));

        // The values line up with the names: "0" Auto, "1" Chi2, "2" Student T, with "0"
        // preselected.
        String[] listValue= {"0","1","2"};
        String[] listNames= {"Auto","Chi2","Student T"};
        form.append(ElementContent.wrapTableRow( ElementContent.wrapTableCellValue(command.language.ReportVariant)+
                ElementContent.wrapTableCellValue( ElementInput.renderSelectBox(HttpNames.STATISTIC_VARIANT, "0", listNames, listValue,false))));
        form.append(ElementContent.wrapTableRow( ElementContent.wrapTableCellValue(command.language.ReportFormat)+
                ElementContent.wrapTableCellValue(ElementCommand.getFormatSelector())));
        form.append(ElementContent.wrapTableRow( ElementContent.wrapTableCellValue(""                     )+
                ElementContent.wrapTableCellValue(ElementInput.htmlSubmitButton(command.language.ReportSubmit).toString())));

        // The hidden command and SagID route the GET submission back to this view for the same
        // form.
        form.append( ElementInput.htmlHidden("command", HttpNames.COMMAND_STAT) );
        form.append( ElementInput.htmlHidden("SagID", SagID ));
        return ElementContent.wrapFormGet(ElementContent.wrapTableGrid(form.toString(), StyleNames.TABLE_STATISTICS));
    }

    /** viewId1 and viewId2 are view selections, paramName the parameter for the test */
    private String responseResult( String paramName, int viewId1, int viewId2 )
    {
        // The field definitions are parsed before the parameter is resolved and the views are
        // turned into conditions.
        fields.parseFeltDefinition(security, command, 0);

        // Each view ID becomes a WHERE clause that already includes the user's record
        // restrictions, one per compared population.
        final String whereGroup1= getSecureWhereFromView(viewId1);  // where clause for view/population/group
        final String whereGroup2= getSecureWhereFromView(viewId2);

        String paramSystem="";
        String paramDisplay="";
        String tablename = command.tablename;

        try {
            StatisticsGroupQuery sgq = StatisticsGroup.getQueryHandlerByID( command.tablename, paramName, conn);

            // The handler's suggested test type is used only when the user chose Auto (0); an
            // explicit choice is kept.
            if (testType==0) testType=sgq.getTestType(); // auto statistical test type
            tablename = sgq.getTablename();
            paramSystem= sgq.getSelectName();
            paramDisplay= sgq.getDisplayName();
        }
        catch (Exception e)
        {
        	EventHandler.addEventSolutionError("Statistical error collecting fields", command, this, e, security.getUserID());
            e.printStackTrace();
            return ElementContent.wrapErrorMessage("A problem occured while collecting fields");
        }

        try {
            // Only variant 1 runs chi-square, so 2 and any unexpected value run the t test; both
            // results are rendered with toHtml.
            if (testType==1) {
               // Pearsons chisquare test
               return StatisticsChiInterface.test( tablename,paramSystem,paramDisplay, whereGroup1, whereGroup2, command.getConnection()).toHtml();
            }
            else
            {
                // Student T test
               return StatisticsTInterface.test( tablename,paramSystem,paramDisplay, whereGroup1, whereGroup2, command.getConnection()).toHtml();
            }

        } catch (final Exception e) {
        	EventHandler.addEventSolutionError("Statistical calculation error", command, this, e, security.getUserID());
            return ElementContent.wrapErrorMessage("A problem occured while testing data");
        }
    } // responseResult

    /** Util. convert view ID selection into where clause
     *
     * @param viewId view ID
     * @return A SQL WHERE clause from selected view.
     */
    public String getSecureWhereFromView(int viewId) {
        // The lookup is delegated with this view's command and security, so the returned clause
        // reflects the current user's access.
        return ViewHandler.getSecureWhereFromView(viewId, command, security);
    }

} // FormViewStatisticsTest
