/*
 * Hands out one LocaleFormatter for each language-code string. The formatter is created on the
 * first request and kept in a static Hashtable, so later calls with the same code reuse it and its
 * cached formatters.
 */
package dk.p2e.util;

import java.util.Date;
import java.util.Hashtable;

public class LocaleFormatterFactory {
    private static Hashtable<String, LocaleFormatter> localeList = new Hashtable<String, LocaleFormatter>();

    public static LocaleFormatter getLocaleFormatter(String languageCode) {
        if (!localeList.containsKey(languageCode)) {
            addLocale(languageCode);
        }
        return localeList.get(languageCode);
    }

    /**
     * If construction throws, the code is mapped to an English formatter, so later lookups get
     * that formatter without retrying.
     */
    private static void addLocale(String languageCode) {
        try {
            LocaleFormatter formatter = new LocaleFormatter(languageCode);
            localeList.put(languageCode, formatter);
        } catch (Exception e){
            //put the default locale if the above language do not exist
            LocaleFormatter formatter = new LocaleFormatter();
            localeList.put(languageCode, formatter);
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        Date d = new Date();

        // Prints the current month's full name in Danish and in Italian.
        System.out.println(getLocaleFormatter("da").getDateFormatted(d, "MMMMM"));
        System.out.println(getLocaleFormatter("it").getDateFormatted(d, "MMMMM"));
    }
}
