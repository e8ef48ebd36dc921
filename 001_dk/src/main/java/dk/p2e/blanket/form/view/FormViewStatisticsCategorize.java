/*
 * Draws a column chart that counts records of one numeric field per value interval. showList reads
 * the axis field, an interval string and the zero-filter flag; with both a field and intervals it
 * calls showResults, and otherwise it shows a selector form. showResults turns the cutoffs into an
 * SQL CASE expression that labels every row, then counts those labels under the command's where
 * list and allowed-records filter. The label and count pairs are fed to the diagram script. A
 * single interval token is read as a number of categories, and evenly spaced cutoffs are then
 * computed from the field's minimum and maximum.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.MenuBuilder;
import dk.p2e.blanket.html.ScriptDiagrams;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.blanket.statistics.SelectorBuilder;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Renders a column chart of a variable's values counted per interval category
 */
public class FormViewStatisticsCategorize extends FormViewList{

	public FormViewStatisticsCategorize(Command command, Security security) {
		super(command, security);
	}

	public StringBuilder showList(Hashtable parameters) {
		StringBuilder page = new StringBuilder(20000);

		// The list menu is left out when either the no-links or the include flag is set.
		if(!command.flagNoLinks && !command.flagInclude)
			page.append( MenuBuilder.getListMenu(command, security));

		page.append( ElementContent.getContentStart() );

		//Page title
		if(Policy.doListShowNameHeader)
			page.append(getHeaderTitle( command.language.HeaderStatCategory ));

		//Fix zeros and empty
		boolean fixZeros = false;
		if( parameters.containsKey(HttpNames.STATISTIC_FIXZERO) &&
			parameters.get(HttpNames.STATISTIC_FIXZERO).equals("1") )
		{
			fixZeros = true;
		}

		//X axis variable
		String variable = null;
		if(parameters.containsKey(HttpNames.STATISTIC_AXISX)){
			// The field name is escaped here, before it is checked with isFormField and placed
			// into SQL.
			variable = DbConnection.escapeSQL( (String)parameters.get(HttpNames.STATISTIC_AXISX) );
		}

		//Build up intervals to categorize by
		String[] intervals = null;
		if(parameters.containsKey(HttpNames.STATISTIC_INTERVAL)){
			String s = (String)parameters.get(HttpNames.STATISTIC_INTERVAL);
			// Cutoffs are separated by spaces and may use decimal commas. A double space is
			// collapsed once, so three spaces in a row still leave two and split yields an empty
			// token.
			s = s.trim().replace("  "," ");
			intervals = s.split(" ");
		}

		//Variable and intervals specified
		if(variable!=null && intervals!=null){
			// Only a field registered for this SagID reaches showResults.
			if( isFormField(variable) )
				page.append( showResults(variable, intervals, fixZeros) );
			else
				page.append( ElementContent.wrapErrorMessage("A problem occured while collecting fields (Variable)") );
		}
		else{
			page.append( showSelector(command, security) );
		}

		// Script imports are inserted at the front after the page is built, so they come before
		// the menu.
		page.insert(0, ScriptElements.jsImports( command ));
		page.append( ElementContent.getContentEnd() );

		return page;
	}


	public String showSelector(Command c, Security s){
		// Posts to the categorize command under the axis and interval parameter names that
		// showList reads; the example hint uses commas as decimal separators.
		SelectorBuilder form = new SelectorBuilder(c.language.HeaderStatCategory, c.SagID, c.getConnection());

		form.addVariableSelectorRow("Variable", HttpNames.STATISTIC_AXISX, false);
		form.addIntervalSelectorRow("Intervals", HttpNames.STATISTIC_INTERVAL, " Ex: \"1,2 2,4 3,6\"");
		form.addFixZerosSelectorRow("Fix zero");

		return form.render(HttpNames.COMMAND_STAC, c.language.ReportSubmit ) + buildQueryItems();
	}


	public StringBuilder showResults(String variable, String[] intervals, boolean fixZeros){
		String variableName = variable;
		variable = command.tablename + "." + variable;

		StringBuilder page = new StringBuilder(20000);

		//Hook up with where clause
		StringBuilder sqlWhere = new StringBuilder("");
		sqlWhere.append(command.getWhereList());
		sqlWhere.append(security.getAllowedRecordsSQL(command.getDefinition(SagID), conn));
		String where = sqlWhere.toString();

		// Adds conditions that exclude zero and NULL values of the qualified column.
		if(fixZeros)
			where = where + " AND " + variable + " <> 0 AND " + variable + " IS NOT NULL ";
		 
		//Autogenerate categories
		if(intervals.length==1){
			int categoryCount = Parser.getInteger( intervals[0] );
			intervals = autogenerateCategories( categoryCount, variable, where );
		}

		//Gather query conditions
		double[] intervalValue = new double[ intervals.length ];
		for(int i=0; i<intervals.length; i++){
			// Commas become dots, so "1,2" parses as 1.2.
			intervalValue[i] = Parser.getDouble( intervals[i].replace(",", ".") );
		}

		StringBuilder sqlCases = new StringBuilder();
		// The CASE takes the first matching branch, so cutoffs must ascend. For cutoffs 1.2 and
		// 2.4 the labels are "1.2-", "1.2 - 2.4" and "2.4+", with "Empty" for NULL and "N/A" for
		// anything else.
		sqlCases.append("WHEN ").append(variable).append(" <= ").append(intervalValue[0]).append(" THEN '").append(intervalValue[0]).append("-' ");

		for(int i=1; i<intervalValue.length; i++){
			sqlCases.append("WHEN ").append(variable).append(" > ").append( intervalValue[i-1] ).append(" AND ")
			.append(variable).append(" <= ").append(intervalValue[i]).append(" THEN '")
			.append( intervalValue[i-1] ).append(" - ").append(intervalValue[i])
			.append("' ");
		}

		sqlCases.append("WHEN ").append(variable).append(" > ").append(intervalValue[intervalValue.length-1]).append(" THEN '").append(intervalValue[intervalValue.length-1]).append("+' ");
		sqlCases.append("WHEN ").append(variable).append(" IS NULL ").append(" THEN 'Empty' ");
		sqlCases.append("ELSE 'N/A' ");

		//Build query
		StringBuilder sqlInner = new StringBuilder();
		// The inner query labels each DataID; the outer query groups by label (column 1), counts
		// the rows and orders them by the label cast to a decimal (column 3).
		sqlInner.append("SELECT Category, COUNT(DataID), CAST(CATEGORY AS DECIMAL) AS SortOrder ");
		sqlInner.append("FROM ");
		sqlInner.append("(");
		sqlInner.append("SELECT ").append(command.tablename).append(".DataID, "); 
		sqlInner.append("CASE ").append(sqlCases).append(" END AS 'Category'");
		sqlInner.append(" FROM ").append(command.tablename);
		sqlInner.append(" WHERE ").append(where);
		sqlInner.append(") AS GroupCount ");
		sqlInner.append("GROUP BY 1 ");
		sqlInner.append("ORDER BY 3 ");
		
		
		StringBuilder chartData = new StringBuilder();
		ResultSet rs = null;
		Vector<String> range = new Vector<String>();
		Vector<Double> count = new Vector<Double>();

		try {
			String sql = sqlInner.toString();
			Systemout.printsql(sql);
			rs = command.getConnection().createStatement().executeQuery(sql);
			
			while (rs.next()) {
				String iv = rs.getString(1);
				double cv = rs.getDouble(2);
				range.add(iv);
				count.add(cv);
			}

			// Put the shorter of the first two category labels first
			if (range.size() > 1 && range.get(0).length() > range.get(1).length()) {
				String ts = range.get(1);
				range.set(1, range.get(0));
				range.set(0, ts);

				double td = count.get(1);
				count.set(1, count.get(0));
				count.set(0, td);
			}

			// Each pair becomes a script array row such as ['1.2-',3.0], for the column diagram.
			for (int i = 0; i < range.size(); i++) {
				chartData.append("['").append( range.get(i) )
				.append("',").append( count.get(i) )
				.append("],\n");
			}


		} catch (Exception e) {
			// Any rows read before a failure are still charted; if none were read, the empty-data
			// message is shown.
			e.printStackTrace();
		} finally {
			DbClose.close(rs);
		}

		String title = lookupFieldDisplayName( variableName );
		

		if (range.size() > 0 && count.size() > 0) {
			page.append( buildQueryItems() );
			page.append( ScriptDiagrams.getDiagram( ) );
			page.append( ScriptDiagrams.getDiagramColumn(1, chartData, title));
		}else{
			page.append(ElementContent.wrapErrorMessage("Empty data set"));
		}

		return page;
	}
	
	/**
	 * Generate a set of evenly spaced interval cutoffs between the variable's min and max values
	 */
	private String[] autogenerateCategories(int number, String variable, String where){
		// A count below 1, for example 0, falls back to five categories.
		if(number < 1)
			number = 5;

		String[] categoryCutoff = new String[number];
		ResultSet rs = null;

		try{
			String sql = "SELECT min(" + variable + ") as min, max(" + variable + ") as max FROM " + command.tablename +
				" WHERE " + where;

			rs = this.command.getConnection().createStatement().executeQuery( sql );

			double min = 0;
			double max = 0;
			// The min/max query returns one row; the 0 to 200 range is used only when no row comes
			// back.
			if(rs.next()){
				min = rs.getDouble(1);
				max = rs.getDouble(2);
			}else{
				min = 0;
				max = 200;
			}

			// Cutoffs are rounded to whole numbers only when the minimum lies outside -10 to 10.
			boolean round = min > 10 || min < -10 ? true : false;

			//Set buckets 
			double range = ((max - min)) / (number + 1);

			for(int i=0; i < number; i++){
				categoryCutoff[i] = "" + fixDecimal( min + range * (i+1), round);
			}

		}catch(Exception e){
			e.printStackTrace();
		}finally{
			DbClose.close(rs);
		}

		return categoryCutoff;
	}

	/**
	 * Renounce negligible decimals
	 */
	private static double fixDecimal(double nr, boolean round){
		// Math.round returns a long, which is widened back to a double, so 33.6 becomes 34.0.
		if(round)
			return Math.round(nr);

		return nr;
	}

	private boolean isFormField(String name){
		if( Parser.isEmpty(name) )
			return false;
		try{
			return !Parser.isEmpty( DbConnection.dLookup("FeltID", "formfield", "FeltSystemNavn='"+ DbConnection.escapeSQL(name) +"' AND SagID="+command.SagID, command.getConnection()) );
		}catch(Exception e){
			return false;
		}
	}

	/**
	 * Keeps the first six characters of the decimal string, so 3.14159 gives "3.1415"; a shorter
	 * string such as "1.0" makes substring throw.
	 */
	private static String firstSixChars(double v){
		String s = "" + v;
		return s.substring(0,6);
	}
}
