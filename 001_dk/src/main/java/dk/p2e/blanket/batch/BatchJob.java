/*
 * Imports a CSV file of form data for the given SagID and saves each line as an insert or an
 * update through the form datasaver, then writes a result CSV. Callers set the public flags, then
 * call parseFile, executeChanges and writeReponseFile in that order, because each step reads state
 * the previous one left in the fields. parseFile detects the charset and separator, maps header
 * cells to model fields through ModelHelper and collects BatchJobRecord objects. executeChanges
 * saves each record and counts successes and failures, and the response file echoes each line with
 * its outcome.
 */
package dk.p2e.blanket.batch;

import au.com.bytecode.opencsv.CSVReader;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.handler.StatusHandler;
import dk.p2e.blanket.form.view.FormViewSingleDatasave;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.StringHelper;
import dk.p2e.util.Systemout;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Vector;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * Batch datasaves
 * import CSV with data.
 * This class handles the job.
 * 
 */
public class BatchJob {

	String fileLocation;

	int SagID;

	/**
	 * Both may be true: executeChanges tries the update first and inserts only records that the
	 * update step did not process.
	 */
	public boolean doInsert;
	public boolean doUpdate;
	/**
	 * Read when each record is saved, so these options apply to every Command and datasaver built
	 * for this job.
	 */
	public boolean optionDisableCodeunits;
	public boolean optionDisableValidator;
	public boolean optionContinueOnErrors;
	public boolean optionIgnoreEmptyValue;

	Connection conn;
	/**
	 * Loaded once in the constructor from the formfield rows of this SagID, and supplies field
	 * names, key fields and display-name translation for header matching.
	 */
	ModelHelper model;

	Security security;

	/**
	 * Passed to every Command built for a save.
	 */
	public boolean isLive = true;

	String fileEncoding;
	/**
	 * Fallback used when the detector reports no charset or the file cannot be read.
	 */
	static String defaultFileEncoding = "ISO-8859-1";

	public BatchJob(int SagID, Security security, Connection conn) {
		this.SagID = SagID;
		this.conn = conn;
		this.security = security;
		this.model = new ModelHelper(SagID, conn);
	}

	/**
	 * Picks the separator by counting the pieces of the first line on each candidate: "a;b;c"
	 * splits into 3 on ';' and 1 on ',', so ';' wins. On a tie, such as "a,b;c" (2 and 2), the one
	 * found first wins if it is not at index 0. Any other case, including a read failure or an
	 * empty file, yields ';'. The file is read with fileEncoding, so that field must already be
	 * set.
	 */
	public char getCsvFileSeperator(String fileLocation) {
		BufferedReader tester = null;
		try {
			tester = new BufferedReader(new InputStreamReader(new FileInputStream(fileLocation), fileEncoding));
			String s = tester.readLine();
			int komma = s.split(",").length;
			int colon = s.split(";").length;
			if (komma > colon)
				return ',';
			if (colon > komma)
				return ';';
			if (colon == komma && colon > 0 && komma > 0) {
				komma = s.indexOf(',');
				colon = s.indexOf(';');
				if (komma < colon && komma > 0)
					return ',';
				if (colon < komma && colon > 0)
					return ';';
			}
			return ';';
		} catch (Exception e) {
			return ';';
		} finally {
			try {
				// Also reached when the open failed and tester is still null; the resulting
				// exception is swallowed here.
				tester.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Identify character set used
	 * 
	 * @param fileLocation
	 * @return
	 */
	private String detectFileEncoding(String fileLocation) {
		FileInputStream fis = null;
		try {
			byte[] buf = new byte[4096];

			String fileName = fileLocation;
			fis = new FileInputStream(fileName);

			UniversalDetector detector = new UniversalDetector(null);

			int nread;
			// Feeds the file in 4096-byte chunks and stops early once the detector has decided.
			while ((nread = fis.read(buf)) > 0 && !detector.isDone()) {
				detector.handleData(buf, 0, nread);
			}

			detector.dataEnd();
			String encoding = detector.getDetectedCharset();
			detector.reset();

			if (encoding != null)
				return encoding;
		} catch (Exception e) {

		} finally {
			try {
				if (fis != null)
					fis.close();
			} catch (Exception e) {
			}
		}

		return defaultFileEncoding;
	}

	/**
	 * Parse file content
	 * 
	 * @param fileLocation
	 * @throws Exception
	 */
	public void parseFile(String fileLocation) throws Exception {

		// The encoding must be detected before the separator, because getCsvFileSeperator opens
		// the file with fileEncoding.
		this.fileEncoding = detectFileEncoding(fileLocation);
		this.originalFilename = fileLocation;
		this.seperator = getCsvFileSeperator(fileLocation);

		FileInputStream fis = null;
		try {
			fis = new FileInputStream(fileLocation);

			// open file for parsing
			CSVReader reader = new CSVReader(new InputStreamReader(fis, fileEncoding), seperator);
			
			String[] header = reader.readNext();

			if (header != null) {
				parseHeader(header);

				// Updates need either a DataID column or all of the model's key fields in the
				// header; otherwise the job stops before reading any data line.
				if (doUpdate && !hasIdentity)
					throw new Exception("Insufficient data to update data correctly");

				if (columnData.isEmpty())
					throw new Exception("Unable to match any field headers");

				boolean moreData = true;
				while (moreData) {

					String[] line = reader.readNext();

					// check for end of file
					if (line != null) {
						// new data line to handle
						lineNumber++;
						// Records whose cells are all empty are dropped inside addRecord, so
						// dataRecords can be shorter than the number of lines read.
						addRecord(line);
					} else {
						moreData = false;
						break;
					}
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (fis != null)
				fis.close();
		}
	}

	/*
	 * Variables/data to store for reference
	 */

	public boolean translateFieldNames = false;

	/**
	 * Header names after trimming and optional translation, in file order; index i matches cell i
	 * of each data line.
	 */
	Vector<String> columnNames = new Vector<String>();
	/**
	 * Index of the DataID column, or -1 when the file has none, in which case columnKeys is used
	 * instead.
	 */
	int columnIdentity = -1;
	/**
	 * Positions of header cells that name key fields; null when a key field is missing from the
	 * header, and never set when a DataID column exists.
	 */
	Vector<Integer> columnKeys;
	Vector<Integer> columnData;
	
	String[] originalHeader;

	boolean hasIdentity = false;
	Vector<BatchJobRecord> dataRecords = new Vector<BatchJobRecord>();

	int lineNumber = 0;
	String originalFilename;
	char seperator;

	/**
	 * Iterate through header names to find matching elements
	 * 
	 * @param parts
	 */
	private void parseHeader(String[] parts) {
		
		// When the reader returns a single cell that still contains the separator, the line is
		// split by hand.
		if(parts.length == 1 && parts[0].indexOf(seperator) > -1)
			parts = parts[0].split(seperator + "");

		parts[0] = StringHelper.cleanNonSimpleCharacters(parts[0]);
		
		if(Policy.debugDataLoads) {
			Systemout.printloading("data load header start");
			for(int i = 0; i < parts.length; i++) 
				Systemout.printloading("[" + parts[i] + "]");
			Systemout.printloading("data load header end");
		}

		originalHeader = parts;

		int i = 0;
		while (i < parts.length) {
			String name = parts[i].trim();

			if (translateFieldNames)
				name = model.translateDisplayName(name);

			columnNames.add(name);
			
			if (name.equals("DataID")) {
				columnIdentity = i;
				hasIdentity = true;
			}

			i++;
		}

		// Without a DataID column every key field of the model must be present; a model with no
		// key fields gives an empty, non-null vector, so hasIdentity still becomes true.
		if (columnIdentity == -1) {
			columnKeys = model.matchingKeyFields(columnNames);
			if (columnKeys == null)
				hasIdentity = false;
			else
				hasIdentity = true;
		}

		// Positions of header cells that name a known model field; the size becomes the
		// matched-field count, and an empty result makes parseFile throw.
		columnData = model.matchingAllFields(columnNames);

		fieldsMatched = columnData.size();
	}

	int fieldsMatched = 0;

	/**
	 * How many fields were matched?
	 * 
	 * @return
	 */
	public int getFieldsMatched() {
		return this.fieldsMatched;
	}

	/**
	 * parse values, and create job record
	 * 
	 * @param line
	 */
	private void addRecord(String[] line) {

		if (line.length == 1 && line[0].indexOf(seperator) > -1)
			line = line[0].split(seperator + "");

		BatchJobRecord record = new BatchJobRecord();
		record.setValues(line, columnNames, columnIdentity, optionIgnoreEmptyValue);

		// Key values are collected only when they could be needed: for inserts, or when no DataID
		// column identifies the row.
		if (doInsert || columnIdentity == -1)
			record.setKeys(line, columnNames, columnKeys);

		if (record.containsValues) {
			dataRecords.add(record);
		}
	}

	/**
	 * Handle all data records
	 * 
	 * @param conn
	 */
	public void executeChanges(Connection conn) {
		// A record with DataID at or below zero goes to handleFind, which returns 0, so it is not
		// updated; with doInsert set it then falls through to the insert.
		for (int i = 0; i < dataRecords.size(); i++) {
			BatchJobRecord item = dataRecords.get(i);

			if (doUpdate) {

				if (item.DataID > 0)
					handleUpdate(item, conn);
				else {
					int foundDataID = handleFind(item);
					if (foundDataID > 0)
						handleUpdate(item, conn);
				}
			}

			// handleUpdate sets isProcessed whether or not the update succeeded, so a failed
			// update is never retried as an insert.
			if (doInsert && !item.isProcessed) {
				handleInsert(item, conn);
			}
		}
	}

	int countSucces = 0;
	int countFailed = 0;

	public int getCountSucces() {
		return this.countSucces;
	}

	public int getCountFailed() {
		return this.countFailed;
	}

	/**
	 * Update a record item
	 * 
	 * @param item
	 * @param conn
	 */
	private void handleUpdate(BatchJobRecord item, Connection conn) {
		// build command for update
		Command c = new Command(SagID, item.DataID, HttpNames.COMMAND_SAVE, isLive);
		c.conn = conn;
		c.initialize();

		if (optionDisableValidator)
			c.flagSkipValidate = true;

		// Every column except DataID reaches the datasaver as a DATA_PREFIX-named parameter,
		// including columns the model did not match.
		item.updateSucces = getHandler().updateData(c, security, item.getUpdateParamters());
		item.isProcessed = true;

		if(Policy.debugDataLoads)
			Systemout.println("Updated DataID = " + item.DataID);
		
		if (item.updateSucces)
			countSucces++;
		else
			countFailed++;
	}

	/**
	 * Find/match a record to a database record
	 * 
	 * @param item
	 * @return
	 */
	private int handleFind(BatchJobRecord item) {
		// matching is not implemented; always reports no match
		int DataID = 0;

		item.DataID = DataID;
		item.matchSucces = false;
		return DataID;
	}

	/**
	 * Insert a new record item
	 * 
	 * @param item
	 * @param conn
	 */
	private void handleInsert(BatchJobRecord item, Connection conn) {
		Command c = new Command(SagID, 0, HttpNames.COMMAND_SAVE, isLive);
		c.conn = conn;
		c.initialize();

		if (optionDisableValidator)
			c.flagSkipValidate = true;

		Hashtable parameters = item.getUpdateParamters();
		// A record without a status column starts in the status the new-record form offers
		if (!parameters.containsKey(HttpNames.DATA_PREFIX + "StatusID"))
			parameters.put(HttpNames.DATA_PREFIX + "StatusID", "" + StatusHandler.getInitialStatusID(c));
		item.insertSucces = getHandler().insertData(c, security, parameters);
		item.isProcessed = true;
		// Copies c.DataID after the save so that the response file's DataID column can show the
		// new id.
		item.DataID = c.DataID;

		if(Policy.debugDataLoads)
			Systemout.println("Inserted DataID = " + item.DataID);
		
		if (item.insertSucces)
			countSucces++;
		else
			countFailed++;
	}

	/**
	 * Get datasaver for batch job
	 * 
	 * @return
	 */
	private FormViewSingleDatasave getHandler() {
		FormViewSingleDatasave ds = new FormViewSingleDatasave();

		ds.enablePartialUpdates();

		if (optionDisableCodeunits)
			ds.disableCodeunits();

		return ds;
	}

	/*
	 * Response file (Statistics and results)
	 */

	public String getResultFile() {
		// The result sits next to the input: "data.csv" gives "data.csv.Result.csv".
		return originalFilename + ".Result.csv";
	}

	/**
	 * When all processing is done this functions writes a response file
	 */
	public void writeReponseFile() {

		// A DataID column is added only when the input lacked one; otherwise the id is already
		// among the echoed original cells.
		boolean addIdColumn = columnIdentity <= -1;

		try {
			// Written in the detected input encoding and with the same separator, so the result
			// file can be read the same way as the input.
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(this.getResultFile()), fileEncoding);

			out.write("\"RESULT\"");
			if (addIdColumn)
				out.write(seperator + "\"DataID\"");

			for (int i = 0; i < originalHeader.length; i++)
				out.write(seperator + "\"" + originalHeader[i] + "\"");

			out.write("\n");

			String line;
			for (int i = 0; i < dataRecords.size(); i++) {
				// One line per kept record, in input order; lines dropped as empty do not appear.
				line = dataRecords.get(i).getResponseLine(addIdColumn, seperator);
				out.write(line);
				out.write("\n");
			}

			out.flush();
			out.close();

		} catch (Exception e) {
			// Failures are only printed, so callers get no signal that the file is missing or
			// partial.
			e.printStackTrace();
		}
	}
}
