/*
 * Fills an HTML form template by replacing each field's placeholder tags with label, value and
 * notes markup, and renders subtables line by line into the template. parseField optionally adds a
 * missing field block, fills it, and then handles the field's start and end wrapper tags. With
 * page wrapping on, removeWrapperTag keeps the last page ID and the last field whose end tag was
 * left open. This lets a tbody page container open at the first field of each page and close at
 * the last field of the previous page. fillFinalize must run after the last field to close the
 * final container.
 */
package dk.p2e.blanket.form.template;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.objects.Template;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.StyleNames;

public class TemplateParserHTM extends TemplateParser {

	public TemplateParserHTM(Template prototype) {
		super(prototype);
	}

	/**
	 * If the template doesn't contain the field, adds it before filling in label, value and notes.
	 */
	@Override
	protected void parseField(String fieldName, String fieldDisplayName, String value, String help, boolean insertSpan, int PageID) {


		// insert as a new element or a snippet of this element?
		
		if (doCreateFields && template.indexOf(getTagStart(fieldName)) == -1) { addAnotherField(fieldName); }

		// Runs after the optional addAnotherField so the field's tags exist, and before
		// removeWrapperTag, which consumes this field's start and end tags.
		fillField(fieldName, fieldDisplayName, value, help, insertSpan);

		// fill areas around template target

		removeWrapperTag(fieldName, PageID);

	}

	/**
	 * The label is wrapped whenever doHtmlElements is set. Value and notes are wrapped only when
	 * rich is also true; otherwise the raw strings replace their tags.
	 */
	private void fillField(String fieldName, String fieldLabel, String fieldContent, String fieldHelp, boolean rich) {

		// simple replacement of tags

		if (doHtmlElements) { fill(getTagLabel(fieldName), wrapLabel(fieldName, fieldLabel)); } else
		{ fill(getTagLabel(fieldName), fieldLabel); }

		if (doHtmlElements && rich) {
			fill(getTagValue(fieldName), wrapValue(fieldName, fieldContent));
			fill(getTagNotes(fieldName), wrapNotes(fieldName, fieldHelp));
		} else {
			fill(getTagValue(fieldName), fieldContent);
			fill(getTagNotes(fieldName), fieldHelp);
		}

	}
	
	@Override
	public void addError(String message) {
		// Adds the message after all current template content, inside a paragraph with class
		// formerror.
		template.append("<p class='formerror'>" + message + "</p>");
	}

	/**
	 * -1 means no page has been seen yet, so the first call opens a container even for PageID 0.
	 * lastUnterminatedFieldName is the field whose end tag is still in the template, waiting to be
	 * closed or blanked.
	 */
	int lastPageID = -1;
	String lastUnterminatedFieldName = null;

	@Override
	protected void removeWrapperTag(String fieldName, int PageID) {
		if (doHtmlElements && doPageWrapping) {
			// Trace for A (page 1), B (page 1), C (page 2). A's start becomes the PAGE_1 tbody.
			// B's start and A's end become empty. C's start becomes the PAGE_2 tbody and B's end
			// becomes the closing tbody. fillFinalize then closes after C.
			if (lastPageID != PageID) {
				fill(getTagStart(fieldName), pageContainerStart(PageID));
				if (lastUnterminatedFieldName != null)
				fill(getTagEnd(lastUnterminatedFieldName), pageContainerEnd(lastPageID));
			} else {
				fill(getTagStart(fieldName), "");
				if (lastUnterminatedFieldName != null)
				fill(getTagEnd(lastUnterminatedFieldName), "");
			}
			lastUnterminatedFieldName = fieldName;
			lastPageID = PageID;
		} else {
			// Without page wrapping, both of this field's wrapper tags are blanked at once and no
			// state is kept.
			fill(getTagStart(fieldName), "");
			fill(getTagEnd(fieldName), "");
		}
	}
	@Override
	public void fillFinalize() {
		if ((doHtmlElements && doPageWrapping) && (lastUnterminatedFieldName != null)) {
			fill(getTagEnd(lastUnterminatedFieldName), pageContainerEnd(lastPageID));
		}
	}
	/**
	 * Page 0 gets only an id; other pages also get a class named after the page.
	 */
	private static String pageContainerStart (int PageID) {
		if (PageID!=0)
		return "<tbody id='PAGE_"+PageID+"' class='PAGE_"+PageID+"'>"; else
		return "<tbody  id='PAGE_"+PageID+"' >";
	}

	private static String pageContainerEnd (int PageID) {
		return "\n</tbody>";
	}

	public static String wrapLabel(String fieldName, String value) {

		// Policy.renderFieldLabel picks a label element tied to the DATA_ input id, or a plain
		// div. Both use the NB_DATA_ id.
		if (Policy.renderFieldLabel) return "<label class='FieldLabel' id='NB_DATA_" + fieldName
				+ "' for='DATA_" + fieldName + "'>" + value + "</label>";
		else
		return "<div class='FieldLabel' id='NB_DATA_" + fieldName + "'>" + value + "</div>";
	}

	/**
	 * Merge variants use a bare span with the same id prefix but no class.
	 */
	public static String wrapLabelMerge(String fieldName, String value) {
		return "<span id='NB_DATA_" + fieldName + "'>" + value + "</span>";
	}

	public static String wrapValue(String fieldName, String value) {
		return "<div class='FieldValue' id='VB_DATA_" + fieldName + "'>" + value + "</div>";
	}

	public static String wrapValueMerge(String fieldName, String value) {
		return "<span id='VB_DATA_" + fieldName + "'>" + value + "</span>";
	}

	public static String wrapNotes(String fieldName, String value) {
		return "<div class='FieldNotes'  id='HB_DATA_" + fieldName + "'>" + value + "</div>";
	}
	
	@Override
	public void parseTable(FieldCollection fields, String containingFieldName, String containingDisplayName, Command command, int PageID, boolean allowNewLines, boolean allowButtons, String tableHeader, String tableFooter) {

			// reset table element
			
			StringBuilder tableArea = getBlock(template, containingFieldName+"_table");
			if(!tableArea.equals("")) {
			}
			
			tableArea = TemplateBuilder.getTableTemplate(fields, containingFieldName, command.itemEdit,allowNewLines,allowButtons);
			
			// get values from template
			
			StringBuilder header = getBlock(tableArea, containingFieldName+"_header");
			StringBuilder line = getBlock(tableArea,containingFieldName+"_lines");
			
			// collect headers
			
			StringBuilder lines = new StringBuilder();
			for (int i = 0; i<fields.size(); i++) {
				Field field = (Field)fields.elementAt(i);
				String tag = getTagLabel(containingFieldName+"_"+field.FieldName);
				// Hidden fields still get their tag replaced, with an empty string, so no
				// placeholder text remains.
				String output = (!field.showField)?"":field.getDisplayName();
				fill(header, tag, output);
			}
			
			// goto render values
			
			int numberOfLines = ((Field)fields.elementAt(fields.size() > 1 ? 1 : 0)).getNumberOfOutputLines();
			String tableId = containingFieldName + "_TABLE";
			String lineId = "";
			for (int linjeNr = 0; linjeNr < numberOfLines; linjeNr++) {

				// Works on a copy so the unfilled line block can be reused for the next line.
				StringBuilder newLine = new StringBuilder(line);
				
				for (int kolonneNr = 0; kolonneNr<fields.size(); kolonneNr++) {
					Field field = (Field)fields.elementAt(kolonneNr);
					String tag = getTagValue(containingFieldName+"_"+field.FieldName);
					String output = (!field.showField)?"":field.getOutput(linjeNr);
					newLine = fill(newLine, tag, output);
				}
				
				lineId = containingFieldName+"_LINE_"+linjeNr;
				if (allowButtons) {
					String tag = "{"+containingFieldName+"_OPTIONS}";
					String output = "";
					if (command.itemEdit) {
						boolean isExisting = (linjeNr+1< numberOfLines);
						output = ElementContent.getTableLineOption(linjeNr, command.style, lineId, tableId, isExisting);
					}
					newLine = fill(newLine, tag,  output);
				}

				// Each line's row marker becomes a tr carrying its own line id. Markers left
				// elsewhere, such as in the header, become plain tr at the later replace.
				String lineComplete = newLine.toString().replace(TemplateBuilder.SUBTABLE_ROW_IDENTIFIER, "<tr id='"+lineId+"'>");
				lines.append(lineComplete);
				
			}
			
			// insert rendered lines
			
			replaceBlock(tableArea, containingFieldName+"_header", header);
			replaceBlock(tableArea, containingFieldName+"_lines", lines);
			
			// place into template
			
			if(template.indexOf(getTagStart(containingFieldName)) == -1) { addAnotherField(containingFieldName); }
			
			String tableComplete = tableArea.toString();
			tableComplete = tableComplete.replace(TemplateBuilder.SUBTABLE_ROW_IDENTIFIER, "<tr>");
			tableComplete = tableComplete.replace(TemplateBuilder.SUBTABLE_TABLE_START, "<table class='" + StyleNames.TABLE_SUBTABLE + "'><tbody id='"+tableId+"'>");
			tableComplete = tableComplete.replace(TemplateBuilder.SUBTABLE_TABLE_END, "</tbody></table>");
			if (command.itemEdit) {
				// The extra line option uses lineId from the last rendered line, which is empty
				// when there were no lines.
				tableComplete += "\n<script type='text/javascript'>hideSpecialColumns('" + tableId + "');</script>";
				if (allowNewLines) {
					tableComplete += ElementContent.getTableLineOption(command.style, lineId, tableId);
				}
			}
			
			String value = tableHeader + tableComplete + tableFooter;	
			
			fillField(containingFieldName, containingDisplayName, value, "", true);
			
			// fill areas around template target
			
			removeWrapperTag(containingFieldName, PageID);
			
			// Clears the _table placeholder block that getBlock read at the start.
			deleteField(containingFieldName+"_table");
			
			
	}

}
