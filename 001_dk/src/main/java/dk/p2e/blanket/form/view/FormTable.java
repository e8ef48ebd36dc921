/*
 * Loads, renders, validates and writes back the rows of a nested subtable belonging to one parent
 * record. showTable derives the table name and the where and order clauses, adds ID and SortOrder
 * columns in edit mode, and reads field definitions. collectData then gives each Field one item
 * value per row. renderTable and parseXml read those values line by line. updateFormValues applies
 * posted parameters and records changed cells and validation errors, which
 * getSqlUpdateDatabaseRecordList turns into INSERT, UPDATE or DELETE statements. The field at
 * index 0 is used as the row key throughout.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Factory;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

public class FormTable {

	public Command command;

	public Security security;
	
	public FieldCollection tablefields = new FieldCollection();
	
	/**
	 * parentFeltID plus underscore, e.g. 12 gives 12_. Combined with a row key, it yields per-cell
	 * names such as Amount_12_45.
	 */
	String uniqueInfix;
	public String nestedtablename;
	
	String sqlOrder;
	String sqlWhere;
	String sqlRestrictionName;
	int sqlRestrictionValue;
	
	/**
	 * Becomes 2 when the ID and SortOrder system columns are added; loops that start at
	 * systemColumns skip them.
	 */
	public int systemColumns = 0;
	boolean allowNewLines = true;
	
	public void setFieldCollection(FieldCollection fields) {
	}
	
	public void showTable(Command command, Security security, int parentFeltID, String subtablename, Connection conn, boolean allowNewLines, boolean showHistory) {
		
		this.command = command;
		this.security = security;
		this.allowNewLines = allowNewLines;
		
		uniqueInfix = parentFeltID+"_";
		nestedtablename = command.tablename + DbNames.SUBTABLE_PREFIX + subtablename.toLowerCase();
		
		sqlOrder = getSortOrder();
		sqlWhere = getWhereClause();
		
		// Called before parseFeltDefinition so that, in edit mode, ID and SortOrder sit at indices
		// 0 and 1, which collectData and updateFormValues rely on.
		addSystemFields();
		
		tablefields.parseFeltDefinition(security, command, parentFeltID);
		
		if (showHistory && !command.flagNoLinks) { tablefields.add(Factory.TaskFieldFactory(command, "&nbsp;","LineInfo", Factory.FIELDTYPE_TABLE_INFO, true));}
        
        // * collect data
        try {
        	
        	collectData(command.itemEdit, conn);
        	parseDependencies();
			
		} catch (Exception e) {
			
			// Failures are logged with the user ID and not rethrown, so fields may hold partial
			// data afterwards.
			EventHandler.addEventSolutionError("Error rendering form", command, this, e, security.getUserID());
		}
        
    }

	protected void addSystemFields(){
		if(command.itemEdit) {

			tablefields.add(Factory.SystemFieldFactory(command, "", "ID", Factory.FIELDTYPE_TABEL_ID));
			tablefields.add(Factory.SystemFieldFactory(command, "", "SortOrder", Factory.FIELDTYPE_TABEL_ORDER));
			systemColumns = 2;
			
		}
	}
	
	protected String getSortOrder() {
		
		return nestedtablename + ".SortOrder";
		
	}
	
	protected String getWhereClause() {
		
		return nestedtablename + ".DataID = " + command.DataID;
		
	}
	
	/**
	 * Builds one SELECT from every field's select expression and join, with ID appended last, and
	 * adds the sqlRestrictionName condition when it is set. Each row then appends one value to
	 * every field, so item index N is row N in all fields.
	 */
	protected void collectData(boolean editMode, Connection conn) throws Exception {
		
		// * initialize fields
		
		for (int i = 0; i < tablefields.size(); i++) {
			Field field = (Field)tablefields.elementAt(i);
			field.doInitialize(command, security);
		}
		
		// * build SQL
		
		StringBuilder fieldSql = new StringBuilder("");
		StringBuilder fieldJoin = new StringBuilder("");
		
		for (int i = 0; i < tablefields.size(); i++) {
            		
            Field field = (Field)tablefields.elementAt(i);
            fieldSql.append(field.getSelectSQL(nestedtablename) + ", ");
            fieldJoin.append(field.getJoinSQL(nestedtablename)+" ");
			
		}
		fieldSql.append("ID");
		String sqlWhereFinal = sqlWhere;
		if (sqlRestrictionName != null) sqlWhereFinal += " AND "+sqlRestrictionName+"="+sqlRestrictionValue+"";
		String sql = "SELECT " + fieldSql.toString() + " FROM " + nestedtablename + " " + fieldJoin.toString() +" WHERE " + sqlWhereFinal + " ORDER BY " + sqlOrder;
		Systemout.printsql(sql);
		
		// * collect data
		
		ResultSet rs = null;
		
		try {
			
			rs = conn.createStatement().executeQuery(sql);
			
			int rowNr = 0;
			while (rs.next()) {
			
				for (int i = 0; i < tablefields.size(); i++) {
					
					Field field = (Field)tablefields.elementAt(i);
					field.addItemValue(rs.getString(field.FieldName));
					
				}
				
				rowNr++;
				
			}
			
			// In edit mode with new lines allowed, appends one blank line. ID is NEW1, SortOrder
			// is the next number (3 rows give 4), and the other fields take FieldDefault.
			if (editMode && allowNewLines) {
			
				Field id = (Field)tablefields.elementAt(0);
				id.addItemValue("NEW1");
				
				Field sortOrder = (Field)tablefields.elementAt(1);
				// Guards the assumption that index 1 holds the SortOrder system field before
				// writing a sort number there.
				if (sortOrder.FieldType == Factory.FIELDTYPE_TABEL_ORDER) {
					sortOrder.addItemValue(""+(rowNr + 1));
				}
				
				for (int i = systemColumns; i < tablefields.size(); i++) {
					
					Field field = (Field)tablefields.elementAt(i);
					field.addItemValue(field.FieldDefault);
					
				}
				
			}
				
		} catch (Exception e) {
			
			// Rethrown after the finally block closes the result set, so showTable's handler sees
			// the original exception.
			throw e;
			
		} finally {
			
			DbClose.close(rs);
			
		}
		
	}

	public void parseDependencies() {
		
		// tjek felter om de skal vises
		for (int i = 1; i < tablefields.size(); i++)
		{
			Field f = (Field)tablefields.elementAt(i);
			tablefields.setDependencyCheck(f);
		}
	
	}
	
	/**
	 * Takes the line count from the key field; suppresNewLine drops the last line. Zero lines
	 * throws EXCEPTION_NO_DATA_FOUND. When flagNoLinks is set, system columns are skipped. A field
	 * failing its dependency test gets an empty output so its column stays aligned.
	 */
	public void renderTable(boolean suppresNewLine) throws Exception {
		
		// get number of lines
		
		Field keys = (Field)tablefields.elementAt(0);
		int numberOfLines = keys.getNumberOfValueLines();
		if (suppresNewLine) numberOfLines--;
		
		// NO DATA FOUND
		
		if (numberOfLines < 1) { throw new Exception(EXCEPTION_NO_DATA_FOUND); }
		
		// render field data
		
		int colstart = command.flagNoLinks?systemColumns:0;
		for (int i = colstart; i < tablefields.size(); i++) {
			
			Field field = (Field)tablefields.elementAt(i);
			if (field.showField) {
				
				for (int itemNr = 0; itemNr < numberOfLines; itemNr++) {
					command.listRowNumber = itemNr;
					// giv unikt felt
					field.FieldNamePostfix = uniqueInfix + keys.getItemValue(itemNr);
					
					if (field.dependencyTest(false, itemNr)) {
					
						// render read output
						field.addOutput(field.renderTableItem(itemNr) + getValidationError(field.FieldName,itemNr));
					
					} else field.addOutput("");
					
				}
			}
		}
		
	}

	public final static String EXCEPTION_NO_DATA_FOUND = "No data found";

	public String XML_LINE_TAG = "line";
	/**
	 * Produces one line element per key value, holding only shown fields. Each field's postfix is
	 * set before parseXml so element names match the row.
	 */
	public String parseXml() {

		// one element per line
		
		StringBuilder xml = new StringBuilder();
		Field keys = (Field)tablefields.elementAt(0);
		int numberOfLines = keys.getNumberOfValueLines();
		for (int itemNr = 0; itemNr < numberOfLines; itemNr++) {
			
			xml.append("<"+XML_LINE_TAG+">");
			
			for (int i = 0; i < tablefields.size(); i++) {
				
				Field field = (Field)tablefields.elementAt(i);
				field.FieldNamePostfix = uniqueInfix + keys.getItemValue(itemNr);
				
				if (field.showField) {
					
					xml.append(field.parseXml(itemNr));
				
				}
				
			}
							
			xml.append("</"+XML_LINE_TAG+">\n");
			
		}
		
		return xml.toString();
		
	}

	/**
	 * Returns the number of cells that failed validation. A cell is updated when its parameter is
	 * present or the field is silent, and the field is editable and passes its dependency test.
	 * For a silent field with no parameter, value is null.
	 */
	public int updateFormValues(Hashtable parameters) throws Exception {

		Field keys = (Field)tablefields.elementAt(0);
		
		// add new lines
		
		if (allowNewLines) {
			boolean moreNewLines = true;
			// Starts at NEW2 because collectData already added NEW1. It probes NEW2, NEW3 and so
			// on until a name is missing, and each hit adds a line of defaults keyed by the posted
			// value.
			int newLineNumber = 2;
			while (moreNewLines) {
				
				String testName = keys.getFieldName()+"_"+uniqueInfix+"NEW"+newLineNumber;
				if (parameters.containsKey(testName)) {
					
					keys.addItemValue((String)parameters.get(testName));
					for (int i = 1; i < tablefields.size(); i++) {
					
						Field field = (Field)tablefields.elementAt(i);
						field.addItemValue(field.FieldDefault);

					}
					
					newLineNumber++;
					
				} else {
					
					moreNewLines = false;
					
				}
				
			}
		}
		
		// retrieve field values & update DB
		
		int NumberOfErrors = 0;
		int numberOfLines = keys.getNumberOfValueLines();
		for (int itemNr = 0; itemNr < numberOfLines; itemNr++) {
			
			String keyID = keys.getItemValue(itemNr);
			
			for (int i = 0; i < tablefields.size(); i++) {

				Field field = (Field)tablefields.elementAt(i);
				String lineFieldName = field.getFieldName()+"_"+uniqueInfix+keyID;
				
				if ((parameters.containsKey(lineFieldName) || field.isValueSilent) && (field.editField) && (field.dependencyTest(true))) {
					
					String value = (String)parameters.get(lineFieldName);
					NumberOfErrors += updateTableValue(field, itemNr, value);
				}
				
			}
		}
		
		return NumberOfErrors;
		
	}

	/**
	 * Both tables use keys from getUniqueUpdateKey, i.e. field name plus line index, e.g.
	 * Amount_3.
	 */
	Hashtable itemNeedingUpdate = new Hashtable();
	Hashtable validationErrors = new Hashtable();

	
	public String getValidationError(String fieldName, int nr) {
		
		String key =getUniqueUpdateKey(fieldName, nr);
		if (validationErrors.containsKey(key)) return (String)validationErrors.get(key);
		else return "";
		
	}

	public void setValidationError(String fieldName, int nr, String errorMessage) {
		
		validationErrors.put(getUniqueUpdateKey(fieldName, nr), errorMessage);
		
	}

	/**
	 * Loads the stored item into FieldValue, then lets updateValue validate and convert it. On
	 * success it writes the result back, marks the cell for the database if flagged, and returns
	 * 0. On failure it stores and clears ErrorMessage and returns 1.
	 */
	private int updateTableValue(Field f, int nr, String value) {
		
		f.FieldValue = f.getItemValue(nr);
		if (f.updateValue(value)) { 
			
			f.setItemValue(nr, f.FieldValue);
			if (f.needsDatabaseUpdate) itemNeedingUpdate.put(getUniqueUpdateKey(f.FieldName, nr), true);
			f.needsDatabaseUpdate = false;
			return 0;
			
		} else { setValidationError(f.FieldName, nr, f.ErrorMessage);
		f.ErrorMessage = "";
		return 1;
		}
		
	}

	private String getUniqueUpdateKey(String fieldName, int lineNr) {
		return fieldName+"_"+lineNr;
	}
	
	/**
	 * An empty string becomes SQL null; any other value is quoted after DbConnection.escapeSQL.
	 */
	private String getValueWrapSQL(String value) {
		
		if (value.equals("")) return "null";
		else return "'"+DbConnection.escapeSQL(value)+"'";
		
	}

	/**
	 * The key value's sign picks the statement. 0 inserts; a negative number deletes that ID, e.g.
	 * -45 deletes ID 45. A positive number updates only the cells marked in itemNeedingUpdate,
	 * plus ModifiedBy and ModifiedAt. Lines with nothing to do produce no statement.
	 */
	public Vector getSqlUpdateDatabaseRecordList(Security s, Command command) throws Exception {
		
		Vector listUpdateCommands = new Vector();
		Field idKey = (Field)tablefields.elementAt(0);
		int numberOfLines = idKey.getNumberOfValueLines();
		for (int line = 0; line < numberOfLines; line++) {
			
			boolean anyUpdates = false;
			boolean isNewLine = false;
			boolean isDeleteLine = false;
			int id = Parser.getInteger(idKey.getItemValue(line));
			if (id == 0) isNewLine = true;
			if (id < 0) { isDeleteLine = true; anyUpdates = true; }
			
			String valueList = "";
			String listFieldname = "";
			String listFieldvalue = "";

			// collect update fields and a value list
			
			for (int i = 1; i < tablefields.size(); i++) {
				
				Field field = (Field)tablefields.elementAt(i);
				if (isNewLine) {
				
					// arangement for inserting new items
					if (field.editField) {
						String lineItemValue = field.getItemValue(line);
						if (lineItemValue != null) {
							listFieldname += field.FieldName+",";
							listFieldvalue += getValueWrapSQL(lineItemValue)+", ";
							// A new line produces an INSERT only when some non-system field
							// differs from its default, so an untouched blank line is skipped.
							if (!field.getFieldDefaultValue().equals(lineItemValue) && (i >= systemColumns)) anyUpdates = true;
						}
					}
					
				} else {
					if (itemNeedingUpdate.containsKey(getUniqueUpdateKey(field.FieldName, line))) {
						
						anyUpdates = true;
						valueList += field.FieldName + " = " + getValueWrapSQL(field.getItemValue(line)) + ", ";
						
					}
					
				}
			}
			
			// build querystring
			
			if (anyUpdates) {
			
				if (isNewLine) {
					
					if (isNewLine) {
						if (sqlRestrictionName != null) {
							listFieldname += sqlRestrictionName+", ";
							listFieldvalue += sqlRestrictionValue+", ";
						}
					}
					// Prior entries end with a comma, so these audit columns complete valid name
					// and value lists tied to the parent's DataID.
					listFieldname += "DataID,CreatedBy,ModifiedBy,CreatedAt,ModifiedAt";
					listFieldvalue += command.DataID+","+s.getUserID()+","+s.getUserID()+","+DbConnection.DB_TIMESTAMP+","+DbConnection.DB_TIMESTAMP;
					String insertSql = "INSERT INTO " + nestedtablename + " ("+listFieldname +") VALUES ("+listFieldvalue+")";
					listUpdateCommands.addElement(insertSql);
					
				} else {
					
					if (isDeleteLine) {
						
						// The DataID condition limits the delete to rows of the current parent
						// record.
						String deleteSql = "DELETE FROM " + nestedtablename + " WHERE ID="+id*-1+" AND DataID="+command.DataID;
						listUpdateCommands.addElement(deleteSql);
						
					} else {
						
						valueList += "ModifiedBy = " + s.getUserID() + ", ModifiedAt = " + DbConnection.DB_TIMESTAMP;
						String updateSql = "UPDATE " + nestedtablename + " SET " + valueList + " WHERE ID=" + id + " AND DataID=" + command.DataID;
						listUpdateCommands.addElement(updateSql);
												
					}
					
				}
			
			}
			
		}
		
		return listUpdateCommands;
		
	}

}
