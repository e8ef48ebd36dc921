/*
 * Returns a single field's value for a solution instead of a full list. showList loads field
 * definitions, then restricts the selection to the lookup field with a limit of 1. It builds the
 * query from the HTTP parameters after name translation, and buildPage emits the first row's
 * value, or the text null when there are no rows. Any exception while collecting or building
 * yields an empty builder.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.CommandFactory;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.HttpNamesTranslate;

import java.util.Hashtable;

public class FormServiceLookup extends FormViewList {
	
	public FormServiceLookup(String solutionName, Security _security) {
		super(CommandFactory.getCommandFromSolutionName(solutionName),_security);
	}
	
	@Override
	@Deprecated
	public StringBuilder showList(Hashtable parameters) {
		return null;
	}
	
	
	public StringBuilder showList(String lookupField, Hashtable parameters) {
		
		// Must be set before handleFieldsToDisplay, which reads valueField to choose the selected
		// field and mark it as a list field.
		this.valueField = lookupField;
		// gather list of fields to display
		fields.parseFeltDefinition(security, command, 0);
		handleFieldsToDisplay(null);
		Hashtable translatedParameters = HttpNamesTranslate.translateParameterListToQueryValues(parameters);
		buildListQuery(translatedParameters);
		// Execute query
		try {
			collectDataList();
			return buildPage();
		} catch (Exception e) {
			return new StringBuilder("");
		}
		
	}

	String valueField = "";
	@Override
	protected void handleFieldsToDisplay(Hashtable parameters) {

		command.initializeFieldSelection();
		command.setFieldsToDisplay(valueField);
		command.setLimit("1");
		Field field = fields.getElementByFieldName(valueField);
		field.listField = true;
		
	}
	
	@Override
	public StringBuilder buildPage() {
		
		// show only first item
		
		command.flagNoLinks = true;
		
		StringBuilder s = new StringBuilder();
		// datasetLength 0 produces the literal four-character text null rather than an empty
		// result.
		if(datasetLength == 0) { 
			s.append("null");
		} else {
			Field field = fields.getElementByFieldName(valueField);
			String output = field.getItemValue(0);
			s.append(output);
		}

		return s;
	}

	
}
