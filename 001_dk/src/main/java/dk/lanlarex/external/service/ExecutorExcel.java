/*
 * Runs a spreadsheet model for a form command. Two text configurations map command field names to
 * cell references, and each mapped field is registered with an InteractionHandlerExcel as an input
 * or an output. The handler then runs the workbook file, and the computed results are copied back
 * into the command's output fields by name. Inputs and outputs must be registered before execute
 * is called, and results can only be read after it returns.
 */
package dk.lanlarex.external.service;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.basic.FieldNumberDecimal;
import dk.p2e.blanket.form.fields.basic.FieldNumberInteger;
import dk.p2e.blanket.form.fields.basic.FieldText;
import dk.p2e.blanket.form.fields.basic.FieldTimeDate;

import java.util.Vector;

public class ExecutorExcel {

	/**
	 * Passed on to the handler, which then prints the values and writes a timestamped copy of the
	 * workbook.
	 */
	public boolean debugMode = false;
	
	public void executeXlModel(String configModel, String configInput, String configOutput, Command c) {
		 
		String file = configModel;
		// parseConfiguration
		InteractionHandler ih = new InteractionHandlerExcel();
		ih.debugMode = this.debugMode;
		
		// Inputs are registered before outputs, so if a name appears in both, the handler's name
		// lookup ends up holding the output entry.
		addFieldList(true, ih, c, configInput);
		addFieldList(false, ih, c, configOutput);
		
		// executeXLModel
		ih.execute(file);

		// parseResults
		for(int i=0;i<this.outputFields.size();i++) {
			// now we match the returned values into output fields from the command
			Field f = this.outputFields.get(i);
			String name = f.FieldName; // we do a key lookup in this case
			// Every field in outputFields was registered with the handler under this same name, so
			// the lookup finds it; a null result leaves the field's current value untouched.
			String newValue = ih.getResult(name);
			if(newValue!=null) f.updateValue(newValue);
		}
	}

	/**
	 * Filled by addField with each output field found in the command, in configuration order;
	 * nothing here clears it, so repeated calls on one instance keep earlier entries.
	 */
	public Vector<Field> outputFields = new Vector<Field>();
	
	private void addFieldList(boolean isInput, InteractionHandler ih, Command c, String configuration) {
		// Holds one mapping per line: a field name, a single space, then a cell reference, e.g.
		// "Bidrag E11". Carriage returns are dropped so Windows line ends work, and a trailing
		// newline adds no empty entry, but a line without a space throws
		// ArrayIndexOutOfBoundsException.
		String[] fieldList = configuration.replace("\r", "").split("\n");
				
		for(int i=0;i<fieldList.length;i++) {
			String[] fieldParts = fieldList[i].split(" ");
			
			String fieldName = fieldParts[0];
			String reference = fieldParts[1];
			
			addField(isInput, ih, c, fieldName, reference);
		}
	}

	private void addField(boolean isInput, InteractionHandler ih, Command c, String fieldName, String reference) {
		Field f = c.fields.getElementByFieldName(fieldName); 
		// Names not present in the command are skipped silently, so they are neither sent to the
		// model nor added to outputFields.
		if(f==null) return;

		// add each field based on values from the field in command
		String name = f.FieldName;
		// Reference fields send their displayed text rather than the stored value.
		String value = f.isTypeReference?f.renderItemShow():f.FieldValue;
		
		// Number fields go in as numbers and period fields as dates; all others are passed as
		// text.
		if(f.isTypeNumber) ih.addFieldNumber(isInput, name, value, reference);
		else if (f.isTypePeriod) 
			ih.addFieldDate(isInput, name, value, reference);
		else ih.addFieldString(isInput, name, value, reference);

		if(!isInput) this.outputFields.add(f);
	}

	// testing only
	public static void main(String args[]) {
		// specific configuration
		String model = "C:\\Projekter\\SharedForms\\Skunkworks\\tsExcelInteraction\\samples\\pension3.xlsx";
		String configInput = "Fødselsdato E3\nPensionsAlder E7\nÅrsløn E9\nBidrag E11\nDepot E13";
		String configOutput = "Opsparing_GL_exp E17\nOpsparing_GL_min E18\nOpsparing_GL_max E19\nOpsparing_NY_exp G17\nOpsparing_NY_min G18\nOpsparing_NY_max G19\nUdløbsfond G20";
		
		// generic configuration
		// actually not used as a Command dummie is chosen!
		Command c = new Command(0);
		FieldCollection fields = c.fields;
		
		Field f1 = new FieldTimeDate();
		f1.FieldName = "Fødselsdato";
		f1.FieldValue = "22/03/1974";
		fields.add(f1);
		
		Field f2 = new FieldNumberInteger();
		f2.FieldName = "PensionsAlder";
		f2.FieldValue = "68";
		fields.add(f2);

		Field f3 = new FieldNumberInteger();
		f3.FieldName = "Årsløn";
		f3.FieldValue = "520000";
		fields.add(f3);
		
		Field f4 = new FieldNumberDecimal();
		f4.FieldName = "Bidrag";
		f4.FieldValue = "0.15";
		fields.add(f4);

		Field f5 = new FieldNumberInteger();
		f5.FieldName = "Depot";
		f5.FieldValue = "714000";
		fields.add(f5);
		
		// now weak link - add the fields for return values
		Field o1 = new FieldNumberDecimal();
		o1.FieldName = "Opsparing_GL_exp";
		// Output fields start empty; output values are never written into the sheet, so this empty
		// string is never parsed as a number.
		o1.FieldValue = "";
		fields.add(o1);

		Field o1a = new FieldNumberDecimal();
		o1a.FieldName = "Opsparing_GL_min";
		o1a.FieldValue = "";
		fields.add(o1a);
		
		Field o1b = new FieldNumberDecimal();
		o1b.FieldName = "Opsparing_GL_max";
		o1b.FieldValue = "";
		fields.add(o1b);

		Field o2 = new FieldNumberDecimal();
		o2.FieldName = "Opsparing_NY_exp";
		o2.FieldValue = "";
		fields.add(o2);
		
		Field o2a = new FieldNumberDecimal();
		o2a.FieldName = "Opsparing_NY_min";
		o2a.FieldValue = "";
		fields.add(o2a);
		
		Field o2b = new FieldNumberDecimal();
		o2b.FieldName = "Opsparing_NY_max";
		o2b.FieldValue = "";
		fields.add(o2b);
	
		Field o3 = new FieldText();
		o3.FieldName = "Udløbsfond";
		o3.FieldValue = "";
		fields.add(o3);
		
		
		// we do this to link fields back to the command to perform possible call backs
		for(int i=0;i<fields.size();i++) ((Field)fields.get(i)).c = c;
		
		ExecutorExcel ee = new ExecutorExcel();
		ee.executeXlModel(model, configInput, configOutput, c);
		
		// now the output is updated as return values in c ...
		for(int i=0;i<ee.outputFields.size();i++) {
			Field f = ee.outputFields.elementAt(i);
			System.out.println(f.FieldName + ": " + f.FieldValue);
		}
	}
}
