/*
 * A lookup field over this field's own choice rows. Edit mode offers the active choices plus the
 * currently stored one. Show mode prints the stored choice's answer text, with line breaks turned
 * into HTML breaks. On export that answer text is handed to a DocxParser, which renders it into
 * the template under the field name. initialize must run first, because it sets the lookup query
 * and loads the cached choice list that the render and export methods read.
 */
package dk.p2e.blanket.form.fields.extension;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.lookup.FieldLookup;
import dk.p2e.template.AbstractTemplate;
import dk.p2e.util.DocxParser;

import java.util.Vector;

public class FieldDocumentSnippetLookup  extends FieldLookup{
	
	public FieldDocumentSnippetLookup() {
		super();
		isInLists=true;
		isHeatmap=true;
		lookupTablename="formfieldchoice"; //FieldChoice only
	}
	QuestionChoiceList options;

	@Override
	public void initialize(Command c, Security s) {
		super.initialize(c, s);
		setLookupWhere(s);	
		// The choice list comes from the command's cache, keyed by FeltID, and every later render
		// reads this same object.
		options =c.cache.getChoiceList(FeltID, getCategoryHandler(), c.getConnection());
	}
	
	@Override
	protected void setLookupWhere(Security s){
		lookupKeyName="ChoiceID";
		lookupValueExpression="Choice";
		// FeltID is concatenated into the WHERE clause, so the lookup only returns active choices
		// that belong to this field.
		lookupWhere="WHERE IsActive=1 AND FeltID = "+FeltID;
		lookupWhereFilter="";
		lookupOrder =" ORDER BY SortOrder, Choice";
	}
	
	
	@Override
	public String getSortingSQL() {		
		return super.getSortingSQL();
	}

	@Override
	public String renderItemEdit() {	
		buildCategories();
		return super.renderItemEdit();
	}
	
	/**
	 * Appends to the inherited keys and elements in the sorted order of the cached choices;
	 * nothing here clears those lists first.
	 */
	protected void buildCategories(){
		Vector<QuestionChoiceItem> optionSorted =options.listSorted;	
		for (int i = 0; i < optionSorted.size(); i++) {
			QuestionChoiceItem opt=optionSorted.get(i);
			// Filter non-active options (unless currently selected) 
			if (opt.isActive || FieldValue.equals(""+opt.ChoiceID)){
				keys.add(""+opt.ChoiceID);
				elements.add(opt.Choice);
			}
		}
	}
	
	
	@Override
	public String renderItemShow() {
		// List mode falls back to the lookup's own display; otherwise the stored value picks one
		// choice, and an unknown value renders nothing.
		if (c.listMode)	return super.renderItemShow();
		QuestionChoiceItem i=options.getOptionByValue(FieldValue);		
		if (i==null) return "";
		StringBuilder out = new StringBuilder();
		if (getHelpText()!=null){
			out.append("<p>"+getHelpText()+"</p>");
		}
		if (i.Answer!=null){
			out.append("<p>").append(c.language.QuestionResponse).append("</p>")
			.append("<p><i>"+ i.Answer.replaceAll("\n", "<br/>") + "</i></p>"); 
		}
		return out.toString();
	}

	@Override
	public void renderItemExport(AbstractTemplate t, boolean embedded)	throws Exception {
		QuestionChoiceItem i=options.getOptionByValue(FieldValue);
		try{
			DocxParser d=new DocxParser();
			d.parseCentent(i.Answer);
			d.renderTemplate(t, FieldName);			
		}catch(Exception e){
			e.printStackTrace();
			t.addText(FieldName, "ERROR: Failed to convert text snippet");
		}		
	}

}
