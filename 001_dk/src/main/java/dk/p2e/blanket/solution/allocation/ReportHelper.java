/*
 * Builds the HTML pieces and number formats used by the allocation reports. getReportSelector2
 * renders a GET form whose hidden "command" field holds the caller's canonical class name, plus
 * company, unit and year fields. It also offers a report type, a period that defaults to the whole
 * year, and a browser or spreadsheet format. getReportHelperPeriod later turns the submitted
 * period fields into a ReportHelperPeriod. Numbers are rounded to whole values with dots between
 * thousands, and zero is shown as an empty string.
 */
package dk.p2e.blanket.solution.allocation;

import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.Parser;

import java.util.Hashtable;

public class ReportHelper
{
	public static String PARAMETER_COMPANY = "COMPANY";
	public static String PARAMETER_REPORTTYPE = "REPORTTYPE";
	public static String PARAMETER_ALLOCATIONUNIT = "ALLOCATIONUNIT";
	
	public static String buildReportFooter(boolean isPageBreak)
	{
		if(isPageBreak) return buildReportLogo() + buildReportPageBreak();
		else return buildReportLogo();
	}

	public static String getReportSelector()
	{
		StringBuilder s = new StringBuilder();
		s.append("<html><head>");
		s.append(ElementContent.getStyleImportBasic());
		s.append("</head><body>");
		s.append("<h3>Select report content</h3>");
		s.append(TypeHandler.getReportSelectorLinks());
		s.append("</body></html>");
		return s.toString();
	}
	
	/**
	 * Parallel arrays for the "Display in" select. The first two entries both submit an empty
	 * format, and only the third asks for the spreadsheet format.
	 */
	final static String[] formatName = new String[]{"","Browser", "Excel"};
	final static String[] formatValue = new String[]{"", "", HttpNames.FORMAT_SPREADSHEET};
	
	public static String getReportSelector2(Object caller, int year, long companyId, long allocationUnitId)
	{
		StringBuilder s = new StringBuilder();
		s.append("<html><head>");
		s.append(ElementContent.getStyleImportBasic());
		s.append("</head><body>");
		s.append("<h3>Select report content</h3>");
		s.append("<form method='get' action='main'>");
		s.append(ElementInput.htmlHidden("command", caller.getClass().getCanonicalName()	));
		// IDs of zero or below leave the parameter out of the form entirely.
		if(companyId > 0) s.append(ElementInput.htmlHidden(PARAMETER_COMPANY, "" + companyId	));
		if(allocationUnitId > 0) s.append(ElementInput.htmlHidden(PARAMETER_ALLOCATIONUNIT, "" + allocationUnitId	));
		s.append(ElementInput.htmlHidden("YEAR", "" + year	));
		s.append(ElementInput.htmlHidden("HideLinks","1"));
		s.append("<table class='tableForm'>");
		
		s.append("<tr>");
		s.append("<th>Report type</th>");
		s.append("<td>").append(ElementInput.renderSelectBox(PARAMETER_REPORTTYPE, "0", TypeHandler.getReportNameList(), TypeHandler.getReportIdList(), false)).append("</td>");
		s.append("</tr>");

		s.append("<tr>");
		s.append("<th>Period from</th>");
		s.append("<td>").append(ElementInput.htmlInput(HttpNames.QUERY_RUNCHART_FROM, ReportHelperPeriod.YEAR_DATE_FROM)).append("</td>");
		s.append("</tr>");

		s.append("<tr>");
		s.append("<th>Period to</th>");
		s.append("<td>").append(ElementInput.htmlInput(HttpNames.QUERY_RUNCHART_ENDS, ReportHelperPeriod.YEAR_DATE_ENDS)).append("</td>");
		s.append("</tr>");
		
		s.append("<tr>");
		s.append("<th>Display in</th>");
		s.append("<td>").append(ElementInput.renderSelectBox(HttpNames.FORMAT, "", formatName, formatValue, true)).append("</td>");
		s.append("</tr>");
		
		s.append("<tr>");
		s.append("<td></td>");
		s.append("<td>").append(ElementInput.htmlSubmitButton("Generate report")).append("</td>");
		s.append("</tr>");
		
		s.append("</table>");
		s.append("</form>");
		s.append("</body></html>");
		return s.toString();
	}

	/**
	 * The link reloads the page with the parameter and "&REPORTTYPE=nr" appended to the current
	 * URL. Because that text starts with "&", the current URL needs to carry a query string
	 * already.
	 */
	public static String getReportSelectorElement(int nr, String name, String parameter)
	{
		return "<a href='' class='codeunitButton btn btn-primary' onclick='window.location.href=window.location.href+\"" + parameter + "&REPORTTYPE=" + nr + "\"; return false;'>"
				+ "<span>" + name + "</span>"
				+ "</a>";
	}
	
	public static String getReportSelectorElement(int nr, String name)
	{
		return getReportSelectorElement(nr, name, "");
	}	
	
	/**
	 * Suffix that makes the export variant's link also request the spreadsheet format.
	 */
	static String export = "&" + HttpNames.FORMAT + "=" + HttpNames.FORMAT_SPREADSHEET;
	
	public static String getReportSelectorElementExport(int nr, String name)
	{
		return getReportSelectorElement(nr, name, export);
	}	
	
	public static String buildReportPageBreak()
	{
		return "<br><div class='pageBreak'></div>";
	}

	public static String buildReportLogo()
	{
		return "<div class='reportLogo'><div class='reportLogoImage'></div></div>";
	}

	/**
	 * Zero gives an empty string rather than "0%".
	 */
	public static String formatPercent(double v)
	{
		String s = formatInteger(v);
		return s.equals("") ? "" : s + "%";
	}
	
	public static String format(String s)
	{
		return formatInteger(Parser.getDouble(s));
	}
	
	public static String formatInteger(double v)
	{
		// Zero maps to "" so it prints as a blank cell; a non-zero value such as 0.3 still rounds
		// to "0".
		String vs = (v==0?"":"" + Math.round(v));
		
		if(!vs.isEmpty())
		{
			String fix = "";
			int l = vs.length();
			int count = 0;
			// Walks the digits from the right, adding a dot after each group of three, so
			// 1234567.4 becomes "1234567" and then "1.234.567".
			for(int i=l;i>0;i--)
			{
				fix = vs.charAt(i-1) + fix;
				
				count++;
				// The i>1 check stops a leading dot when the digit count is a multiple of three,
				// so "123456" gives "123.456".
				if(count==3 && i>1)
				{
					fix = "." + fix;
					count = 0;
				}
			}
			return fix;
		}
		else
		{
			return vs;
		}
	}
	
	public static String formatDecimal(double v)
	{
		// Relies on Double's own text form, so 2.5 gives "2,5", and a value large enough for
		// exponent form, such as 1.0E7, gives "1,0E7".
		String s = "" + v;
		return s.replace(".", ",");
	}
	
	public static ReportHelperPeriod getReportHelperPeriod(Hashtable parameters, int year)
	{
		// Missing entries reach the constructor, which replaces empty values with the whole-year
		// defaults.
		return new ReportHelperPeriod((String) parameters.get(HttpNames.QUERY_RUNCHART_FROM), (String) parameters.get(HttpNames.QUERY_RUNCHART_ENDS), year);
	}
}
