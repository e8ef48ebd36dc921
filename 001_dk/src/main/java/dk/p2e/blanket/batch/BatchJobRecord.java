package dk.p2e.blanket.batch;

import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.Parser;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Batch job data record
 * used to store a single data line.
 * 
 */
public class BatchJobRecord {

	/*
	 * DataID of record
	 */
	int DataID;

	/*
	 * Is the record possible new?
	 */
	boolean isNewRecord;

	/*
	 * Has the records been processed?
	 */
	boolean isProcessed;

	/*
	 * Original data record
	 */
	String[] originalData;

	/*
	 * Key values used to identify existing/update records
	 */
	Hashtable<String, String> keys = new Hashtable<String, String>();

	/*
	 * Values, the ones to write to/from database
	 */
	Hashtable<String, String> values = new Hashtable<String, String>();
	/**
	 * True only once a non-empty value has been stored; all-empty lines are skipped by BatchJob.
	 */
	boolean containsValues = false;

	/*
	 * Operation succes flags
	 */
	boolean matchSucces, insertSucces, updateSucces;

	/**
	 * Set values and DataID
	 * 
	 * @param parts
	 * @param columnNames
	 * @param columnIdentity
	 * @param skipEmptyValues
	 */
	public void setValues(String[] parts, Vector<String> columnNames, int columnIdentity, boolean skipEmptyValues) {
		originalData = parts;

		String value;
		String name;
		boolean isEmpty;

		int i = 0;
		while (i < parts.length) {
			value = parts[i].trim();

			// The identity cell is parsed as the DataID and is not sent as a field value.
			if (i == columnIdentity)
				DataID = Parser.getInteger(value);
			else {

				if (i < columnNames.size()) {
					// translate
					name = columnNames.get(i);

					isEmpty = value.isEmpty();

					// With skipEmptyValues, empty cells are left out so existing data stays
					// unchanged; otherwise they are stored as empty strings.
					if (!skipEmptyValues || (skipEmptyValues && !isEmpty)) {
						values.put(name, value);

						if (!isEmpty)
							containsValues = true;
					}
				}
			}

			i++;
		}
	}

	/**
	 * Set keys, used for finding matching records
	 * 
	 * @param parts
	 * @param columnNames
	 * @param keyPositions
	 */
	public void setKeys(String[] parts, Vector<String> columnNames, Vector<Integer> keyPositions) {
		if (keyPositions == null)
			return;

		int position;
		for (int i = 0; i < keyPositions.size(); i++) {
			position = keyPositions.get(i);
			// Positions come from the header, so a short line may lack the cell;
			// a missing cell counts as an empty value.
			keys.put(columnNames.get(position), position < parts.length ? parts[position] : "");
		}
	}

	/**
	 * Get datahashtable for updates/insert
	 * 
	 * @return
	 */
	public Hashtable getUpdateParamters() {
		Hashtable parameters = new Hashtable();

		String name;
		Enumeration<String> e = values.keys();
		while (e.hasMoreElements()) {
			name = e.nextElement();
			// Each name gets the DATA_PREFIX form key the datasaver expects, e.g. field Name
			// becomes DATA_PREFIX + "Name".
			parameters.put(HttpNames.DATA_PREFIX + name, values.get(name));
		}

		return parameters;
	}

	/**
	 * Generate response line (used in CSV response file)
	 * 
	 * @param addIdColumn
	 * @param seperator
	 * @return
	 */
	public String getResponseLine(boolean addIdColumn, char seperator) {

		String result = "FAILED";

		if (insertSucces)
			result = "SUCCES: INSERT";
		// Update wins over insert when both flags are set.
		if (updateSucces)
			result = "SUCCES: UPDATE";

		StringBuilder s = new StringBuilder("\"" + result + "\"");

		if (addIdColumn)
			s.append(seperator + "\"" + DataID + "\"");

		for (int i = 0; i < originalData.length; i++)
			s.append(seperator + "\"" + originalData[i] + "\"");

		return s.toString();
	}
}
