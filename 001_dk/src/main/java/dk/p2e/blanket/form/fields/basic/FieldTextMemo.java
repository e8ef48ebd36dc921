/*
 * Provides a multi-line text field that edits in a sized or adaptable text area, shows line breaks
 * as HTML, and exports to templates with an optional header, placed in a two-column DOCX table
 * when configured.
 */
package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.util.Parser;

import java.util.ArrayList;

public class FieldTextMemo extends FieldText
{
	public FieldTextMemo()
	{
		this.isGroupable=false; //Can NOT be part of a group
	}

	/**
	 * Left empty, so the base class initialization does not run for memo fields.
	 */
	public void initialize(Command c, Security us)
	{
	}

	public String renderItemEdit()
	{
		int height = Parser.getInteger(this.FieldConfig2);
		int width = Parser.getInteger(this.FieldConfig3);
		
		// Explicit sizing needs a height above 1 and a width above 10; for example "5" and "40"
		// give a fixed 5 by 40 area, while "1" and "80" fall back to the policy defaults.
		if(height>1 && width>10 ) return ElementInput.htmlTextArea(this.getFieldName(),this.FieldValue, StyleNames.FIELD_MEMO, height, width);
			else return ElementInput.htmlTextAreaAdaptable(this.getFieldName(),this.FieldValue, StyleNames.FIELD_MEMO, Policy.standardHeightMemo, Policy.standardWidthMemo);
	}

	public String renderItemShow()
	{
		if(this.FieldValue!=null) {
			String output = this.FieldValue;
			if(c.flagNoLinks) return output;
			// Newlines become <br/> only when links are allowed; with the no-links flag the raw
			// text is returned.
			return output.replace("\n","<br/>");
		}
		return null;
	}
	
	public String renderItemList() {
		return this.getFieldValueCropped();
	}

	public String renderItemSearchField(int i)
	{
		return ElementInput.htmlInput(HttpNames.QUERY_VALUE_PREFIX+i,"");
	}
	
	public void renderItemExport(dk.p2e.template.AbstractTemplate t,boolean embedded) throws Exception
	{
		if(this.FieldValue!=null) {
			// An empty value and a null value both leave an empty placeholder in the template.
			if(this.FieldValue.equals("")) {
				t.addEmpty(this.FieldName);
			} else {
				String header = null;
				boolean renderInTable = false;
				
				if(Parser.isEmpty(this.FieldConfig1)) {
					// Check for static header? 
					header = c.getConfigurationValue("FieldTextMemo.Header");
					if(!Parser.isEmpty(header)) {
						renderInTable = this.getConfigurationValue("FieldTextMemo.RenderInTable", true);
					}
				} else if(this.FieldConfig1.length()>1) {
					header = this.FieldConfig1;
				}
				
				if(renderInTable) {
					int tableColumnWidthHeader = this.getConfigurationValue("tableColumnWidthHeader",30);
					// With the default header width of 30 the columns become 30 and 70.
					int rest = 100-tableColumnWidthHeader;
					boolean hasHeader = !Parser.isEmpty(header);
					
					ArrayList<Integer> columns = new ArrayList<Integer>();
					columns.add(tableColumnWidthHeader);
					columns.add(rest);

					// This path casts the template to TemplateDOCX, so any other template type
					// fails here with a ClassCastException.
					dk.p2e.template.office.TemplateDOCX_InlineBuilder table = ((dk.p2e.template.office.TemplateDOCX)t).getInlineBuilder();
					table.addTableStart(columns);
					table.addTableRowStart();
					table.addTableCellStart();
					if(!hasHeader) header = "";
					table.addTextStyled(this.FieldName,header,1);
					table.addTableCellEnd();
					table.addTableCellStart();
					table.addText(this.FieldName,this.FieldValue);
					table.addTableCellEnd();
					table.addTableRowEnd();
					table.addTableEnd();
					table.insertInlineBuilderContent((dk.p2e.template.office.TemplateDOCX)t,this.FieldName);
				} else {
					if(header!=null) {
						// Two line breaks separate the preceding content from the styled header.
						t.addText(this.FieldName,"\n\n");
						t.addTextStyled(this.FieldName,header+"\n",1);
					}
					t.addText(this.FieldName,this.FieldValue);
				}
			}
		} else {
			t.addEmpty(this.FieldName);
		}
	}
	public boolean getConfigurationValue(String name,boolean defaultB) {
		return Parser.getBoolean(c.getConfigurationValue(name,defaultB?"true":"false"));
	}
	public int getConfigurationValue(String name,int defaultValue) {
		return Parser.getInteger(c.getConfigurationValue(name,""+defaultValue));
	}
		
}
