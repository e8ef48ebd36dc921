/*
 * Holds one insured location and its premium lines, and keeps their sum as lines are added.
 * toString renders the location as table rows: an address cell spanning the premium lines, one row
 * per line, and a total row labelled with the local currency. It renders nothing when no line
 * counted as a value.
 */
package dk.p2e.blanket.solution.allocation;

import java.util.Vector;

public class reportLinesTypeAddress {
	boolean hasValue = false;
	String aname="";
	String country="";
	String currency="";
	String address="";
	String activity="";
	String comment="";
	Vector<reportLinesTypeAddressPremium> reportLinesTypeAddressPremiumList = new Vector<reportLinesTypeAddressPremium>();
	reportLinesTypeAddressPremium sum = new reportLinesTypeAddressPremium();
	boolean allowEmptyCountryLines = false;
	boolean addExtraPremiumColumn = false;
	
	public reportLinesTypeAddress(String aname,String address,String activity,String country,String currency,double currencyValue,boolean allowEmptyCountryLines,boolean addExtraPremiumColumn) {
		if (aname!=null) {this.aname=aname;}
		if (address!=null) {this.address=address;}
		if (activity!=null) {this.activity=activity;}
		if (country!=null) {this.country=country;}
		// Example: currency "EUR" with value 7.4567 rounds to 7.46 and gives "Local currency: EUR
		// (7.46)"; an empty or null currency leaves the label empty.
		if (currency!=null && !currency.isEmpty()) {this.currency="Local currency: " + currency + " ("+(Math.round(currencyValue*100.0)/100.0) + ")";}
		this.allowEmptyCountryLines=allowEmptyCountryLines;
		this.addExtraPremiumColumn=addExtraPremiumColumn;
	}
	public reportLinesTypeAddressPremium addPremium(String premium, double rate,double reportedCC,double reportedLC,double premiumCC,double premiumLC) {
		
		reportLinesTypeAddressPremium line = new reportLinesTypeAddressPremium();
		line.premium =premium;
		line.rate = rate;
		line.reportedCC = reportedCC;
		line.reportedLC = reportedLC;
		line.premiumCC = premiumCC;
		line.premiumLC = premiumLC;
		reportLinesTypeAddressPremiumList.add(line);
		sum.addToValue(line);
		
		if (premiumLC!=0 || allowEmptyCountryLines) {
			hasValue =true;
		}
		return line;
	}
	
	public String toString() {
		// hasValue is set only by addPremium, so the list is non-empty whenever the code below
		// reads entry 0.
		if (!hasValue) return "";
		StringBuilder s = new StringBuilder();
		
		s.append("<tr>");
		// The address is escaped before commas become <br>, so the inserted tags survive while
		// user text cannot add markup.
		s.append("<td rowspan='" +reportLinesTypeAddressPremiumList.size() + "'><b>").append(escapeHtml(activity)).append("</b><br>").append(escapeHtml(aname)).append("<br>").append(escapeHtml(address).replace(",", "<br>")).append("<br>").append(escapeHtml(country)).append("</td>");
		s.append(reportLinesTypeAddressPremiumList.get(0).toString());
		s.append("</tr>");
		
		// The label is reassigned on every call, so rendering twice does not append the extra cell
		// twice. With extra columns the label closes its cell and opens a blue one spanning 2,
		// which keeps the total row at 9 columns.
		sum.premium="Location total";
		if (this.addExtraPremiumColumn) {
			sum.premium=sum.premium+"</td><td colspan='2' class='blue'>";
		}
		
		for (int i=1;i<reportLinesTypeAddressPremiumList.size();i++) {
			s.append("<tr>");
			s.append(reportLinesTypeAddressPremiumList.get(i).toString());
			s.append("</tr>");
		}
		
		s.append("<tr>");
		// The currency cell takes the first column of the total row, because the address cell's
		// rowspan covers only the premium lines.
		s.append("<td>").append(escapeHtml(currency)).append("</td>");
		s.append(sum.toStringSum());
		s.append("</tr>");
		return s.toString();
		
	}
	
	private static String escapeHtml(String text) {
		if (text == null) return "";
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			switch (ch) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(ch);
			}
		}
		return out.toString();
	}
	
	
}
