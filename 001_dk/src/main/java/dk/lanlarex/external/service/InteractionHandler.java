/*
 * Collects named input and output values for a subclass to push into a model and read back in
 * execute. Each value is tied to a model cell reference and a data type.
 */
package dk.lanlarex.external.service;

import java.util.Hashtable;
import java.util.Vector;

public abstract class InteractionHandler {
	/**
	 * Keeps registration order, which execute walks; the Hashtable serves getResult by name. A
	 * repeated name replaces the earlier entry there, while both entries stay in the list.
	 */
	Vector<FieldValue> fieldList = new Vector<FieldValue>();
	Hashtable<String, FieldValue> fieldListLookup = new Hashtable<String, FieldValue>();

	public void addFieldBoolean(boolean isInput, String name, String value, String modelReference)  { addField(isInput, FieldValue.TYPE_BOOLEAN, name, value, modelReference); }
	public void addFieldNumber(boolean isInput, String name, String value, String modelReference)  { addField(isInput, FieldValue.TYPE_NUMBER, name, value, modelReference); }
	public void addFieldString(boolean isInput, String name, String value, String modelReference)  { addField(isInput, FieldValue.TYPE_STRING, name, value, modelReference); }
	public void addFieldDate(boolean isInput, String name, String value, String modelReference) { addField(isInput, FieldValue.TYPE_DATE, name, value, modelReference); }

	private void addField(boolean isInput, int datatype, String name, String value, String modelReference) {
		FieldValue field = new FieldValue(isInput, datatype, name, value, modelReference);
		fieldList.add(field);
		fieldListLookup.put(name, field);
	}
	
	public abstract void execute(String filePath);
	public String getResult(String fieldName) {
		// Throws NullPointerException for a name that was never added.
		return fieldListLookup.get(fieldName).value;
	}
	
	public boolean debugMode = false; // standard omits writing the output file!
	
}
