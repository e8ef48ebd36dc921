/*
 * Formats dates in one language. It caches a SimpleDateFormat for each pattern, built with this
 * instance's locale. The constructor keeps only the part of the code before the first "_", so
 * "da_DK" gives a language-only "da" locale. The no-argument constructor uses English. The pattern
 * constants below are passed to getDateFormatted.
 */
package dk.p2e.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class LocaleFormatter {

    Locale locale;

    public LocaleFormatter(String languageCode) {
        String[] parts = languageCode.split("_");
        locale = new Locale(parts[0]);
    }

    public LocaleFormatter() {
        locale = Locale.ENGLISH;
    }

    /**
     * Prints the locale's language name, in the JVM default locale, and returns this so calls can
     * be chained.
     */
    public LocaleFormatter debug() {
        System.out.println(locale.getDisplayLanguage());
        return this;
    }


    /**
     * Formatters are cached per pattern on this instance; neither the map nor SimpleDateFormat is
     * synchronised, so they are used only inside the synchronized methods below.
     */
    private HashMap<String, SimpleDateFormat> dateFormatterList = new HashMap<String, SimpleDateFormat>();

    /**
     * Fewer than four E letters give the short weekday name.
     */
    public static final String WEEKDAY_3_LETTER = "E";
    public static final String WEEKDAY_LONG = "EEEE";

    public static final String MONTH_3_LETTER = "MMM";
    /**
     * Four or more M letters give the full month name.
     */
    public static final String MONTH_LONG = "MMMMM";

    public static final String FILESYSTEM_DATETIME = "yyyy-MM-dd_HHmmss";
    public static final String VCARD_DATETIME = "yyyyMMdd'T'HHmmss";
    public static final String DATABASE_DATE = "yyyy-MM-dd";
    public static final String DATABASE_DATETIME = "yyyy-MM-dd HH:mm:ss";
    public static final String DISPLAY_DATE = "dd/MM yyyy";
    public static final String DISPLAY_DATETIME = "dd/MM yyyy HH:mm:ss";

    public static final String TIMESTAMP = "yyyyMMddHHmmss";

    /**
     * Creates and stores a formatter on the first request for a pattern and reuses it after that.
     * It is reached only through the synchronized methods.
     */
    private SimpleDateFormat getDateFormatter(String format) {
        if (!dateFormatterList.containsKey(format)) {
            SimpleDateFormat formatter = new SimpleDateFormat(format, locale);
            dateFormatterList.put(format, formatter);
        }
        return dateFormatterList.get(format);
    }

    /**
     * Formats the current time.
     */
    public synchronized String getDateFormatted(String format) {
        return getDateFormatter(format).format(new Date());
    }

    public synchronized String getDateFormatted(Date d, String format) {
        return getDateFormatter(format).format(d);
    }
}
