/*
 * Converts strings leniently to numbers, booleans and readable durations. Most parse failures give
 * 0 or false instead of an exception. The duration helpers read the public seconds-per-unit fields
 * at each call.
 */
package dk.p2e.util;

public class Parser {

    /**
     * These are not final, so a change here affects every later getTime and getTimeDecimal call.
     */
    public static int secondSecond = 1;
    public static int minuteSecond = 60;
    public static int hourSecond = 3600;
    public static int daySecond = 86400;


    /**
     * Parse string time (seconds) as readable string
     */
    public static String getTime(String time) {
        // Unparsable input counts as 0 and gives "0 0:0:0". Parts are not zero-padded: 90061 gives
        // 1 day, 3661 left, then 1 hour and 61 left, then 1 minute and 1 second, so the result is
        // "1 1:1:1".
        int seconds = Parser.getInteger(time);
        
        int days = 0;
        int hours = 0;
        int minutes = 0;
        

        days = seconds/daySecond;
        seconds = seconds % daySecond;

        hours = seconds/hourSecond;
        seconds = seconds % hourSecond;

        minutes = seconds/minuteSecond;
        seconds = seconds % minuteSecond;


        return days + " " + hours + ":" + minutes + ":" + seconds;
    }


    public static String getTimeDecimal(String time) {
        int seconds = Parser.getInteger(time);

        // The comparisons are strict, so exactly 86400 seconds falls through to hours and gives
        // "24.0 hours".
        if (seconds > daySecond) {
            // Rounded to one decimal: 129600 seconds
            // gives "1.5 days".
            return Math.round(seconds * 10.0/daySecond)/10.0 + " days";

        } else if (seconds > hourSecond) {
            // For example, 5400 seconds is 15 tenths after rounding, which gives "1.5 hours".
            return Math.round(seconds * 10.0/hourSecond)/10.0 + " hours";

        } else if (seconds > minuteSecond) {
            return Math.round(seconds * 10.0/minuteSecond)/10.0 + " min";
        } else if (seconds > 0) {
            // All of this is integer arithmetic, so the seconds come back whole: 45 gives "45
            // sec". Zero or negative input gives "".
            return Math.round(seconds * 10)/10 + " sec";
        }
        return "";
    }

    
    public static double getDouble(Object o) {
        double res = 0;
        try {
            // A null value or a non-String object throws inside the try and gives 0.
            res = Double.parseDouble( (String)o );
        } catch (Exception ex) {}
        return res;
    }



    public static int getInteger(Object o) {
        int res = 0;
        try {
            // Only NumberFormatException is caught, so null or "1.5" gives 0, but a non-String
            // object throws ClassCastException to the caller.
            res = Integer.parseInt( (String)o );
        } catch (NumberFormatException ex) {}
        return res;
    }

    public static boolean getBoolean(Object o) {
        boolean res = false;
        try {
            // True only for "true" in any case; every other string, and null, gives false.
            res = Boolean.parseBoolean((String) o);
        } catch (NumberFormatException ex) {
        }
        return res;
    }

    public static boolean isInteger(String testValue) {
        try {
            // False for null and for values outside the int range, such as "2147483648".
            Integer.parseInt(testValue);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isNumber(String testValue) {
        try {
            // Uses Float parsing, so "1e3", "NaN", "Infinity" and a suffix such as "2f" also count
            // as numbers.
            Float.parseFloat(testValue);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    
    /**
     * A whitespace-only string is not empty.
     */
    public static boolean isEmpty(String config) {
        if (config == null) return true;
        if (config.isEmpty()) return true;
        return false;
    }

    public static String parseString(String value) {
        return (isEmpty(value) ? "" : value);
    }

    public static boolean doesEqual(String config, String substring) {
        if (config == null) return false;
        if (config.equals(substring)) return true;
        // Only config is trimmed; substring is compared as given.
        if (config.trim().equals(substring)) return true;
        return false;
    }


    public static boolean doesContain(String config, String substring) {
        if (config == null) return false;
        if (config.contains(substring)) return true;
        return false;
    }

}
