/*
 * Builds an HTML table step by step and tracks which row and cell tags are still open, so callers
 * only make opening calls. addTR closes any open cell and row before starting a new one, addTH and
 * addTD close only the open cell, and toString closes whatever remains and wraps everything in
 * table tags. With doIndent set, rows get one tab, cells get two, and each closing tag ends its
 * line.
 */
package dk.p2e.blanket.development;

public class StringBuilderHtmlTable extends StringBuilderHtml {

	public StringBuilderHtmlTable() {
		// Replaces the builder made by the inherited no-argument constructor with one presized to
		// 512 characters.
		this.content = new StringBuilder(512);
	}

	boolean doIndent = true;

	boolean unclosedTD = false;

	boolean unclosedTH = false;

	boolean unclosedTR = false;

	public StringBuilderHtmlTable addTR() {
		closeLine();
		if (doIndent) {
			content.append("\t");
		}
		content.append("<tr>");
		if (doIndent) {
			content.append("\n");
		}

		this.unclosedTR = true;
		return this;
	}

	public StringBuilderHtmlTable addTH(String s) {
		closeCell();
		if (doIndent) {
			content.append("\t\t");
		}
		content.append("<th>").append(s);
		this.unclosedTH = true;
		return this;
	}

	public StringBuilderHtmlTable addTD(String s) {
		closeCell();
		if (doIndent) {
			content.append("\t\t");
		}
		content.append("<td>").append(s);
		this.unclosedTD = true;
		return this;
	}

	/**
	 * At most one of the two cell flags is set at a time, since every addTH or addTD closes the
	 * previous cell first.
	 */
	private void closeCell() {
		if (unclosedTH) {
			unclosedTH = false;
			content.append("</th>");
			if (doIndent) {
				content.append("\n");
			}
		}
		if (unclosedTD) {
			unclosedTD = false;
			content.append("</td>");
			if (doIndent) {
				content.append("\n");
			}
		}
	}

	private void closeLine() {
		closeCell();
		if (unclosedTR) {
			unclosedTR = false;
			if (doIndent) {
				content.append("\t");
			}
			content.append("</tr>");
			if (doIndent) {
				content.append("\n");
			}
		}
	}

	@Override
	public String toString() {
		// Appends the pending closing tags to content itself and clears the flags, so a second
		// call adds nothing more.
		closeLine();
		String indentNewline = doIndent ? "\n" : "";
		return "<table>" + indentNewline + content.toString() + "</table>";
	}

	public static void main(String[] args) {
		StringBuilderHtmlTable t = new StringBuilderHtmlTable();
		t.addTR().addTH("Name").addTH("Number");
		t.addTR().addTD("Alex").addTD("12345678");
		t.addTR().addTD("Robin").addTD("87654321");

		System.out.println(t);
	}

}
