package dk.p2e.blanket.form.i18n;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Caches one TranslatorWord for each label path, holding every row of that column. Entries are
 * never refreshed; Translator.purge replaces the whole handler.
 */
public class TranslatorHandler {
	// wordCollection holds collection of words according to the reference (Table.Field).
	// This means the wordCollection is the collection of TranslatorWords used through out the solution.
	Hashtable <String, TranslatorWord> wordCollection = new Hashtable<String, TranslatorWord>();

	/**
	 * Select the proper word for translation
	 */
	public String getTranslation(String labelPath, int referenceID, int languageID){
		// Check if the word has been loaded
		if (!wordCollection.containsKey(labelPath)){
			// Load the word using a new connection and the TranslatorWordFactory
			Connection conn = DbConnection.getConnectionLive();
			// If loading fails the factory returns null, that null is stored, and the lookup below
			// then throws NullPointerException.
			TranslatorWord word = TranslatorWordFactory.getLabel(labelPath, conn);
			DbClose.close(conn);
			// Put the word into the collection, so next time this word is requested opposed to loading it,
			// we can just reuse it.
			wordCollection.put(labelPath, word);
		}
		
		// Return the correct translation. Because the Translatorhandler we already know the correct word, we just need to select
		// the correct entry used by reference and the correct language
		return wordCollection.get(labelPath).getTranslation(referenceID, languageID);		
	}

	/**
	 * Select the proper word for translation
	 */
	public String getTranslation(String labelPath, int referenceID, int languageID, Connection conn){
		// Check if the word has been loaded
		if (!wordCollection.containsKey(labelPath)){
			// Load the word using the given connection and the TranslatorWordFactory
			TranslatorWord word = TranslatorWordFactory.getLabel(labelPath, conn);
			// Put the word into the collection, so next time this word is requested opposed to loading it,
			// we can just reuse it.
			wordCollection.put(labelPath, word);
		}
		
		// Return the correct translation. Because the Translatorhandler we already know the correct word, we just need to select
		// the correct entry used by reference and the correct language
		return wordCollection.get(labelPath).getTranslation(referenceID, languageID);		
	}

	
	/**
	 * Get supported languages
	 */	
	public Vector<Integer> getSupportedTranslations(String labelPath, int referenceID){
		// Check if the word has been loaded
		if (!wordCollection.containsKey(labelPath)){
			// Only used to load the word into the cache; the translation itself is discarded.
			getTranslation(labelPath, referenceID, Policy.defaultLanguageID);
		}

		Vector<Integer> languages = new Vector<Integer>();		
		try{
			// An unknown referenceID gives null here; the exception is caught and an empty list is
			// returned.
			Enumeration translations = wordCollection.get(labelPath).records.get(referenceID).translations.keys();
			while (translations.hasMoreElements()){
				languages.add((Integer) translations.nextElement());
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return languages;
	}		
	
}
