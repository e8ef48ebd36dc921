/*
 * Builds an HTML summary of contract records that expire on DATOUDLB, read from table
 * data_<FORMSYSTEMNAME>. The first table has one column per report definition; these split the
 * records by SALGKB. Each column holds a 12-month rolling count and a 5-year count, and every
 * count links to a list search. An inline script then hides every report body except the first. A
 * second table shows overall counts and sums. Every query shares one WHERE clause that drops
 * hidden statuses and applies the user's allowed-records SQL, so all figures cover the same
 * visible set.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.util.DbClose;
import dk.lanlarex.solution.contracts.reportType;

import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Hashtable;

public class FormViewReportRollingDates extends FormViewList  {
	/**
	 * The command and security fields are inherited and must be set before this call. Any
	 * exception is caught, and its message becomes the whole output.
	 */
	@Override
	public StringBuilder showList(Hashtable parameters) {
		try {
			return buildContractSummary(command, security, parameters);
		} catch (Exception e) {
			return new StringBuilder(e.getMessage());
		}
	}
	
	private StringBuilder buildContractSummary(Command c, Security user, Hashtable parameters) {
		String solution = c.getDefinition().FORMSYSTEMNAME; 
		StringBuilder out = new StringBuilder();
		
		Definition contract = c.getDefinition();

		// The allowed-records clause is appended straight after a space, so it has to bring its
		// own joining keyword.
		String sqlWhere = "StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1)";
	  sqlWhere += " ";
	  sqlWhere += user.getAllowedRecordsSQL(contract, c.getConnection());
	  String tableName = "data_"+solution;
		// sqlPart2 begins at FROM, so each helper can put its own SELECT columns in front of it.
		String sqlPart2 =  "FROM "+tableName+" WHERE "+sqlWhere;
		
		// The window starts at the current month and year, matching the SQL filters that use
		// CURDATE().
		Calendar now = Calendar.getInstance();
		// Calendar.MONTH counts from zero, so adding 1 gives 1 to 12, the same numbering that SQL
		// MONTH() returns.
		int m = now.get(Calendar.MONTH) + 1;
		int y = now.get(Calendar.YEAR);
		// Each definition carries a name, which is also the tbody id, a title shown as header and
		// caption, and a filter appended as is to the shared clause.
		reportType[] reports = new reportType[2];
		reports[0] = new reportType("subReportBuyer", "Købs kontrakter", "SALGKB=1");
		reports[1] = new reportType("subReportSales", "Salgs kontrakter", "SALGKB=0");
		
		// for each report definition
		out.append("<div id='comaSummary1'>").append("<table>");
		out.append("<tr>");
		for( int i=0; i<reports.length; i++ ) {
			out.append("<th>").append(reports[i].getTitle()).append("</th>");
		}
		out.append("</tr>");
		// Each report gets its own tbody whose id is the report name, with the monthly table and
		// the yearly table stacked in one cell that spans all report columns.
		for( int i=0; i<reports.length; i++ ) {
			String where = sqlPart2 + reports[i].getFilter();
			String mSum = getRollingMonths( y, m, where );
			String ySum = getYearSummary( y, where );

			out.append("<tbody id='").append(reports[i].getName()).append("'>")
					.append("<tr><td colspan='").append(reports.length).append("'>")
					.append("<p>").append(reports[i].getTitle()).append(" udløb næste 12 måneder</p>")
					.append(mSum).append("<p>").append(reports[i].getTitle()).append(" udløb kommende 5 år</p>").append(ySum).append("</td></tr>")
					.append("</tbody>");
		}
		out.append("</table>").append("</div>");
		// show first tab, hide other
		out.append("<script>\n");
		out.append("function hideAllSubReports() {\n");
		out.append("var v = document.getElementById('comaSummary1').getElementsByTagName('tbody');\n");
		out.append("for( var i=0; i<v.length; i++ ) {\n");
		// The first nine characters are compared because 'subReport' is nine characters long.
		out.append("if( v[i].id.substring(0,9) == 'subReport' ) \n");
		out.append("v[i].style.display='none';\n");
		out.append("};\n");
		out.append("var l = document.getElementById('comaSummary1').getElementsByTagName('tbody')[0].getElementsByTagName('a');\n");
		out.append("for( var i=0; i<l.length; i++ ) {\n");
		out.append("l[i].className='';\n");
		out.append("};\n");
		out.append("};\n");
		out.append("hideAllSubReports();\n");
		out.append("document.getElementById('"+reports[0].getName()+"').style.display='';\n");
		out.append("document.getElementById('link_"+reports[0].getName()+"').className='subreportSelected';\n");
		out.append("</script>");
		
		// These totals use sqlWhere without any report filter, so they count both report groups
		// together.
		int sqlCount = DbConnection.dLookupInt("COUNT(*)", tableName, sqlWhere, c.getConnection());
	  int sqlValue = DbConnection.dLookupInt("SUM(KONTRAKTSUM)", tableName, sqlWhere, c.getConnection());
	  // A negative DATEDIFF(DATOUDLB, CURDATE()) means the expiry date is before today.
	  int sqlCountOld = DbConnection.dLookupInt("COUNT(*)", tableName, sqlWhere+" AND DATEDIFF(DATOUDLB,CURDATE()) < 0", c.getConnection());
	  int sqlValueOld = DbConnection.dLookupInt("SUM(KONTRAKTSUM)", tableName, sqlWhere+" AND DATEDIFF(DATOUDLB,CURDATE()) < 0", c.getConnection());
	  // These limits have no lower bound, so already expired rows are counted too. That makes
	  // sqlAge90 at least sqlAge30, and sqlAge30 at least sqlCountOld.
	  int sqlAge30 = DbConnection.dLookupInt("COUNT(*)", tableName, sqlWhere+" AND DATEDIFF(DATOUDLB,CURDATE()) < 31", c.getConnection());
	  int sqlAge90 = DbConnection.dLookupInt("COUNT(*)", tableName, sqlWhere+" AND DATEDIFF(DATOUDLB,CURDATE()) < 93", c.getConnection());
	  
	  out.append("<div id='comaSummary2'>").append("<table>");
		out.append("<tr><th colspan='2'>Samlede informationer</th></tr>");
		out.append("<tbody class='comaSummaryBlok'>");
		out.append("<tr><td>").append("Kontrakter antal").append("</td><td>").append(sqlCount).append("</td></tr>");
		out.append("<tr><td>").append("Kontrakter sum").append("</td><td>").append(sqlValue).append("</td></tr>");
		out.append("</tbody><tbody class='comaSummaryBlok'>");
		out.append("<tr><td>").append("Forfaldne antal").append("</td><td>").append(sqlCountOld).append("</td></tr>");
		out.append("<tr><td>").append("Forfaldne sum").append("</td><td>").append(sqlValueOld).append("</td></tr>");
		out.append("</tbody><tbody class='comaSummaryBlok'>");
		out.append("<tr><td>").append("Udløb <1 mdr").append("</td><td>").append(sqlAge30).append("</td></tr>");
		out.append("<tr><td>").append("Udløb <3 mdr").append("</td><td>").append(sqlAge90).append("</td></tr>");
		out.append("</tbody>").append("</table>").append("</div>");
		return out;
	}
	
	/**
	 * Maps 1 to 12 to three-letter month labels; any other value gives an empty string.
	 */
	private String getMonth(int m) {
		switch( m ) {
			case 1: return "JAN";
			case 2: return "FEB";
			case 3: return "MAR";
			case 4: return "APR";
			case 5: return "MAJ";
			case 6: return "JUN";
			case 7: return "JUL";
			case 8: return "AUG";
			case 9: return "SEP";
			case 10: return "OKT";
			case 11: return "NOV";
			case 12: return "DEC";
			default: return "";
		}
	}

	/**
	 * Counts records expiring within 0 to 365 days from today, grouped by month number alone, and
	 * renders twelve cells starting at month m.
	 */
	private String getRollingMonths(int y, int m, String sqlPart2) {
		String datediff = DbConnection.between("DATEDIFF(DATOUDLB,CURDATE())", "0", "365");
		String sql1year = "SELECT COUNT(*), MONTH(DATOUDLB) "+sqlPart2+" AND "+datediff+" GROUP BY MONTH(DATOUDLB) ORDER BY DATOUDLB";
		StringBuilder out1year = new StringBuilder();

		Hashtable<Integer,String> months = new Hashtable<Integer,String>();
		
    // prefill all months with empty values
		for( int i=m; i<m+12; i++ ) {
			int monthNr = i>12?i-12:i;
			months.put(monthNr, "");
		}
		ResultSet rs1 = null;
		try {
	    // Column 2 is the month number and column 1 the count, so each returned row overwrites its
	    // prefilled empty value.
	    rs1 = command.getConnection().createStatement().executeQuery(sql1year);
			while( rs1.next() ) {
		    months.put(rs1.getInt(2), ""+rs1.getInt(1));
		  }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(rs1);
		}
		
		// present data
		out1year.append("<table class='comaSummaryList'>");
		out1year.append("<tr>");
		for( int i=m; i<m+12; i++ ) {
			int monthNr = i>12?i-12:i;
			// A wrapped month belongs to the next year. For example, with m=10, i=13 gives month 1
			// of year y+1.
			int yearNr = i>12?y+1:y;
			
			out1year.append("<td class='comaSummaryItem'>").append("<p class='comaSummaryCount'>")
					.append(wrapLinkSearch(months.get(monthNr), yearNr, monthNr)).append("</p>")
					.append("<p class='comaSummaryPeriod'>").append(getMonth(monthNr)).append("</p>")
					.append("</td>")
				.append("<td class='comaSummaryLine'>|</td>");
		}
		out1year.append("</tr>");
		out1year.append("</table>");
		
		return out1year.toString();
	}
	
	/**
	 * The query returns counts for every year from the current one on, but only the five prefilled
	 * years y to y+4 are rendered.
	 */
	private String getYearSummary(int y, String sqlPart2) {
		String sql5year = "SELECT COUNT(*),  YEAR(DATOUDLB) "+sqlPart2+" AND YEAR(DATOUDLB) >= YEAR(CURRENT_DATE()) GROUP BY YEAR(DATOUDLB)  ORDER BY YEAR(DATOUDLB)";
		StringBuilder out5year = new StringBuilder();
		
    // prefill all years with empty values
		Hashtable<Integer,String> years = new Hashtable<Integer,String>();
		for( int i=y; i<y+5; i++ ) {
			years.put(i, "");
		}
		
		// Load counts per year
		ResultSet rs2 = null;
		try {
			rs2 = command.getConnection().createStatement().executeQuery(sql5year);
			while( rs2.next() ) {
				years.put(rs2.getInt(2), ""+rs2.getInt(1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(rs2);
		}
		out5year.append("<table class='comaSummaryList'>");
		out5year.append("<tr>");
		// Month 0 tells wrapLinkSearch to build a whole-year link instead of a month link.
		for( int i=y; i<y+5; i++ ) {
			out5year.append("<td class='comaSummaryItem'>").append("<p class='comaSummaryCount'>")
					.append(wrapLinkSearch(years.get(i), i, 0)).append("</p>")
					.append("<p class='comaSummaryPeriod'>").append(i).append("</p>")
					.append("</td>")
				.append("<td class='comaSummaryLine'>|</td>");
		}
		out5year.append("</tr>");
		out5year.append("</table>");
		return out5year.toString();
	}
	
	/**
	 * Builds a list-command URL that searches DATOUDLB with the value 01/MM/YYYY, using operator
	 * 16 for a month and 17 for a year, where MM is 00. For example, month 3 of year y gives
	 * 01/03/y.
	 */
	private String wrapLinkSearch(String value, int year, int month) {
		String mstr = month>9?""+month:"0"+month;
		String datfield = "&QUERY_FIELD_1=DATOUDLB";
		String operator = "&QUERY_OPERATOR_1="+(month==0?"17":"16");
		if( month==0 ) mstr = "00";
		String datefind = "&QUERY_VALUE_1=01"+"/"+mstr+"/"+year;
		String url = "main?SagID=2&command=list"+datfield+datefind+operator+"&QUERY_NEW=1";
		return "<a href='"+url+"'>"+value+"</a>";
	}
	
/**
 * Runs the summary against a directly configured connection with pooling turned off and prints the
 * HTML. It assigns command and security because the helpers read those fields, not the arguments.
 */
public static void main(String[] args) {
	Policy.connectionPoolActive = false;
	DbConnection.setConnectionInformation(1,"localhost","sandboxlive","sandboxtest", "lanlarex", "PASSWORD");  
	Command c = new Command( true );
	Security s = SecurityFactory.getSystemUser();
	Hashtable n = new Hashtable();
	FormViewReportRollingDates p = new FormViewReportRollingDates();
	p.command = c;
	p.security = s;

	System.out.println(p.buildContractSummary(c, s, n));
}
}
