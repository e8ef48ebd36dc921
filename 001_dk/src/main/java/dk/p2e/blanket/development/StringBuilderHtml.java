package dk.p2e.blanket.development;

/**
 * Chainable HTML builder. Text passed in is appended as given, without escaping, so callers must
 * escape user content themselves.
 */
public class StringBuilderHtml {

	public StringBuilderHtml() {
		this.content = new StringBuilder();
	}

	public StringBuilderHtml(int size) {
		this.content = new StringBuilder(size);
	}

	public StringBuilderHtml append(String s) {
		content.append(s);
		return this;
	}

	public StringBuilderHtml append(int n) {
		content.append(n);
		return this;
	}

	public StringBuilderHtml appendP(String s) {
		content.append("<p>").append(s).append("</p>");
		return this;
	}

	public StringBuilderHtml appendLI(String s) {
		content.append("<li>").append(s).append("</li>");
		return this;
	}

	public StringBuilderHtml appendDIV(String s) {
		content.append("<div>").append(s).append("</div>");
		return this;
	}

	public StringBuilderHtml appendTH(String s) {
		content.append("<th>").append(s).append("</th>");
		return this;
	}

	public StringBuilderHtml appendTD(String s) {
		content.append("<td>").append(s).append("</td>");
		return this;
	}

	public StringBuilderHtml appendTD(String s, int colspan) {
		// With s "x" and colspan 2 this produces <td colspan='2'>x</td>.
		content.append("<td colspan='").append(colspan).append("'>").append(s).append("</td>");
		return this;
	}

	/**
	 * An empty array still yields an empty <tr></tr> row.
	 */
	public StringBuilderHtml appendTRTH(String[] s) {
		content.append("<tr>");
		for (int i = 0; i < s.length; i++) {
			appendTH(s[i]);
		}
		content.append("</tr>");
		return this;
	}

	public StringBuilderHtml appendTRTD(String[] s) {
		content.append("<tr>");
		for (int i = 0; i < s.length; i++) {
			appendTD(s[i]);
		}
		content.append("</tr>");
		return this;
	}

	/**
	 * Adds this string, to the very beginning
	 * 
	 * @param s
	 * @return
	 */
	public StringBuilderHtml addToTop(String s) {
		content.insert(0, s);
		return this;
	}

	/**
	 * Puts the opening marker at the beginning, then appends s and the closing marker
	 * 
	 * @param s
	 * @return
	 */
	public StringBuilderHtml wrapCode(String s, String marker) {
		// The opening tag goes before everything already in content, while s and the closing tag
		// go after it, so the existing content ends up inside the element too.
		content.insert(0, "<" + marker + ">").append(s).append("</" + marker + ">");
		return this;
	}

	public StringBuilderHtml wrapCode(String s, String marker, String cssClass) {
		content.insert(0, "<" + marker + " class='" + cssClass + "'>").append(s).append("</" + marker + ">");
		return this;
	}

	/**
	 * Puts the opening table tag with the css class at the beginning, then appends s and the closing table tag
	 * 
	 * @param s
	 * @return
	 */
	public StringBuilderHtml wrapTABLE(StringBuilder s, String cssClass) {
		// The table wraps all content built so far plus s, so this should be called last.
		content.insert(0, "<table class='" + cssClass + "'>").append(s).append("</table>");
		return this;
	}

	/**
	 * Package-visible so that subclasses can replace the builder in their own constructors.
	 */
	StringBuilder content;

	@Override
	public String toString() {
		return content.toString();
	}

}
