package dk.p2e.blanket.form.i18n;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;

import java.util.Vector;

/**
 * Class for getting translations from the database.
 *
 */
public class Translator {
	
	/**
	 * Handler of translations
	 */
	static TranslatorHandler handler = new TranslatorHandler();
	
	/**
	 * purges all translation data 
	 */
	public static void purge(){
		// Creates a new handler which does not contain records, this way new records are loaded from db.
		handler = new TranslatorHandler();				
	}
	
	/******************
	 * Feature specific translations
	 *****************/
	/**
	 * Gets a feature specific translation
	 * @param languageID The language to get a translation for.
	 * @param defaultTranslation The text to use if no translation is found.
	 * @param rawI18N The multi lingual text to get a translation from. The format needs to be %languageCode: Translation\n%languageCode: Translation.
	 * @return The translation
	 */
	public static String getCustomTranslation(int languageID, String defaultTranslation, String rawI18N){
		// ID 0 is only a placeholder; the record is parsed and used once, never cached.
		TranslatorWordRecord record = new TranslatorWordRecord(0, defaultTranslation, rawI18N);
		return record.getTranslation(languageID);
	}
	
	/******************
	 * Field (Control) 
	 *****************/

	/**
	 * Get translation of field name
	 * @param referenceID The id of the field
	 * @param languageID The language id to retrieve the translation in
	 */ 
	public static String getFieldName(int referenceID, int languageID){
		// All field lookups go through the shared handler cache, which loads the whole column the
		// first time it is used.
		return handler.getTranslation(DbNamesI18N.FIELD_FeltNavn, referenceID, languageID);
	}
	
	/**
	 * Get translation of help text related to a field
	 * @param referenceID The id of the field
	 * @param languageID The language id to retrieve the translation in
	 */ 
	public static String getFieldHelpText(int referenceID, int languageID){
		return handler.getTranslation(DbNamesI18N.FIELD_HelpText, referenceID, languageID);
	}
	
	/**
	 * Get translation of Configuration1 related to a field
	 * @param referenceID The id of the field
	 * @param languageID The language id to retrieve the translation in
	 */ 
	public static String getFieldConfig1(int referenceID, int languageID){
		return handler.getTranslation(DbNamesI18N.FIELD_Configuration1, referenceID, languageID);
	}
	
	/**
	 * Get translation of Configuration2 related to a field
	 * @param referenceID The id of the field
	 * @param languageID The language id to retrieve the translation in
	 */ 
	public static String getFieldConfig2(int referenceID, int languageID){
		return handler.getTranslation(DbNamesI18N.FIELD_Configuration2, referenceID, languageID);
	}

	/**
	 * Get translation of Solution Name
	 * @param languageID The language id to retrieve the translation in
	 */ 
	public static String getSolutionName(int referenceID, int languageID){
		// referenceID is the form's primary key (SagID).
		return handler.getTranslation(DbNamesI18N.FORM_SagNavn, referenceID, languageID);
	}
	
	/**
	 * Get translation of solution description 
	 * @param languageID The language id to retrieve the translation in
	 */ 
	public static String getSolutionDescription(int referenceID, int languageID){
		return handler.getTranslation(DbNamesI18N.FORM_Description, referenceID, languageID);
	}
	
	/**
	 * Get translation of solution questtionaire prefample
	 * @param languageID The language id to retrieve the translation in
	 */ 
	public static String getQuestionairePreample(int referenceID, int languageID){
		// Like the other getters, an ID missing from the loaded column gives the text "No
		// translation (id)".
		return handler.getTranslation(DbNamesI18N.FORM_QuestionairePreample, referenceID, languageID);
	}
	
	/**
	 * Get translation of solution questtionaire redirect
	 * @param languageID The language id to retrieve the translation in
	 */ 
	public static String getQuestionaireRedirect(int referenceID, int languageID){
		return handler.getTranslation(DbNamesI18N.FORM_QuestionaireRedirect, referenceID, languageID);
	}
	
	/**
	 * Get translation of solution questtionaire response
	 * @param languageID The language id to retrieve the translation in
	 */ 
	public static String getQuestionaireResponse(int referenceID, int languageID){
		return handler.getTranslation(DbNamesI18N.FORM_QuestionaireResponse, referenceID, languageID);
	}
	
	/**
	 * Get translation of solution questtionaire missing answers/information
	 * @param languageID The language id to retrieve the translation in
	 */ 
	public static String getQuestionaireMissing(int referenceID, int languageID){
		return handler.getTranslation(DbNamesI18N.FORM_QuestionaireMissing, referenceID, languageID);
	}
	
	/**
	 * Get translation of page title
	 * @param languageID The language id to retrieve the translation in
	 */ 
	public static String getPageTitle(int referenceID, int languageID){
		// referenceID is the PageID.
		return handler.getTranslation(DbNamesI18N.PAGE_PageTitle, referenceID, languageID);
	}
	
	/**
	 * Get translation of status
	 * @param languageID The language id to retrieve the translation in
	 */ 
	public static String getStatus(int referenceID, int languageID){
		// referenceID is the StatusID.
		return handler.getTranslation(DbNamesI18N.STATUS_Status, referenceID, languageID);
	}
	
	/**
	 * Get translation of field lookup value
	 * @param languageID The language id to retrieve the translation in
	 */ 
	public static String getLookupValue(int referenceID, int languageID){
		// referenceID is the LookupID in the field lookup table.
		return  handler.getTranslation(DbNamesI18N.LOOKUP_Value, referenceID, languageID);
	}
	
	/**
	 * Get translation of share lookup value
	 * @param languageID The language id to retrieve the translation in
	 */ 
	public static String getShareLookupValue(int referenceID, int languageID){
		// Reads the shared lookup table, whose key column has the same name as the field lookup
		// table's.
		return  handler.getTranslation(DbNamesI18N.SHARELOOKUP_Value, referenceID, languageID);		
	}

	
	/**
	 * Returns the language IDs that hold an explicit translation; the default text is not
	 * included.
	 */
	public static Vector<Integer> getSupportedTranslations(String labelPath, int referenceID){
		return  handler.getSupportedTranslations(labelPath, referenceID);
	}
	
	/**
	 * Manual check against a local database, bypassing the connection pool; IDs 1 and 2 follow the
	 * default da/en mapping.
	 */
	public static void main(String[] args){
		Policy.connectionPoolActive = false;
		DbConnection.setConnectionInformation(1, "localhost", "sampledb","sampledbtest","lanlarex", "<password>");

		System.out.println("dk:"+Translator.getFieldName(11919, 1));
		System.out.println("uk:"+Translator.getFieldName(11919, 2));
		System.out.println("??:"+Translator.getFieldName(11919, 3));
		System.out.println("??:"+Translator.getFieldName(11917, 1));
		
	}			
}
