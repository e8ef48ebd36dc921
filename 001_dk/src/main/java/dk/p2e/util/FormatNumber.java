package dk.p2e.util;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * General formatting for general number values
 */
public class FormatNumber {

    /**
     * Fix decimal/number string to have only dot as decimal seperator
     * @param value           Input value
     *
     * @return                Result with . decimal seperator
     */
    public static String fixKomma(String value) {
        // Replaces every comma, so grouping commas become dots too: "1,234.5" gives "1.234.5".
        if (value != null && value.indexOf(",") > -1) {
            value = value.replace(",", ".");
        }
        return value;
    }

    /**
     * Fix trailing zeroes (if decimal value is integer value)
     * @param value             Value string
     * @return                  Value string
     */
    public static String fixAfterKommaZeroes(String value) {
        // Trims only when a dot is present, so "100" keeps its zeros while "1.500" gives "1.5" and
        // "2.0" gives "2".
        if (value.indexOf(".") > -1) {
            while (value.endsWith("0")) {
                value = value.substring(0, value.length() - 1);
            }

            if (value.endsWith(".")) {
                value = value.substring(0, value.length() - 1);
            }
        }
        return value;
    }

    /**
     * precision is not used. Commas become dots, then trailing zeros after the dot are trimmed.
     */
    public static String fixNumberString(String value, int precision) {
        String s = fixKomma(value);
        s = fixAfterKommaZeroes(s);
        return s;
    }
    
    public static String fixNumberString(String value) {
        return fixNumberString(value, 2);
    }


    public static String fixNumberDouble(double value) {
        return fixNumberString( "" + value, 2);
    }

    /**
     * Formats decimal values
     *  @param value           Input value
     *  @param precision       Numbers after comma
     *  @param grouping        TRUE: groups thousands
     *  @param kommaSeperator  TRUE: use comma as separator
     * @return regular delimited number as well as national delimited number
     */
    public static String formatDecimal(String value, int precision, boolean grouping, boolean kommaSeperator) {
        if (value.equals("")) return "";

        // A non-numeric value throws NumberFormatException; an empty value is handled just above.
        double val = Double.valueOf(value);
        Locale locale = Locale.US;
        if (kommaSeperator) {
            // German uses "." for grouping and "," for decimals: 1234.5 gives "1.234,5" with
            // grouping on.
            locale = Locale.GERMAN;
        }

        NumberFormat nf = NumberFormat.getNumberInstance(locale);
        nf.setGroupingUsed(grouping);
        // Extra digits are rounded HALF_EVEN by NumberFormat, and trailing zeros are not padded.
        nf.setMaximumFractionDigits(precision);

        return nf.format(val);           
    }

    /**
     * Formats a integer value
     *
     *  @param value            Input value
     *  @param grouping         TRUE: groups thousands
     *  @param kommaSeperator   TRUE: use comma as separator
     *
     * @return regular delimited number as well as national delimited number
     */
    public static String formatInteger(String value, boolean grouping, boolean kommaSeperator) {
        if (value.equals("")) return "";

        int val = Integer.valueOf(value);
        Locale locale = Locale.US;
        if (kommaSeperator) {
            locale = Locale.GERMAN;
        }
        NumberFormat nf = NumberFormat.getNumberInstance(locale);
        nf.setGroupingUsed(grouping);

        return nf.format(val);
    }

    /**
     * Parses a number written with . as thousand separator and , as decimal separator
     * @param value
     * @return Number with . as decimal separator
     */
    public static String parseNumber(String value) {
        if (value == null) return null;

        int posD = value.indexOf(".");
        int posK = value.indexOf(",");
        // Only when the first comma comes after the first dot, or there is no dot, is the value
        // read as European: "1.234,5" gives "1234.5". A value without a comma (posK -1) is left
        // unchanged.
        if (posK > posD) {
            value = value.replace(".", "");
            value = value.replace(",", ".");
        }
        return value;
    }
}
