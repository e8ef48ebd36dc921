package dk.lanlarex.external.service;

/**
 * One value exchanged with an external model, bound to a cell or address there by remoteReference.
 */
public class FieldValue {

	/**
	 * Datatype codes selecting how the value is written to and read from the model.
	 */
	static final int TYPE_STRING  = 0;
	static final int TYPE_NUMBER  = 1;
	static final int TYPE_DATE    = 2;
	static final int TYPE_BOOLEAN = 3;

	boolean isInput = true;
	
	int datatype;
	String value;
	String remoteReference; // important to keep the reference to a cell/address on the remote model
	String name;
	
	public FieldValue(boolean isInput, int datatype, String name, String value, String modelReference) {
		this.isInput = isInput;
		this.datatype = datatype;
		this.name = name;
		this.value = value;
		this.remoteReference = modelReference;
	}
}
