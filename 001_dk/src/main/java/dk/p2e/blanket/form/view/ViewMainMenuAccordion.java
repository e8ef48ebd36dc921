/*
 * Turns the main-menu markup into an accordion with jQuery UI class names. The outer table becomes
 * a div, each section header an h3, and each section body a div holding its own table. Row and
 * cell content comes unchanged from ViewMainMenu, and rows are only indented.
 */
package dk.p2e.blanket.form.view;

public class ViewMainMenuAccordion extends ViewMainMenu {

	String wrapper_class = "ui-accordion ui-widget ui-helper-reset";
	String header_class = "ui-accordion-header ui-helper-reset ui-state-default ui-corner-all ui-accordion-icons";
	String content_class = "ui-accordion-content ui-helper-reset ui-widget-content ui-corner-bottom";

	@Override
	protected String wrapTableMasterTable(String content) {
		return "<div class=\"tableMaster2 " + wrapper_class + "\">" + content + "</div>\n";
	}

	@Override
	protected String wrapTableSectionHeader(String section, int colspan) {
		// colspan is ignored because an h3 header does not span table columns.
		return "\n\t<h3 class='" + header_class + "'>" + section + "</h3>\n";
	}

	@Override
	protected String getSectionContentStart(String sectionName) {
		return "\t<div id=\"" + getSectionId(sectionName) + "\" class='" + content_class + "'>\n\t\t<table>\n";
	}

	@Override
	protected String getSectionContentEnd() {
		return "\n\t\t</table>\n\t</div>\n";
	}

	@Override
	protected String wrapTableInnerCell(String content) {
		return super.wrapTableInnerCell(content);
	}

	@Override
	protected String wrapTableInnerRow(String rowName, StringBuilder line) {
		return "\t\t\t" + super.wrapTableInnerRow(rowName, line);
	}
}
