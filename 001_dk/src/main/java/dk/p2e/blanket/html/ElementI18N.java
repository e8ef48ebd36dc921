package dk.p2e.blanket.html;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.i18n.DbNamesI18N;
import dk.p2e.blanket.form.i18n.Translator;
import dk.p2e.blanket.form.objects.Language;

import java.util.Vector;

public class ElementI18N {
	
	/**
	 * The script only removes the text "Language=" from the first match, so a previous
	 * "&Language=3" becomes "&3" before the new parameter is appended; a URL without that
	 * parameter just gets it added.
	 */
	static String changeScript = ""
		+"<script>"
		+"function changeLanguage(languageID) {"
			+"\n"
			//strip an existing Language parameter name before appending the new one
			+"var href = document.location.href;"
			+"\n"
			+"var lpos = href.indexOf('&Language=');"
			+"\n"
			+"if( lpos > -1 ) href = href.replace('Language=','');"
			+"\n"
			+"document.location.href = href + \"&Language=\" + languageID;"
			+"\n"
		+"}"
		+"</script>"
		+"\n";
	
	
	/**
	 * Find the current menu language.
	 * This is either the language of the current screen
	 * or the default language for the current solution or the default
	 * language for the system.
	 */
	private static int getMainLanguage(Command command) {
		//get language for current screen
		int languageCurrent = command.getLanguageID();
		// Zero or a negative ID means no language is set for the screen.
		if( languageCurrent > 0 ) return languageCurrent;
		//default to the solution language
		return getSolutionLanguage(command);
	}
	
	/**
	 * @return the preferred language for the current solution.
	 * This is either the case specific solution definition for default language
	 * or the information capturing system default language.
	 */
	private static int getSolutionLanguage(Command command) {
		//default to form (and case) definition language
		int languageID = command.getDefinition().DEFAULTLANGUAGE;
		// A definition language of zero or below falls through to the system-wide default.
		if( languageID > 0 ) return languageID;
		//default to the system language
		return Policy.defaultLanguageID;
	}
	
	/**
	 * Returns an empty string when the language is not known, so a missing cache entry drops the
	 * button without failing.
	 */
	public static String getLanguageButton(int languageID, Language language, int selectedLanguageID) {
		if( language != null ) {
			boolean isSelected = ( selectedLanguageID == languageID );
			String name = language.LanguageName;
			String icon = "<img src='"+language.LocaleIcon+"'> "+name;
			if( isSelected ) icon = "<strong>"+icon+"</strong>";
			// The "return false" stops the empty href from reloading the page before
			// changeLanguage navigates.
			String code = "javascript:changeLanguage("+languageID+");return false;";
			return "<a href='' onclick='"+code+"' class='languageButton' ><span>"+icon+"</span></a>";
		}
		return "";
	}
	
	/**
	 * @return a set of links to be used as a selector for user interface language.
	 */
	public static String getLanguageSelector(Command command) {
		StringBuilder selector = new StringBuilder();
		Vector<Integer> languages = Translator.getSupportedTranslations(DbNamesI18N.FORM_SagNavn,command.SagID);
		//add the default language as an option.
		int definitionLanguage = getSolutionLanguage(command);
		// The solution language is always put first, so the list is never empty and the size check
		// below always passes; it may then appear twice if it is also among the translations.
		languages.insertElementAt(definitionLanguage,0);
		if( languages.size() > 0 ) {
			selector.append("<p class='languageSelector'>");
			for(int i=0;i<languages.size();i++) {
				int languageId = languages.get(i);
				Language language = command.cache.getLanguage(languageId,command.getConnection());
				// The highlighted button is the screen's own language, not the solution default; a
				// screen with no language set highlights none.
				selector.append(ElementI18N.getLanguageButton(languageId,language,command.getLanguageID()));
				selector.append("&nbsp;&nbsp;");
			}
			selector.append("</p>");
			selector.append(changeScript);
		}
		return selector.toString();
	}
	
	/**
	 * Unlike getLanguageButton this dereferences language directly, so callers must pass a
	 * non-null value.
	 */
	public static String getLanguageIcon(int languageID, Language language) {
		String icon = "<img title='"+language.LanguageName+"' src='"+language.LocaleIcon+"'>";
		String code = "javascript:changeLanguage("+languageID+");return false;";
		return "<a href='' onclick='"+code+"' class='"+StyleNames.MENU_ITEM+"' >"+icon+"</a>";
	}
	
	public static String getLanguageIconBar(Command command) {
		StringBuilder selector = new StringBuilder();
		Vector<Integer> languages = Translator.getSupportedTranslations(DbNamesI18N.FORM_SagNavn,command.SagID);
		//add the default language as an option.
		int definitionLanguage = getSolutionLanguage(command);
		languages.insertElementAt(definitionLanguage,0);
		if( languages.size() > 0 ) {
			for(int i=0;i<languages.size();i++) {
				Language language = command.cache.getLanguage(languages.get(i),command.getConnection());
				// Languages missing from the cache are skipped rather than producing a broken
				// icon.
				if( language != null ) {
					selector.append(getLanguageIcon(languages.get(i),language));
				}
			}
			selector.append(changeScript);
		}
		return selector.toString();
	}
}
