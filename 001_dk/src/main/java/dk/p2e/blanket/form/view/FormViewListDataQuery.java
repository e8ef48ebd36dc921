package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.util.Parser;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This view does not write HTML or XML but only fetches the data into a more convenient structure for generation of output.
 */
public class FormViewListDataQuery extends FormViewList
{
	
	boolean codeunitActive = true;
	public FormViewListDataQuery(Command _command, Security _security)
	{
		super(_command, _security);
	}

	@Override
	public StringBuilder showList(Hashtable parameters)
	{
		return super.showList(parameters);
	}

	@Override
	protected void handleQueryError(Exception e)
	{
		super.handleQueryError(e);
		// The error is re-thrown after the usual handling, so a failed query stops the caller
		// instead of giving an empty result.
		throw new RuntimeException(e);
	}
	/** Do this before gathering data */
	public void disableCodeunits() {
		codeunitActive = false;
	}
	
	@Override
	protected void loadCodeunit(Hashtable parameters)
	{
		if (this.codeunitActive)
		{
			super.loadCodeunit(parameters);
		}
	}

	/** This view does not write to the output stream 
	 * 
	 * Pull the data from the specific methods: getListRecordID and getListRecordData
	 */
	@Override
	public StringBuilder buildPage() {
		// Returns null because the data is read through getListRecordID and getListRecordData, not
		// rendered.
		return null;
	}

	public int getResultSetSize() {
		// The first field is taken to be the ID column, so its number of value lines is the number
		// of rows.
		Field idColumn = (Field) fields.get(0);
		return idColumn.getNumberOfValueLines();
	}
	
	ArrayList<Integer> recordID = null;
	ArrayList<Hashtable<String, String>> recordData = null;
	
	/** Postfix for the raw references included in the list output */
	public static final String RAW_POSTFIX = "_RAW";
		
	/**
	 * Record IDs of the list, built once and cached
	 * @return list of referenced IDs
	 */
	public ArrayList<Integer> getListRecordID() {
		if (this.recordID != null) return this.recordID;
		
		recordID = new ArrayList<Integer>();

		Field idColumn = (Field) fields.get(0);
		int rows = idColumn.getNumberOfValueLines();
		for (int row = 0; row < rows; row++) {
			// command.DataID is left at the last row's ID after this loop. getListRecordData
			// resets it to 0.
			command.DataID = Parser.getInteger(idColumn.getItemValue(row));
			recordID.add(Parser.getInteger(idColumn.getItemValue(row)));
		}
		return recordID;
	}
	
	/** Rendered list values per record, built once and cached
	 * @return one map of field name to rendered value per record
	 */
	public ArrayList<Hashtable<String, String>> getListRecordData() {
		if (this.recordData != null) return this.recordData;
		
		// recordID is rebuilt here even if getListRecordID already filled it, so both lists line
		// up row by row.
		recordID = new ArrayList<Integer>();
		recordData = new ArrayList<Hashtable<String, String>>();

		Field idColumn = (Field) fields.get(0);
		int rows = idColumn.getNumberOfValueLines();
		for (int row = 0; row < rows; row++) {
			Hashtable<String, String> record = new Hashtable<String, String>();
			command.DataID = Parser.getInteger(idColumn.getItemValue(row));
			// DataID and listRowNumber are set before rendering, since renderTableItem may read
			// the current row from the command.
			command.listRowNumber = row;
			for (int col = 0; col < fields.size(); col++) {
				Field field = (Field) fields.get(col);
				if (field.listField) {
					try {
						record.put(field.FieldName,
								field.renderTableItem(row));
						if (field.isTypeReference) {
							// Reference fields also store their raw value under the name plus
							// "_RAW", next to the rendered text.
							record.put(field.FieldName + RAW_POSTFIX, field.getFieldValue());
						}
					}
					catch (Exception e)
					{
						// A field that fails to render is stored as an empty string, since Hashtable
						// rejects null values.
						record.put(field.FieldName, "");
					}
				}
			}
			recordID.add(command.DataID);
			recordData.add(record);
		}
		command.DataID = 0;
		return recordData;
	}

}
