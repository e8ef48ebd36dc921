/*
 * Formats millisecond timestamps, Calendar and Date values as text in fixed patterns: database
 * style, file-name style, a compact digits-only line form and vCard. Callers can also supply their
 * own pattern. get() returns the database style. Each fixed pattern uses one static
 * SimpleDateFormat shared by all callers, with the default locale and time zone. The display
 * methods create a new formatter on every call.
 */
package dk.p2e.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FormatDatetime {

    public static String get() {
        return get(System.currentTimeMillis());
    }    

    public static String get(long millis) {
        return getDbFormatted(millis);
    }

    /**
     * Date and time are joined with an underscore and the time has no colons.
     */
    static SimpleDateFormat fileFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmss");

    public static String getFileFormatted() {
        return getFileFormatted(System.currentTimeMillis());
    }

    public static String getFileFormatted(long millis) {
        Date date = new Date(millis);

        return fileFormat.format(date);
    }
    
    static SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static String getDbFormatted() {
        return getDbFormatted(System.currentTimeMillis());
    }

    public static String getDbFormatted(long millis) {
        Date date = new Date(millis);

        return dbFormat.format(date);
    }

    public static String getDbFormatted(Calendar cal) {
        Date date = cal.getTime();
        return dbFormat.format(date);
    }

    public static String getDbFormatted(Date date) {
        return dbFormat.format(date);
    }

    public static String getDisplayFormatted(long millis, String format) {
        Date date = new Date(millis);
        SimpleDateFormat displayFormat = new SimpleDateFormat(format);

        return displayFormat.format(date);
    }

    public static String getDisplayFormatted(Date date, String format) {
        SimpleDateFormat displayFormat = new SimpleDateFormat(format);

        return displayFormat.format(date);
    }

    public static String getDisplayFormatted(String date, String format) {
        // The database-style string is first converted to milliseconds by ParserDate, then
        // formatted with the caller's pattern.
        Date dateObj = new Date(ParserDate.getTimestampFromDBFormat(date));
        SimpleDateFormat displayFormat = new SimpleDateFormat(format);

        return displayFormat.format(dateObj);
    }

    /**
     * Fourteen digits with the largest unit first.
     */
    static SimpleDateFormat lineFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    public static String getLineFormatted() {
        return getLineFormatted(System.currentTimeMillis());
    }

    public static String getLineFormatted(long millis) {
        Date date = new Date(millis);

        return lineFormat.format(date);
    }

    /**
     * The quoted T is written literally between the date and the time.
     */
    static SimpleDateFormat vcardFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");

    public static String getVcardFormatted() {
        return vcardFormat.format(new Date(System.currentTimeMillis()));
    }
}
