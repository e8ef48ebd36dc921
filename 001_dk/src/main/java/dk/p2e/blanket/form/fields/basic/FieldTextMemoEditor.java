package dk.p2e.blanket.form.fields.basic;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.template.AbstractTemplate;
import dk.p2e.util.Parser;

public class FieldTextMemoEditor extends FieldTextMemo
{
	// Matches HTML tags
	static String htmlRemovePattern = "\\<.*?\\>";

	public FieldTextMemoEditor() {	}

	public String renderItemEdit()
	{
		// Tells the page to load the rich editor script.
		c.requireScriptRichEditor = true;
		int height = Parser.getInteger(this.FieldConfig2);
		int width = Parser.getInteger(this.FieldConfig3);
		// The configured size is used only when both height and width exceed 100. Otherwise the
		// editor is 400 by 600.
		if(height>100 && width>100 ) {
			return dk.p2e.blanket.html.ElementInput.htmlRtfEditor(this.getFieldName(),this.FieldValue,dk.p2e.blanket.html.StyleNames.FIELD_MEMO , height, width,this.validator.anyActions);
		} else {
      		return dk.p2e.blanket.html.ElementInput.htmlRtfEditor(this.getFieldName(),this.FieldValue,dk.p2e.blanket.html.StyleNames.FIELD_MEMO, 400,600,this.validator.anyActions); }
	}
	
	// =======================================================================
	
	/**
	 * Render the current item for the list view, with HTML tags removed and cropped in list mode.
	 */
	public String renderItemList() {
		// The lazy .*? stops at the first '>', so "<b>x</b>" becomes "x" rather than losing
		// everything between the outer brackets. A null value lists as an empty string.
		String noHTMLString = this.FieldValue==null ? "" : this.FieldValue.replaceAll(htmlRemovePattern,"");
	    // In list mode, text longer than the crop length is cut and followed by the crop marker.
	    // Otherwise the full tag-free text is returned.
	    if(c.listMode==true && noHTMLString.length()>Policy.standardTextCropLength) return noHTMLString.substring(0,Policy.standardTextCropLength)+FieldTextMemoEditor.dataCropMarker;
	    return noHTMLString;
	}	
	
	/**
	 * Render the current item as plain text with HTML tags removed.
	 */
	public String renderItemExport() {
		return this.FieldValue.replaceAll(htmlRemovePattern,"");
	}

	/**
	 * Render the current item as an OFFICE export.
	 * @param t current template to add the content to
	 * @param embedded indicate that this content should render as a template embedded into another template
	 */
	public void renderItemExport(dk.p2e.template.AbstractTemplate t,boolean embedded) throws Exception
	{
		// Any failure in structured rendering, including parse errors, falls back to one block of
		// tag-stripped text.
		try {
			dk.p2e.util.DocxParser d = new dk.p2e.util.DocxParser();
			d.parseCentent(this.FieldValue);
			d.renderTemplate(t,this.FieldName);
		} catch(Exception e) {
			e.printStackTrace();
			// Failed render -> Insert as 1 block of text
			t.addText(this.FieldName,this.renderItemExport());
		}
	}
	
	// =======================================================================

	public String renderItemSearchOperator(int i)
	{
		String name		= HttpNames.QUERY_OPERATOR_PREFIX+i;
		return ElementInput.htmlOperatorHtml(name);
	}

	/**
	 * Generates the default 'value' list for the quicksearch property field.
	 */	
	public dk.p2e.blanket.form.fields.QuickSearchList getQuicksearch(dk.p2e.blanket.form.Security s,java.sql.Connection conn,dk.p2e.blanket.form.objects.Language l,int SagID)
	{
		dk.p2e.blanket.form.fields.QuickSearchList qs	= new dk.p2e.blanket.form.fields.QuickSearchList(this);
		qs.addItemsDefault(l);
		return qs;
	} 
	
	/**
	* Return the value as XML, wrapped as CDATA.
	*/
	public String getValueXml() {
		// CDATA keeps the stored HTML markup from being read as XML.
		return dk.p2e.util.XmlHelper.encodeCDATA(this.FieldValue);
	}
	
	public String parseXml()
	{
		return dk.p2e.util.XmlHelper.wrapCDATA(this.FieldName,this.FieldValue);
	}

	public String parseXml(int i)
	{
		return dk.p2e.util.XmlHelper.wrapCDATA(this.FieldName,this.getItemValue(i));
	}
	
	// ========== OVERWRITES =============
	
	/*
	* A simple method to sanitize basic encoding issues.
	*/
	public String cleanString(String s)
	{
		// Injection fixing runs here only when the sanitize-all policy flag is off. With the flag
		// on, the value is returned unchanged.
		if(!dk.p2e.blanket.form.Policy.securitySantizeAllUserInput) {
			return dk.p2e.util.RequestHelper.fixInjections(s);
		} 
		return s;
	}
}
