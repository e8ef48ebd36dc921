package dk.p2e.blanket.form.i18n;

import java.util.Hashtable;

/**
 * A word can and will have several records. Each of these records can and will contain a translation for several languages
 */
public class TranslatorWordRecord {
		// identifier used for reference
		public int refrenceID = 0;
		// the text that is to be translated
		public String defaultTranslation = "";
		
		// The translations
		Hashtable<Integer, String> translations = new Hashtable<Integer, String>();
		
		/**
		 * Constructor for translationRecord 
		 * @param refrenceID The identifier used for referencing the record
		 * @param defaultTranslation The default
		 * @param rawI18N The raw i18n input (database format)
		 */
		public TranslatorWordRecord(int refrenceID, String defaultTranslation, String rawI18N){
			this.refrenceID = refrenceID;
			this.defaultTranslation = defaultTranslation;
			addTranslations(rawI18N);
		}
		
		/**
		 * Adds translations entries for a single record transaltion
		 * @param rawI18N The multiline input containing all translations for the record.
		 */
		public void addTranslations(String rawI18N){
			// A null rawI18N leaves only the default translation.
			if (rawI18N==null){
				return;
			}
			int seperatorPosition;
			int languageID = 0;
			boolean isLanguageLine = false;
			String text = "";
			String line;
			String [] lines = rawI18N.split("\n");
			String lang;
			for (int i=0;i<lines.length;i++){
				seperatorPosition = lines[i].indexOf(":");
				// A language line has ":" at index 2, e.g. "en: Name" gives code "en" and text
				// "Name". The ":" in "eng: x" is at index 3, so that line counts as a
				// continuation.
				isLanguageLine = seperatorPosition==2;
				
				if (isLanguageLine){
					lang = lines[i].substring(0,2);
					text =lines[i].substring(3).trim().replace("\r", "");						
					languageID = LanguageI18N.getLanguageID(lang);						
					// Unknown codes give 0 and are not stored; following continuation lines are
					// also dropped, since languageID is now 0.
					if (languageID>0){
						translations.put(languageID, text);
					}
				}
				else{
					line = lines[i].trim().replace("\r", "");
					// Blank lines are skipped. Other lines are added with "\n", e.g. "en: A" then
					// "B" gives "A\nB".
					if (languageID>0 && !line.isEmpty()){
						text = text+ "\n" + line;
						translations.put(languageID, text);
					}
				}
			}			
		}
		
		public String getTranslation(int languageID){
			// Falls back to the default text from the main column.
			if (!translations.containsKey(languageID)){
				return defaultTranslation;
			}
			else{
				return translations.get(languageID);
			}
		}
}
