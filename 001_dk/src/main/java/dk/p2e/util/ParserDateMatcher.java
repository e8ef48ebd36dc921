package dk.p2e.util;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises the two plain date shapes used by ParserDate: the database form "yyyy-mm-dd" and the
 * formatted (input/display) form "d/m/yyyy". Only a bare date matches (a value with a time part
 * does not, so ParserDate still converts datetimes), and the date must exist (no 2024-02-30).
 */
public class ParserDateMatcher {

    /**
     * matches() needs the whole text, so "2024-01-31 12:00" is not a database date.
     */
    private static final Pattern DATABASE = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})");
    /**
     * Day and month take one or two digits, so "1/2/24" matches. A year takes two or four digits;
     * three do not match.
     */
    private static final Pattern FORMATTED = Pattern.compile("(\\d{1,2})/(\\d{1,2})/(\\d{2}|\\d{4})");
    /**
     * STRICT with uuuu rejects 2024-02-30 instead of moving it to the last day of the month.
     * Single M and d accept the unpadded text that isDate builds.
     */
    private static final DateTimeFormatter STRICT = DateTimeFormatter.ofPattern("uuuu-M-d").withResolverStyle(ResolverStyle.STRICT);

    public static boolean isDateDatabase(String value) {
        Matcher m = match(DATABASE, value);
        return m != null && isDate(m.group(1), m.group(2), m.group(3));
    }

    public static boolean isDateFormatted(String value) {
        Matcher m = match(FORMATTED, value);
        if (m == null) {
            return false;
        }
        // two digit years are read as 20yy, as ParserDate.dateToDatabase does
        String year = m.group(3).length() == 2 ? "20" + m.group(3) : m.group(3);
        // Day comes first: "3/4/2024" is 3 April.
        return isDate(year, m.group(2), m.group(1));
    }

    private static Matcher match(Pattern p, String value) {
        if (value == null) {
            return null;
        }
        // Whitespace around the value is ignored.
        Matcher m = p.matcher(value.trim());
        return m.matches() ? m : null;
    }

    private static boolean isDate(String y, String m, String d) {
        try {
            // parseInt drops leading zeros, so "07" gives 7. The groups have at most two digits,
            // so they never overflow.
            LocalDate.parse(y + "-" + Integer.parseInt(m) + "-" + Integer.parseInt(d), STRICT);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
