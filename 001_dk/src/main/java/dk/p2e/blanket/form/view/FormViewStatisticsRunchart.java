/*
 * Renders a run-chart statistics page for a form. showList reads the request parameters and either
 * shows a selector form or, when an X-axis parameter is present, calls showResults to query the
 * form's data table and draw the chart. showResults resolves the X, Y and note parameters into
 * column names or SQL expressions through the parsed field definitions. It filters rows by the
 * command's list filter and the security record restriction, then turns each row into a JavaScript
 * array row plus a parallel list of record IDs for the interactive chart. The fields, command,
 * security, SagID and conn members come from FormViewList.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.MenuBuilder;
import dk.p2e.blanket.html.ScriptDiagrams;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.blanket.statistics.SelectorBuilder;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Hashtable;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * RunChart display.
 * <p>
 */
public class FormViewStatisticsRunchart extends FormViewList {
    /** 
     * The FormViewList list construct.
     * @param command Command object
     * @param security Security object
     */
    public FormViewStatisticsRunchart(Command command, Security security) {
        super(command, security);
    }

    /** 
     * Render the selector, or the run chart when an X axis is given. <br>
     *
     * @param parameters Hashtable with the request parameters
     *
     * @return StringBuilder with the page HTML
     */
    public StringBuilder showList(Hashtable parameters) {
        final StringBuilder page = new StringBuilder(20000);

        // The menu is added only when neither flagNoLinks nor flagInclude is set, so included or
        // link-free renderings get the bare content.
        if (!command.flagNoLinks && !command.flagInclude) {
            page.append(MenuBuilder.getListMenu(command, security));
        }

        page.append(ElementContent.getContentStart());

        if (Policy.doListShowNameHeader) {
            page.append(getHeaderTitle(command.language.HeaderStatRunchart));
        }

        // parse/parameterize selectors
        boolean fixZeros=false;
        // fixZeros becomes true only when the parameter equals exactly "1"; any other value, or
        // its absence, leaves zero and NULL Y values in the data.
        if (parameters.containsKey(HttpNames.STATISTIC_FIXZERO)) {
            if (parameters.get(HttpNames.STATISTIC_FIXZERO).equals("1")) fixZeros=true;
        }
        // x stays null only when the parameter is absent; an empty X value still leads to the
        // results branch, where it means ordering by record ID.
        String x=null; // AxisX
        if (parameters.containsKey(HttpNames.STATISTIC_AXISX))
            x = DbConnection.escapeSQL((String) parameters.get(HttpNames.STATISTIC_AXISX));
        String y = null; // AxisY
        if (parameters.containsKey(HttpNames.STATISTIC_AXISY))
            y = DbConnection.escapeSQL((String) parameters.get(HttpNames.STATISTIC_AXISY));
        String n = null; // Notes
        if (parameters.containsKey(HttpNames.STATISTIC_NOTES))
            n = DbConnection.escapeSQL((String) parameters.get(HttpNames.STATISTIC_NOTES));
        
        // Default of 50 rows; the value ends up in the LIMIT clause of the data query.
        int limit=50;
        if (parameters.containsKey(HttpNames.PAGE_SIZE))
           limit=Parser.getInteger(parameters.get(HttpNames.PAGE_SIZE));

        // Only the presence of the X parameter decides between chart and selector; Y is expected
        // to be sent by the selector form together with X.
        if (x != null) {
           page.append(showResults(x, y, n,limit,fixZeros)); // post processing
        } else {
           page.append( showSelector(command, security )); // selector/search page
        }

        // Add to page top
        page.insert(0, ScriptElements.jsImports(command));
        // The content end is appended after both branches, so an error message from showResults is
        // still wrapped like a normal page.
        page.append(ElementContent.getContentEnd());
        return page;
    }

    /**
     * Render a configurable Selector display.
     *
     * @param c Command object
     * @param s Security object
     * 
     * @return String HTML form.
     *
     */
    public String showSelector(Command c, Security s ) {
        // The rows use the same parameter names that showList reads back (AXISY, AXISX, PAGE_SIZE,
        // NOTES), and the form submits with COMMAND_STAR so the request returns to this view.
        SelectorBuilder form = new SelectorBuilder(c.language.HeaderStatRunchart, c.SagID, c.getConnection());
        form.addVariableOrTimespanSelectorRow("Y axis / Value", HttpNames.STATISTIC_AXISY,  false);
        form.addDateSelectorRow("X axis / Order",HttpNames.STATISTIC_AXISX, "",  true);
        form.addIntervalSelectorRow("Number of records",HttpNames.PAGE_SIZE,  "", "50");
        form.addFixZerosSelectorRow("Fix zero");
        form.addTextSelectorRow("Comments",HttpNames.STATISTIC_NOTES,  "",  true);
        return form.render(HttpNames.COMMAND_STAR, c.language.ReportSubmit) + buildQueryItems();
    }

    /**
     * Load data and render the run chart. <br>
     *
     * @param x string 
     * @param y string 
     * @param n string notes 
     * @param limit integer
     * @param fixZeros exclude zero and null values of y
     *
     * @return StringBuilder, the chart HTML or an error message.
     */
    // post data processing
    public StringBuilder showResults(String x, String y, String n, int limit, boolean fixZeros) {
        // The display names start as the raw parameter values and are replaced by field display
        // names when a field matches.
        String xName = x;
        String yName = y;
        final StringBuilder page = new StringBuilder(20000);

        // search
        final StringBuilder sqlWhere = new StringBuilder("");
        sqlWhere.append(command.getWhereList());
        sqlWhere.append( security.getAllowedRecordsSQL(command.getDefinition(SagID), conn));
        String where =sqlWhere.toString();
        // The ordinal "2" sorts by the second selected column, which is the X expression in the
        // SELECT built below.
        String sortOrder = "2";
        
        fields.parseFeltDefinition(security, command, 0);

        // An empty X selects the Resume column as the point label, labels the axis "ID" and orders
        // by DataID, so points follow record creation order.
        if (x.isEmpty())
        {
            // no X axis given, order by record ID
            x ="Resume";
            xName ="ID";
            sortOrder = "DataID";
        }
        else
        {
            // X must be either a known field, whose display name becomes the axis title, or one of
            // the three timestamp columns; matches() requires the whole string to equal one of
            // them.
            final Field f = fields.getElementByFieldName(x);
            if (f!=null)
            {
                f.initialize( command, security );
                xName = f.getFieldNameDisplay();
            }
            else if (!x.matches("CreatedAt|ModifiedAt|StatusSetAt"))
            {
                return new StringBuilder(ElementContent.wrapErrorMessage("Unknown X axis"));
            }
        }
        boolean yNotSet2 = true;
        // Three-letter codes map to an age in days between two timestamp columns, built by
        // ageDayExpression; for example "M2T" measures ModifiedAt to CompletedAt. Any other value,
        // including an unknown three-letter one, falls through to the field lookup.
        if (y.length()==3)
        {
           if (y.equals("C2M"))
           {
               // CreatedAt to ModifiedAt
               yName ="Age( Created, Modified )";
               y = DbConnection.ageDayExpression("CreatedAt","ModifiedAt");
               yNotSet2 = false;
           }
           else if (y.equals("C2S"))
           {
                  // CreatedAt to StatusSetAt
                  yName ="Age( Created, Status set )";
                  y = DbConnection.ageDayExpression("CreatedAt","StatusSetAt");
                  yNotSet2 = false;
           }
           else if (y.equals("C2T"))
           {
                  // CreatedAt to CompletedAt
                  yName ="Age( Created, Finalized )";
                  y = DbConnection.ageDayExpression("CreatedAt","CompletedAt");
                  yNotSet2 = false;
           }
           else if (y.equals("M2S"))
           {
                  // ModifiedAt to StatusSetAt
                  yName ="Age( Modified, Status set )";
                  y = DbConnection.ageDayExpression("ModifiedAt","StatusSetAt");
                  yNotSet2 = false;
           }
           else if (y.equals("M2T"))
           {
                  // ModifiedAt to CompletedAt
                  yName ="Age( Modified, Finalized )";  
                  y = DbConnection.ageDayExpression("ModifiedAt","CompletedAt");  
                  yNotSet2 = false;
           }         
        }
        // A non-code Y is looked up as a field and replaced by its SQL expression for
        // command.tablename, so the SELECT and the fixZeros condition use the same expression.
        if (yNotSet2)
        {
            Field f = fields.getElementByFieldName(y);  
            f.initialize( command, security );
            y =f.getFieldDefinitionSQL(command.tablename);
            yName =f.getFieldNameDisplay();
        }
        // Without notes, n becomes a constant literal column, so the SELECT always has four
        // columns; hasText=false keeps column 4 from being read.
        boolean hasText =true;
        if (Parser.isEmpty(n))
        {
           hasText =false;
           n ="'' as empty";
        }
        else
        {
           // "Resume" is used directly as a column; any other note name is resolved through the
           // field definitions.
           if (!n .equals("Resume"))
           {
              final Field nf = fields.getElementByFieldName(n);  
              nf.initialize( command, security );
              n =nf.getFieldDefinitionSQL(command.tablename);
           }
        }

        // The zero filter applies to the Y expression as built above, so for age codes it tests
        // the computed day difference.
        if (fixZeros ) where = where  + " AND " + y + " <> 0 AND " + y + " IS NOT NULL " ;

        final StringBuilder chartLine1 = new StringBuilder();
        final StringBuilder chartIdList = new StringBuilder();
        String chartData = "";
        String chartRefs = "";
        ResultSet rs = null;
        try {
            // Data
            final String gTable = DbNames.DATA_PREFIX + command.getDefinition().FORMSYSTEMNAME;
            // The column order DataID, X, Y, note is what the positional getters 1 to 4 in the
            // loop rely on.
            final String sql = "SELECT DataID, "+x+","+y+","+n+" FROM "+gTable+
                " WHERE "+where+
                " ORDER BY " + sortOrder +" ASC" +
                " LIMIT "+limit;

            rs = command.getConnection().createStatement().executeQuery(sql);
            while (rs.next()) {
                // Empty or missing notes become the JavaScript literal null; other notes are
                // escaped and quoted as a string.
                String annotation = hasText ? rs.getString(4) : "";
                if (Parser.isEmpty(annotation))
                {
                    annotation = "null";
                }
                else
                {
                   annotation ="'" +StringEscapeUtils.escapeJavaScript(annotation)+"'"; 
                }
                // Each row becomes ['label',value,annotation,null,null,null], with a trailing
                // comma. The value goes through BigDecimal so that 2.50 prints as "2.5" and 3.0 as
                // "3". getDouble returns 0 for SQL NULL, so null Y values plot as zero unless
                // fixZeros is set.
                chartLine1.append("['" + StringEscapeUtils.escapeJavaScript(rs.getString(2)) + "'," + BigDecimal.valueOf(rs.getDouble(3)).stripTrailingZeros().toPlainString() +"," + annotation +",null,null,null],");
                // The ID list is built in the same order as the data rows, so the n-th chart point
                // maps to the n-th record ID.
                chartIdList.append("[" +rs.getInt(1) + "],");
            }
            chartData = chartLine1.toString();
            chartRefs = chartIdList.toString();
        } catch (final Exception e) {
            e.printStackTrace();
            // Any query or read failure replaces the chart with this message, which showList still
            // places inside its page.
            return new StringBuilder(ElementContent.wrapErrorMessage("A problem occured while collecting fields"));
        } finally {
            DbClose.close(rs);
        }

        page.append(buildQueryItems());
        page.append(ScriptDiagrams.getDiagram());
        // The chart title combines both axis names, for example "ID: Age( Created, Modified )"
        // when no X is chosen.
        page.append(ScriptDiagrams.getRunchartInteractive(command.SagID, chartLine1, chartIdList, xName+": "+yName, xName, yName, "Average"));
        return page;
    }

} // FormViewStatisticsRunchart
