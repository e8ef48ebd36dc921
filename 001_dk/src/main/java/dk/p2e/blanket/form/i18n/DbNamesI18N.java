/*
 * Defines "Table.Field" label paths for every translatable column, using table names from DbNames.
 * It also holds a map from table name to primary-key column, which is filled lazily.
 * TranslatorWordFactory splits a label path at the dot, asks getPrimaryKey for the ID column of
 * the table part, and queries that column with the field and its I18N column. A lookup succeeds
 * only when the table part exactly matches one of the literal keys below.
 */
package dk.p2e.blanket.form.i18n;

import dk.p2e.blanket.database.DbNames;

import java.util.Hashtable;

/**
 * Class used for making i18n references to database.
 */
public class DbNamesI18N {
	/**
	 * References to database object that can have a translation
	 */
	//  Solution (form)
	public static final String FORM_SagNavn = DbNames.FORM+"."+"SagNavn";
	public static final String FORM_Description = DbNames.FORM+"."+"Description";
	public static final String FORM_QuestionairePreample = DbNames.FORM+"."+"QuestionairePreample";
	public static final String FORM_QuestionaireResponse = DbNames.FORM+"."+"QuestionaireResponse";
	public static final String FORM_QuestionaireRedirect = DbNames.FORM+"."+"QuestionaireRedirect";
	public static final String FORM_QuestionaireMissing = DbNames.FORM+"."+"QuestionaireMissing";
	// Field (Control) 
	public static final String FIELD_FeltNavn = DbNames.FORMFELT+"."+"FeltNavn";
	public static final String FIELD_HelpText = DbNames.FORMFELT+"."+"HelpText";
	public static final String FIELD_Configuration1 = DbNames.FORMFELT+"."+"Configuration1";
	public static final String FIELD_Configuration2 = DbNames.FORMFELT+"."+"Configuration2";
	// Page
	public static final String PAGE_PageTitle = DbNames.FORMPAGE+"."+"PageTitle";
	// Status
	public static final String STATUS_Status = DbNames.FORMSTATUS+"."+"Status";
	// LookupValues
	public static final String LOOKUP_Value = DbNames.FORMFELTLOOKUP+"."+"Value";
	/**
	 * This uses the same Value field as LOOKUP_Value, but in a different table, so the two are
	 * cached as separate words.
	 */
	public static final String SHARELOOKUP_Value = DbNames.LOOKUPVALUES+"."+"Value";
	
	/**
	 * This stays null until the first getPrimaryKey call triggers ensureKeyNames.
	 */
	private static Hashtable<String, String> keyNames;
	
	/**
	 * Returns null for any table that is not registered in the map.
	 */
	public static String getPrimaryKey(String table){
		ensureKeyNames();
		if (keyNames.containsKey(table)){
			return keyNames.get(table);
		}
		else{
			return null;
		}
	}
	
	public static void ensureKeyNames(){
		// The map is built only once; later calls return immediately.
		if (keyNames != null){
			return;
		}
		keyNames = new Hashtable<String, String>();
		keyNames.put("form", "SagID");
		keyNames.put("formpage", "PageID");
		keyNames.put("formfield", "FeltID");
		keyNames.put("formstatus", "StatusID");
		keyNames.put("formfieldlookup", "LookupID");
		// Both lookup tables use a key column named LookupID.
		keyNames.put("sharelookupvalues", "LookupID");		
	} 			
	
}
