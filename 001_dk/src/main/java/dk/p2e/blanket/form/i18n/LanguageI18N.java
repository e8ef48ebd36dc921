package dk.p2e.blanket.form.i18n;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;

/**
 * Manage language support.
 */
public class LanguageI18N {
	
	// Registered supported languages.
	// key = language prefix, value = languageID
	static Hashtable supportedLanguages = new Hashtable();
	// Query to load language information from database.
	static final String sql = "SELECT LanguageID, LocaleName FROM guilanguage";
			
	/**
	 * Returns the languageID for a language.
	 * @param languageCode
	 */
	public static int getLanguageID(String languageCode){
		// Ensure that language information has been loaded.
		ensureLanguageSupport();
		
		// Convert language code to integer
		if (supportedLanguages.containsKey(languageCode)){
			// Values are stored as Integer by loadLanguageSupport and the defaults.
			return (Integer) supportedLanguages.get(languageCode);
		}
		// If we could't find a perfect match and the language code contains "_" we assume some sub language.
		else if (languageCode.contains("_")){
			// Split
			return getLanguageID(languageCode.split("_")[0]);
		}
		// Return 0 to indicate the language isn't supported.
		return 0;		
	}
	
	
	/**
	 * Ensures that information about supported languages is loaded
	 */
	private static void ensureLanguageSupport(){	
		// Loaded once; if the database gives no rows, fixed defaults da=1 and en=2 are used.
		if (supportedLanguages.isEmpty()){
			loadLanguageSupport();
			// Also covers a failed load, because loadLanguageSupport clears the map first and
			// returns on error.
			if (supportedLanguages.isEmpty()){
				// Default language
				supportedLanguages.put("da", 1);
				supportedLanguages.put("en", 2);
			}
		}		
	}
	
	/**
	 * Loads information about supported languages.
	 */
	public static void loadLanguageSupport(){
		// Remove old language information
		supportedLanguages.clear();		
		
		// Called directly, this empties the map before reloading, so lookups made during the
		// reload can miss.
		Connection conn = null;
		ResultSet rs = null;
			
		try{
			// Get database connection
			conn = DbConnection.getConnectionLive();
			// Query for supported languages
			rs = conn.createStatement().executeQuery(sql);
			// Only the language part is kept, so "da_dk" and "da_DK" both become "da"; the last
			// row for a language wins.
			int LanguageID;
			String language;
			while (rs.next()){
				// Adding information
				LanguageID = rs.getInt("LanguageID");
				// Move "da_dk" to "da" format.
				language = rs.getString("LocaleName").split("_")[0];
				// Adding record
				supportedLanguages.put(language, LanguageID);
			}		
		} catch (Exception e){
			// On error the map stays empty and ensureLanguageSupport falls back to the defaults.
			EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Error loading language support", null, e);
			return;
		} finally{
			DbClose.close(conn, rs);
		}
	}
}
