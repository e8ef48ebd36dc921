/*
 * Builds HTML template text made of {tag} placeholders that TemplateParser later fills.
 * generateTemplate lays out a whole page: header, page selector, table name, one block per shown
 * field, a default block, the update section and the footer. getTableTemplate builds a subtable
 * with one header row and one line row of placeholders prefixed by the containing field's name.
 * Each section is bracketed by start and end tags so the parser can find or replace it.
 */
package dk.p2e.blanket.form.template;

import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementContent;

import java.sql.Connection;

public class TemplateBuilder extends TemplateParser
{
	public static String generateTemplate(int sagId, Connection conn) {
		StringBuilder sb=new StringBuilder();
		sb.append("{header}\n");
		sb.append("{pageselector}\n");

		sb.append("<h3>{tablename}</h3>\n");
		sb.append("<table class='tableForm'>\n");

		FieldCollection form = new FieldCollection();

		for (int i=0;i<form.fields.size();i++)
		{
			Field field=(Field)form.fields.elementAt(i);
			if (field.showField) {
				if (field.FieldType==100) {
					new FieldCollection();
					sb.append(getFieldTemplate(field.FieldName));
				} else {
					sb.append(getFieldTemplate(field.FieldName));
				}
			}
		}

		// The default block is appended last so TemplateParser.initializeContent can copy
		// {default_start}…{default_end} as the pattern for fields that the design lacks.
		sb.append(getFieldTemplate(DEFAULT));

		sb.append("</table>\n");
		sb.append("{updatesection_start}\n{updatebutton}\n<hr/>\n{updatesection_end}\n");

		sb.append("{footer}\n");
		return sb.toString();
	}

	/**
	 * Generate table
	 */
	public static StringBuilder getTableTemplate(FieldCollection fields, String containingFieldName, boolean editMode, boolean allowNewLines, boolean allowButtons) {
		StringBuilder template = new StringBuilder();
		StringBuilder header = new StringBuilder();
		StringBuilder line = new StringBuilder();

		for (int i=0;i<fields.size();i++)
		{
			Field field=(Field)fields.elementAt(i);
			if (field.showField) {
				// With containing name "items" and field "qty", the header cell holds
				// {items_qty_name} and the value cell holds {items_qty_value}.
				header.append(ElementContent.wrapFormCellHeader("{" + containingFieldName + "_" + field.FieldName + _LABEL + "}"));
				line.append(ElementContent.wrapFormCellValue("{" + containingFieldName + "_" + field.FieldName + _VALUE + "}"));
			}
		}

		// The options column is added only when both flags are true, and the blank header cell
		// keeps the header row and the line row at the same number of cells.
		if (editMode && allowButtons) {
			header.append(ElementContent.wrapFormCellHeader("&nbsp;"));
			line.append(ElementContent.wrapFormCellValue("{" + containingFieldName + _OPTIONS + "}"));
		}

		// Each row is bracketed by tags such as {items_header_start}…{items_header_end} and
		// {items_lines_start}…{items_lines_end}, which getBlock and replaceBlock look for.
		template.append("{" + containingFieldName + _HEADER + _START + "}");
		template.append(TemplateBuilder.wrapTableRowSubtable(header.toString()));
		template.append("{" + containingFieldName + _HEADER + _END + "}");

		template.append("{" + containingFieldName + _LINES + _START + "}");
		template.append(TemplateBuilder.wrapTableRowSubtable(line.toString()));
		template.append("{" + containingFieldName + _LINES + _END + "}");

		StringBuilder sb=new StringBuilder(SUBTABLE_TABLE_START + template.toString() + SUBTABLE_TABLE_END);

		return sb;
	}
	/**
	 * These markers are public, non-final statics, so any change to them affects every later
	 * subtable.
	 */
	public static  String SUBTABLE_ROW_IDENTIFIER = "<tr class='subtable'>";
	public static  String SUBTABLE_TABLE_START = "<!--start--><table>";
	public static  String SUBTABLE_TABLE_END = "</table><!--end-->";

	private static String wrapTableRowSubtable(String lines) {
		return SUBTABLE_ROW_IDENTIFIER + "\n" + lines + "\n</tr>\n";
	}


	/**
	 * For field "age" this gives {age_start}, a line with label {age_name}, value {age_value} and
	 * help {age_help}, and then {age_end} with a newline.
	 */
	public static StringBuilder getFieldTemplate(String fieldName) {
		StringBuilder line = new StringBuilder();
		line.append("{" + fieldName + _START+ "}");

		line.append(ElementContent.wrapFormTemplateLine("{" + fieldName + _LABEL + "}", "<p>{" + fieldName + _VALUE + "}</p><p>{" + fieldName + _NOTES + "}</p>"));
		line.append("{" + fieldName + _END + "}\n");
		return line;
	}


}
