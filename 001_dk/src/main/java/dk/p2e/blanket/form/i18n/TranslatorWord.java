package dk.p2e.blanket.form.i18n;

import java.util.Hashtable;
import java.util.Vector;

/**
 * class for holding a single word
 */
public class TranslatorWord {
		// identifier used for selecting words
		Hashtable <Integer, TranslatorWordRecord> records = new Hashtable <Integer, TranslatorWordRecord>();
		
		/**
		 * This constructor is used for the creation of a TranslatorWord and do this by adding supported TranslatorWordRecords
		 * @param records The records to add to the TranslatorWord
		 */
		public TranslatorWord(Vector<TranslatorWordRecord> records){
			// Later records with the same referenceID replace earlier ones.
			for (int i=0;i<records.size();i++){
				addTranslation(records.elementAt(i));
			}
		}
		
		/**
		 * Adds a TranslationWordRecord to the TranslatorWord.
		 * A record with the same reference replaces the existing one.
		 * @param record The record to add
		 */
		public void addTranslation(TranslatorWordRecord record){
			records.put(record.refrenceID, record);
		}
		
		/**
		 * gets a translation based on a refrenceID. A reference identifies direct that we are talking about a reference that will have too translations
		 * @param referenceID The ID used for identifying the record
		 * @param languageID The ID of the language to translate to
		 * @return The translation of the words as a string
		 */
		public String getTranslation(int referenceID, int languageID){
			// Get the requested translation using the referenceID
			TranslatorWordRecord record = records.get(referenceID);
			// A missing reference returns a visible placeholder instead of null, so a missing ID
			// shows up in the UI.
			if (record == null){
				// Hardcoded fail save
				return "No translation ("+referenceID+")";				
			} else{
				return record.getTranslation(languageID);
			}
		}
}
