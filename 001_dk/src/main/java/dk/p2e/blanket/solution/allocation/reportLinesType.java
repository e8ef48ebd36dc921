/*
 * Builds one HTML table of premiums for a subsidiary and one igroup. Callers feed premium rows
 * through addPremium, which starts a new reportLinesTypeAddress whenever the DataID changes and
 * adds each line to both that address and the running sum. toString then lists the addresses, the
 * totals, the minimum, the commission and the amount to invoice. It returns an empty string when
 * no row counted as a value.
 */
package dk.p2e.blanket.solution.allocation;

import dk.p2e.util.Parser;

import java.util.Vector;

public class reportLinesType {
	
	int IGroup;
	
	String summary;
	Vector<reportLinesTypeAddress> reportLinesTypeAddressList = new Vector<reportLinesTypeAddress>();

	double brokerFee;
	
	double minimum;
	boolean hasMinimum = false;
	String minimumDetails = "";
	
	/**
	 * Running totals of the four amounts over every premium line.
	 */
	reportLinesTypeAddressPremium sum = new reportLinesTypeAddressPremium();
	String reportTitle = "";
	String reportComment = "";
	
	public reportLinesType(int IGroup,String reportTitle,String summary,boolean allowEmptyCountryLines,boolean addExtraPremiumColumn, String reportComment) {
		this.IGroup=IGroup;
		this.reportTitle=reportTitle;
		this.summary=summary;
		this.sum.premium="";
		this.allowEmptyCountryLines=allowEmptyCountryLines;
		this.addExtraPremiumColumn=addExtraPremiumColumn;
		this.reportComment=reportComment;
	}
	
	boolean allowEmptyCountryLines = false;
	boolean addExtraPremiumColumn = false;
	long lastDataID = 0;
	reportLinesTypeAddress current;
	boolean hasValue = false;
	public void addPremium(long DataID,String aname,String address,String activity,String country,String currency,double currencyValue,String premium, double rate,double reportedCC,double premiumCC,double reportedLC,double premiumLC) {
		// Addresses are grouped only by consecutive DataIDs, so rows must arrive ordered by
		// DataID; a DataID that reappears later opens a second address block.
		if (lastDataID!=DataID) {
			// new address
			
			current = new reportLinesTypeAddress(aname,address,activity,country,currency,currencyValue,allowEmptyCountryLines,addExtraPremiumColumn);
			reportLinesTypeAddressList.add(current);
			lastDataID =DataID;
		}
		// The argument order changes here: the address method takes reported CC, reported LC,
		// premium CC, premium LC.
		reportLinesTypeAddressPremium line = current.addPremium(premium,rate,reportedCC,reportedLC,premiumCC,premiumLC);
		sum.addToValue(line);
		
		// A zero local premium marks the table as filled only when empty country lines are
		// allowed.
		if (premiumLC!=0 || allowEmptyCountryLines) {
			hasValue=true;		
		}
		
	}
	public void setMinimumDetails(String minimum) {
		if (!Parser.isEmpty(minimum)) {
			// Example: "1000 EUR" splits into two parts, so the amount is formatted by
			// ReportHelper.format and the currency is kept; text of any other shape is kept
			// unchanged.
			String [] parts=minimum.split(" ");
			if (parts.length==2) {
				minimum=ReportHelper.format(parts[0]) + " " + parts[1];
			}
		}
		// Only the text is stored; the numeric minimum field is not touched here.
		this.minimumDetails=" (" + minimum + ")";
		hasMinimum=true;
	}
	public String toString(String [] currencyHeaders){
		// The two extra columns (Comments, Commission) widen the table from 7 to 9 columns. The
		// location header spans columns-4, so the two currency headers of width 2 fill the rest.
		int columns = addExtraPremiumColumn ? 9 : 7;
		String extra = addExtraPremiumColumn ? "<td>Comments</td><td>Commission</td>" : "";
		
		if (!hasValue) return "";
		StringBuilder s = new StringBuilder();
		s.append("<table>");
		s.append("<tr><td class='blue' colspan='"+columns+"'><h1>").append(reportTitle).append("</h1></td></tr>");
		s.append("<tr><td colspan='"+columns+"'><h1>").append(getIGroupName(IGroup)).append("</h1></td></tr>");
		s.append("<tr><td colspan='"+columns+"'>").append(summary).append("</td></tr>");
		s.append("<tr><td class='blue' colspan='"+(columns-4)+"'>Insured location</td>");
		// currencyHeaders needs at least two entries: [0] heads the CC pair and [1] heads the LC
		// pair.
		s.append("<td class='blue' colspan='2'>").append(currencyHeaders[0]).append("</td>");
		s.append("<td class='blue' colspan='2'>").append(currencyHeaders[1]).append("</td>");
		s.append("</tr>");
		
		s.append("<tr><td>Address</td><td>Value type</td>").append(extra).append("<td>Premium rate</td><td>Reported value</td><td>Primary premium</td><td>Reported value</td><td>Primary premium</td></tr>");
		for (int i=0;i<this.reportLinesTypeAddressList.size();i++) {
			s.append(reportLinesTypeAddressList.get(i).toString());
		}
		
		// Summary of subsidiary
		String total = ReportHelper.formatInteger(brokerFee+minimum+sum.premiumLC);
		s.append("<tr><td class='sumheader' colspan='"+(columns-4)+"'>Subsidiary Total</td>");
		s.append("<td class='sumline'>").append(ReportHelper.formatInteger(sum.reportedCC)).append("</td>");
		s.append("<td class='sumline'>").append(ReportHelper.formatInteger(sum.premiumCC)).append("</td>");
		s.append("<td class='sumline'>").append(ReportHelper.formatInteger(sum.reportedLC)).append("</td>");
		s.append("<td class='sumline'>").append(ReportHelper.formatInteger(sum.premiumLC)).append("</td>");
		s.append("</td></tr>");
		// The minimum line appears only for a non-zero minimum, whereas the commission line is
		// always shown.
		if (minimum!=0.0) {
			s.append("<tr><td class='sumheader' colspan='"+(columns-1)+"'>Additional premium due to flat minimum"+minimumDetails+"</td><td class='sumline'>").append(ReportHelper.formatInteger(minimum)).append("</td></tr>");
		}
		s.append("<tr><td class='sumheader' colspan='"+(columns-1)+"'>Commission</td><td class='sumline'>").append(ReportHelper.formatInteger(brokerFee)).append("</td></tr>");
		s.append("<tr><td class='blue'      colspan='"+(columns-1)+"'>Amount to be invoiced</td><td class='sum'>").append(total).append("</td></tr>");
		s.append("</table>");
		
		s.append("<p class='reportDisclaimer'>Local applicable taxes and duties are payable in addition to the premium stated above</p>");
		if (!Parser.isEmpty(reportComment)) {
			s.append("<p class='reportComments'>").append(fixComment(reportComment)).append("</p>");
		}
		
		return s.toString();
	}

	// plain-text comments get line breaks, HTML comments are kept as they are
	private String fixComment(String comment) {
		
		// Any '<' marks the text as HTML, so it is left unchanged; otherwise newlines become <br>.
		if (comment.contains("<")) return comment;
		return comment.replace("\n", "<br>");
	}
	
	public String getIGroupName(int i) {
		String groupName = TypeHandler.getReportHeader(i);
		if (groupName!=null) {
			return groupName;
		}
		return "";
	}
	
	
}
