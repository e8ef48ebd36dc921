package dk.p2e.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class LocaleDateNames {

    /**
     * Gets an array of month names in a particular language
     * @param language      Language code
     * @return              Array with month names (short version)
     */
    public static String[] getMonthShortArray(String language) {
        return getMonthArray(language, LocaleFormatter.MONTH_3_LETTER);
    }

    /**
     * Gets an array of month names in a particular language
     * @param language      Language code
     * @return              Array with month names (long version)
     */
    public static String[] getMonthLongArray(String language) {
        return getMonthArray(language, LocaleFormatter.MONTH_LONG);
    }

    private  static String[] getMonthArray(String language, String format) {
        // Index 0 is January, matching Calendar.MONTH.
        String[] months = {"", "", "", "", "", "", "", "", "", "", "", ""};

        //set up formatter
        LocaleFormatter localeFormatter = LocaleFormatterFactory.getLocaleFormatter(language);
        Calendar calendar = new GregorianCalendar();
        // Setting day 1 first keeps the month from rolling over on days like the 31st when MONTH
        // changes.
        calendar.set(Calendar.DATE, 1);

        //fill array
        for (int i = 0; i < 12; i++) {
            calendar.set(Calendar.MONTH, i);
            months[i] = localeFormatter.getDateFormatted(calendar.getTime(), format);
        }
        return months;
    }

    /**
     * Gets an array of weekday names in a particular language
     * @param language      Language code
     * @return              Array with weekday names (short version)
     */
    public static String[] getWeekdayShortArray(String language) {
        return getWeekdayArray(language, LocaleFormatter.WEEKDAY_3_LETTER);
    }

    /**
     * Gets an array of weekday names in a particular language
     * @param language      Language code
     * @return              Array with weekday names (long version)
     */
    public static String[] getWeekdayLongArray(String language) {
        return getWeekdayArray(language, LocaleFormatter.WEEKDAY_LONG);
    }


    private  static String[] getWeekdayArray(String language, String format) {
        // Eight slots, but only seven are filled; the last stays empty.
        String[] weekDays = {"", "", "", "", "", "", "", ""};

        //set up formatter
        LocaleFormatter localeFormatter = LocaleFormatterFactory.getLocaleFormatter(language);
        //set any calendar date to find the first weekday
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.WEEK_OF_YEAR, 2);

        //fill array
        int arrayPosition = 0;
        // Calendar values 2..7 are Monday..Saturday, and Sunday (1) is added last, so the array
        // runs Monday-first regardless of locale.
        for (int i = 2; i <= 7; i++) {
            calendar.set(Calendar.DAY_OF_WEEK, i);
            weekDays[arrayPosition] = localeFormatter.getDateFormatted(calendar.getTime(), format);
            arrayPosition++;
        }

        calendar.set(Calendar.DAY_OF_WEEK, 1);
        weekDays[arrayPosition] = localeFormatter.getDateFormatted(calendar.getTime(), format);

        return weekDays;
    }

    
    public static void main(String[] args) {
        System.out.println(getMonthLongArray("da")[11]);
        System.out.println(getMonthLongArray("it")[11]);

        System.out.println(getWeekdayLongArray("da")[1]);
        System.out.println(getWeekdayLongArray("it")[1]);
    }
}
