package dk.p2e.blanket.form.i18n;

import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Vector;

/**
 * Factory for constructing a word includings it records from the database.
 */
public class TranslatorWordFactory {
	/**
	 * The translations column is the base column name plus this suffix, e.g. "HelpText" becomes
	 * "HelpTextI18N".
	 */
	static final String fieldNamePostfix = "I18N";

	/**
	 * gets a label.
	 * @param labelPath a locator used for identifying the table and field name. Format is TableName.FieldName
	 */
	public static TranslatorWord getLabel(String labelPath, Connection conn) {
		// The translation is a translation of a
		// word, and it can contains several records.
		
		// Get tablename and reference to
		// primary key and actual text (string)
		String [] sqlRef = labelPath.split("\\.");
		// labelPath must contain a dot, or reading sqlRef[1] throws.
		String nameTable = sqlRef[0]; 
		String nameField = sqlRef[1];		
		String nameData = DbNamesI18N.getPrimaryKey(nameTable);
		String nameI18N = nameField+fieldNamePostfix;
		
		// Constructing query for getting records.
		String sql = "SELECT "+nameData+","+nameField+","+nameI18N+" FROM "+nameTable;

		// Setting up variables for database feedback
		ResultSet rs = null;
		TranslatorWordRecord record;
		TranslatorWord word;
		
		try{

			// Create collection for holding word records
			Vector <TranslatorWordRecord> translations = new Vector <TranslatorWordRecord>();
			
			// Get records and create array for holding data
			
			rs = conn.createStatement().executeQuery(sql);
			// Columns are read by position: primary key, default text, then the raw multi-language
			// text.
			while(rs.next()){
				// Creating a single record
				record = new TranslatorWordRecord(rs.getInt(1), rs.getString(2), rs.getString(3));
				// Adding the record to the collection
				translations.add(record);
			}
			
			// Constructing the word to return
			word = new TranslatorWord(translations);
		} catch (Exception e){
			e.printStackTrace();
			// Callers cache this null.
			word = null;
		} finally{
			DbClose.close(rs);
		}
		
		return word;
		
        
	}
}
