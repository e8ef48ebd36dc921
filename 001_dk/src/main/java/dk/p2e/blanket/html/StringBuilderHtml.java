/*
 * Collects HTML in one StringBuilder through chained calls that each return the same object. The
 * append and start/end methods add to the end, while the wrap methods put an opening tag before
 * everything collected so far and the closing tag after it, so the result depends on call order:
 * appendH3("A").appendP("B").wrapDIV("x") yields <div class='x'><h3>A</h3><p>B</p></div>. Text and
 * class names are inserted as given, without escaping.
 */
package dk.p2e.blanket.html;

public class StringBuilderHtml {
	/**
	 * Holds the whole output; toString returns its current text, and later calls keep adding to
	 * this same buffer.
	 */
	StringBuilder content = new StringBuilder();
	
	public StringBuilderHtml append(String s) {
		content.append(s);
		return this;
	}
	public StringBuilderHtml append(StringBuilder s) {
		content.append(s);
		return this;
	}
	public String toString() {
		return content.toString();
	}
	
	public StringBuilderHtml appendP(String s) {
		content.append("<p>").append(s).append("</p>");
		return this;
	}
	public StringBuilderHtml appendP(StringBuilder s) {
		content.append("<p>").append(s).append("</p>");
		return this;
	}
	public StringBuilderHtml wrapP() {
		content.insert(0, "<p>").append("</p>");
		return this;
	}
	public StringBuilderHtml appendDIV(String s, String cssClassName) {
		content.append("<div class='").append(cssClassName).append("'>").append(s).append("</div>");
		return this;
	}
	public StringBuilderHtml wrapDIV(String cssClassName) {
		String divStart = "<div class='"+cssClassName+"'>";
		content.insert(0, divStart).append("</div>");
		return this;
	}
	
	public StringBuilderHtml appendIMG(String imgSource) {
		content.append("<img src='").append(imgSource).append("' alt=''/>");
		return this;
	}
	
	public StringBuilderHtml appendH3(String s) {
		content.append("<h3>").append(s).append("</h3>");
		return this;
	}
	public StringBuilderHtml appendH3(StringBuilder s) {
		content.append("<h3>").append(s).append("</h3>");
		return this;
	}	

	public StringBuilderHtml startTABLE() {
		return append("<table>");
	}
	public StringBuilderHtml startTABLE(String className) {
		return append("<table class='").append(className).append("'>");
	}	
	public StringBuilderHtml endTABLE() {
		return append("</table>");
	}
	public StringBuilderHtml wrapTABLE() {
		content.insert(0, "<table>").append("</table>");
		return this;
	}
	public StringBuilderHtml wrapTABLE(String cssClassName) {
		String tableStart = "<table class='"+cssClassName+"'>";
		content.insert(0, tableStart).append("</table>");
		return this;
	}	
	
	public StringBuilderHtml startTR() {
		return append("<tr>");		
	}
	public StringBuilderHtml endTR() {
		return append("</tr>");		
	}
	
	public StringBuilderHtml startTH() {
		return append("<th>");		
	}
	public StringBuilderHtml endTH() {
		return append("</th>");		
	}
	
	public StringBuilderHtml startTD() {
		return append("<td>");		
	}
	/**
	 * The column count is written as its decimal text, so 3 gives <td colspan='3'>.
	 */
	public StringBuilderHtml startTD(int colspan) {
		return append("<td colspan='").append(""+colspan).append("'>");
	}
	/**
	 * Number cells are right-aligned with the HTML align attribute instead of a CSS class.
	 */
	public StringBuilderHtml startTDnumber() {
		return append("<td align='right'>");
	}
	public StringBuilderHtml endTD() {
		return append("</td>");		
	}
}
