/*
 * Serves the ANOVA statistics page. getContent shows a selector form unless a variable parameter
 * is present, and then runs a one-way or two-way test. getResult resolves each grouping field
 * through a formfield lookup and a StatisticsGroupQuery, which may replace the table and select
 * expression. It joins the command's where list with the user's allowed-records SQL and passes
 * everything to AnovaTest. The output wraps the test report in a summary table with links to
 * related variable statistics, plus a cross-tabulation link for two-way runs; a non-empty group B
 * is what selects two-way.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.StatisticsGroup;
import dk.p2e.blanket.form.fields.StatisticsGroupQuery;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.blanket.statistics.AnovaTest;
import dk.p2e.blanket.statistics.PValueCalculator;
import dk.p2e.blanket.statistics.SelectorBuilder;
import dk.p2e.util.Parser;

import java.util.Hashtable;

/**
 * 1 or 2 way ANOVA test
 *
 */
public class FormViewStatisticsANOVA2W extends FormViewStatisticsVariable{

	public FormViewStatisticsANOVA2W(Command command,Security security){
		super(command, security);
	}

	protected String getPageName(){
		return command.language.HeaderStatAnova;
	}

	public String getContent(Command c, Security s, Hashtable parameters){

		// Only the exact string "1" turns zero filtering on; any other value, or no parameter,
		// leaves it off.
		boolean fixZeros = false;
		if(parameters.containsKey(HttpNames.STATISTIC_FIXZERO) &&
			parameters.get(HttpNames.STATISTIC_FIXZERO).equals("1"))
		{
			fixZeros = true;
		}

		//Show by group
		if(parameters.containsKey(HttpNames.STATISTIC_PARAM)){
			// The variable parameter alone decides between the result and the selector; a missing
			// group parameter is passed on as null.
			return getResult(c, s,
					(String)parameters.get(HttpNames.STATISTIC_PARAM),
					(String)parameters.get(HttpNames.STATISTIC_GROUP1),
					(String)parameters.get(HttpNames.STATISTIC_GROUP2),
					fixZeros);
		}

		//Show selector
		return getSelector(c,s);
	}

	public String getSelector(Command c, Security s){

		// The form posts back to the ANOVA command under the group parameter names that getContent
		// reads.
		SelectorBuilder form = new SelectorBuilder(getPageName(), SagID, conn);
		form.addVariableSelectorRow("Variable");
		form.addGroupingSelectorRow("Grouping A", HttpNames.STATISTIC_GROUP1, false);
		form.addGroupingSelectorRow("Grouping B", HttpNames.STATISTIC_GROUP2, true);
		form.addFixZerosSelectorRow("Fix zero");

		return form.render(HttpNames.COMMAND_STAA, command.language.ReportSubmit) + buildQueryItems();
	}


	/**
	 * Generate ANOVA test results
	 */
	protected String getResult(Command c, Security s,
			String variable, String variableGroupA, String variableGroupB, boolean fixZeros)
	{
		double pTarget = PValueCalculator.getTargetPValue();
		boolean isTwoWay = false;

		// The variable is rejected unless it is a field system name registered under this SagID.
		if( !isFormField(variable, c) )
			return ElementContent.wrapErrorMessage("A problem occured while collecting fields (Variable)");

		String table = c.tablename;
		String dbVariable = table + "." + DbConnection.escapeSQL( variable );
		String displayGroupA = "";
		String groupA = DbConnection.escapeSQL( variableGroupA );

		try{
			// Group A's name is resolved to a FeltID and then to a query handler, whose table,
			// select expression and display name replace the raw values; any exception, including
			// a failed lookup, ends with an error message instead of a report.
			String feltID = DbConnection.dLookup("FeltID", "formfield", "FeltSystemNavn='"+ groupA +"' AND SagID="+c.SagID, c.getConnection());
			StatisticsGroupQuery sgq = StatisticsGroup.getQueryHandlerByID(table, feltID, c.getConnection());
			table = sgq.getTablename();
			groupA = sgq.getSelectName();
			displayGroupA = sgq.getDisplayName();
		}catch(Exception e){
			return ElementContent.wrapErrorMessage("A problem occured while collecting fields (Group A)");
		}

		String groupB = "";
		String displayGroupB = "";
		if( !Parser.isEmpty( variableGroupB )){
			groupB = DbConnection.escapeSQL( variableGroupB );
			isTwoWay = true;

			try{
				// The handler is built on the table group A's handler may already have replaced;
				// only its table and display name are kept.
				String feltID = DbConnection.dLookup("FeltID", "formfield", "FeltSystemNavn='"+ groupB +"' AND SagID="+c.SagID, c.getConnection());
				StatisticsGroupQuery sgq = StatisticsGroup.getQueryHandlerByID(table, feltID, c.getConnection());
				table = sgq.getTablename();
				displayGroupB = sgq.getDisplayName();
			}catch(Exception e){
				return ElementContent.wrapErrorMessage("A problem occured while collecting fields (Group B)");
			}
			
			// Keeps only the first space-separated token of the table, so a value like "a b"
			// becomes "a", giving one name to qualify both group columns with.
			table = table.split(" ")[0];

			// In two-way mode both groups must be registered fields, and the handler's select
			// expression for group A is replaced by a plain qualified column.
			if( !isFormField(variableGroupA, c) || !isFormField(variableGroupB, c) )
				return ElementContent.wrapErrorMessage("A problem occured while collecting fields (Group B)");
			
			//Qualify both group columns with the first table name
			groupA = table + "." + DbConnection.escapeSQL( variableGroupA );
			groupB = table + "." + DbConnection.escapeSQL( variableGroupB );
		}

		//Hook up with where clause
		StringBuilder sqlWhere = new StringBuilder("");
		// The allowed-records fragment is appended straight after the where list, with no
		// connector added here.
		sqlWhere.append(command.getWhereList());
		sqlWhere.append(security.getAllowedRecordsSQL(command.getDefinition(SagID), conn)); 
		String where = sqlWhere.toString();

		// For example, with the variable t.x this appends " AND t.x <> 0 AND t.x IS NOT NULL ",
		// dropping zero and empty values from the test.
		if(fixZeros)
			where = where + " AND " + dbVariable + " <> 0 AND " + dbVariable + " IS NOT NULL ";
		
		String report = isTwoWay ? 
			AnovaTest.anovaTestTwoWay(c, s, groupA, groupB, dbVariable, table, where, pTarget) : 
			AnovaTest.anovaTestOneWay(c, s, groupA, dbVariable, table, where, pTarget);

		String fix = fixZeros ? "<p>Zero / empty removed</p>" : "";
		String vDisplayName = lookupFieldDisplayName(variable);

		String header = isTwoWay ? "2 way ANOVA" : "1 way ANOVA";

		StringBuilder out = new StringBuilder();
		out.append("<div class='").append( StyleNames.TABLE_STATISTICS ).append("'>");
		out.append("<table class='").append( StyleNames.TABLE_LIST ).append("'>");
		out.append("<tr><th colspan=2>" + header + "</th></tr>\n");
		out.append("<tr><td>Variable</td><td>"+vDisplayName+"</td></tr>\n");

		if( isTwoWay ){
			out.append("<tr><td>Group A</td><td>"+displayGroupA+"</td></tr>\n");
			out.append("<tr><td>Group B</td><td>"+displayGroupB+"</td></tr>\n");
		} else {
			out.append("<tr><td>Group by</td><td>"+displayGroupA+"</td></tr>\n");
		}
		String query = buildQueryItems();
		if(!Parser.isEmpty(query))
			query = "<p>" + query + "</p>";

		// The data subset cell shows the query summary followed by the zero-removed note when
		// filtering was on.
		out.append("<tr><td>Data subset</td><td>"+buildQueryItems()+fix+"</td></tr>\n");
		out.append("</table>");
		out.append(report);

		//Links to variables
		if( isTwoWay ){
			// Two-way results link each grouping to the variable statistics view ("stav"),
			// labelled with that group's display name, and then add a cross-tab link.
			out.append( getOtherLinks("stav", variable, variableGroupA,
							c.language.HeaderStatVars + " ("+ displayGroupA + ")",
							fixZeros) );
			out.append(" | ");

			out.append( getOtherLinks("stav", variable, variableGroupB,
					c.language.HeaderStatVars + " ("+ displayGroupB + ")",
					fixZeros) );

			out.append(" | ");
			out.append( getPivotLink(variable, variableGroupA, variableGroupB, c) );
		} else {
			out.append( getOtherLinks("stav", variable, variableGroupA,
					c.language.HeaderStatVars,
					fixZeros) );
		}

		out.append( "</div>" );
		return out.toString();
	}


	/**
	 * True only when the name is non-empty and the lookup yields a non-empty FeltID for this
	 * SagID; a lookup exception counts as false.
	 */
	private static boolean isFormField(String name, Command c){
		if( Parser.isEmpty(name) )
			return false;
		try{
			return !Parser.isEmpty( DbConnection.dLookup("FeltID", "formfield", "FeltSystemNavn='"+ DbConnection.escapeSQL(name) +"' AND SagID="+c.SagID, c.getConnection()) );
		}catch(Exception e){
			return false;
		}
	}

	public String getPivotLink(String v, String a, String b, Command c){
		// Group A becomes the pivot rows, group B the columns, and v the pivot value, with pivot
		// function code 2.
		String url = "main?command=xtab"
			+"&SagID="+c.SagID
			+"&"+HttpNames.STATISTIC_GROUP1+"="+a //Rows groupByField
			+"&"+HttpNames.STATISTIC_GROUP2+"="+b //Cols groupByField
			+"&"+HttpNames.PIVOT_VALUE+"="+v
			+"&"+HttpNames.PIVOT_FUNCTION+"=2";
		return "<a href='"+url+"'>" + c.language.menuCrossTabulate + "</a>";
	}
}
