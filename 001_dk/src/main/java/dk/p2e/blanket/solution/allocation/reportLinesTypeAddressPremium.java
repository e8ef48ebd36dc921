/*
 * One premium line, or a running total of lines: it renders itself as table cells and adds other
 * lines' amounts into itself.
 */
package dk.p2e.blanket.solution.allocation;

public class reportLinesTypeAddressPremium {
	String premium;
	double rate;
	double reportedCC;
	double reportedLC;
	double premiumCC;
	double premiumLC;
	public String toString() {
		StringBuilder s = new StringBuilder();
		// The premium label is inserted unescaped. The rate is shown as a decimal, and the amounts
		// follow the header order: reported and premium in CC, then in LC.
		s.append("<td>").append(premium).append("</td>")
			.append(getFormattedCellDecimal(rate))
			.append(getFormattedCellInteger(reportedCC))
			.append(getFormattedCellInteger(premiumCC))
			.append(getFormattedCellInteger(reportedLC))
			.append(getFormattedCellInteger(premiumLC))
			;
		return s.toString();
	}
	
	public String toStringSum() {
		StringBuilder s = new StringBuilder();
		s.append("<td class='blue' colspan=2>").append(premium).append("</td>")
		.append(getFormattedCellSum(reportedCC))
		.append(getFormattedCellSum(premiumCC))
		.append(getFormattedCellSum(reportedLC))
		.append(getFormattedCellSum(premiumLC))
		;
		return s.toString();
	}
	public String getFormattedCellDecimal(double n) {
		return "<td class='number'>" + ReportHelper.formatDecimal(n) + "</td>";
	}
	public String getFormattedCellInteger(double n) {
		return "<td class='number'>" + ReportHelper.formatInteger(n) + "</td>";
	}
	public String getFormattedCellSum(double n) {
		return "<td class='sum'>" + ReportHelper.formatInteger(n) + "</td>";
	}
	

	/**
	 * Only the four amounts accumulate; rate and label stay as they are, so a sum's rate remains
	 * 0.
	 */
	public void addToValue(reportLinesTypeAddressPremium p) {
		this.reportedCC+=p.reportedCC;
		this.reportedLC+=p.reportedLC;
		this.premiumCC+=p.premiumCC;
		this.premiumLC+=p.premiumLC;
		
	}
	
}
