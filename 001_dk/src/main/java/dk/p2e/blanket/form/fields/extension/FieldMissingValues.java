/*
 * Counts the fields of the current form that still lack a value and stores that count as this
 * field's integer value. With no names in FieldConfig1, every non-system field whose validator has
 * anyValidate set is checked; otherwise only the listed names are checked. On submit the count
 * also moves the form's StatusID between the two status IDs read from FieldConfig2 (in progress)
 * and FieldConfig3 (complete). In edit mode the missing fields are listed by display name.
 */
package dk.p2e.blanket.form.fields.extension;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.basic.FieldNumberInteger;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.Parser;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class FieldMissingValues extends FieldNumberInteger {

	public FieldMissingValues() {
		super();
		isValueSilent=true;
		isTypeCalculated=true;
		isSearchable=true;
		isComparable=true;
	}
	
	HashSet<String> filterFieldNames=new HashSet<String>();
	boolean noFilter=true;
	@Override
	public void initialize(Command c, Security s) {
		editField=true; //Display even if not edit
		// FieldConfig1 holds one field name per line; a value made only of blanks leaves noFilter
		// true, so the validator-based check is used instead.
		if (!Parser.isEmpty(FieldConfig1)  && !Parser.isEmpty(FieldConfig1.trim())){
			noFilter=false;
			String[] fieldNames = FieldConfig1.split("\n");
			for (int i = 0; i < fieldNames.length; i++) {
				filterFieldNames.add(fieldNames[i].trim());
			}	
		}
	}

	@Override
	public String renderItemShow() {
		return super.renderItemShow();
	}
	

	@Override
	public String renderItemEdit() {
		// List mode shows the stored count rather than recomputing the live list.
		if (c.listMode) return super.renderItemShow();			
		refreshMissingFields();
		if (missingCount==0) return ""; //Empty string			
		StringBuilder s=new StringBuilder();
		s.append("<ol>");
		for (int i = 0; i < missingFields.size(); i++) {
			s.append("<li>").append(missingFields.get(i).getDisplayName()).append("</li>");
		}
		s.append("</ol>");		
		return s.toString();
	}
	
	@Override
	public String renderItemSearchField(int i) {
		// Search input reuses the numeric edit widget, renaming its parameter from the data prefix
		// to the query prefix plus the search index.
		String s= super.renderItemEdit();
		return s.replaceAll(HttpNames.DATA_PREFIX + FieldName, HttpNames.QUERY_VALUE_PREFIX + i);
	}

	
	int missingCount=0;
	Vector<Field> missingFields=new Vector<Field>();
	
	/**
	 * Rebuilds the count and the list from scratch on every call, so both reflect field values at
	 * that moment; system fields are skipped in both modes.
	 */
	private void refreshMissingFields() {
		missingCount=0; //Reset
		missingFields=new Vector<Field>();
		for (int i = 0; i < c.fields.size(); i++) {
			Field f=(Field) c.fields.elementAt(i);
			if(f.isSystem) continue;
			if (noFilter){
				if (f.getValidator().anyValidate && !f.hasFieldValue()) {  //Validation needed 
					missingCount++;			
					missingFields.add(f);
				}
			}else{
				if (filterFieldNames.contains(f.FieldName) && !f.hasFieldValue()){
					missingCount++;
					missingFields.add(f);
				}
			}
		}
	}

	@Override
	public int updateValuesFromParameter(Hashtable values) {		
		refreshMissingFields();
		// The count is stored before the status is decided, so a form with nothing missing stores
		// 0.
		updateValue(""+missingCount);
		int progressStatusID=Parser.getInteger(FieldConfig2); //In Progress 
		int completeStatusID=Parser.getInteger(FieldConfig3); //Complete
		
		// Set status = complete
		if (missingCount==0 && completeStatusID>0 && c.StatusID==progressStatusID){
			values.remove("DATA_StatusID");
			c.fields.getElementByFieldName("StatusID").updateValue(completeStatusID);	
		}
		// Revert status to progress if needed
		if (missingCount>0 && progressStatusID>0 && c.StatusID==completeStatusID){
			values.remove("DATA_StatusID");
			c.fields.getElementByFieldName("StatusID").updateValue(progressStatusID);	
		}
		
		return 0;
	}

}
