/*
 * Holds SQL templates for counting records of a table per period of a date field, by year,
 * quarter, month, week of year or weekday, with {table}, {where} and {field} as placeholders. Each
 * level method builds a select that returns the year, the period number and a count per period.
 */
package dk.p2e.blanket.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;

import java.util.Hashtable;

/**
 * Maybe you want to show the growth of records during a period of time, eg dog bites
 *
 */

public class PagePeriodSmartCount extends CodeunitPagecontent {

    @Override
    public String execute(Command c, Security user, Hashtable parameters) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Shared tail for every level; GROUP BY 2 refers to the second selected column, Period.
     */
    final static String from = "FROM {table} WHERE {where} ORDER BY {field} GROUP BY 2";

    private StringBuilder levelYear() {
        StringBuilder s = new StringBuilder();


        String sqlSelect = "SELECT YEAR({field}) as Year, YEAR({field}) as Period, COUNT(*) as Count "+from;
        int period = 1;
        String periodName = "";

        return s;
    }

    private StringBuilder levelQuarter() {
        StringBuilder s = new StringBuilder();


        String sqlSelect = "SELECT YEAR({field}) as Year, QUARTER({field}) as Period, COUNT(*) as Count "+from;
        int period = 1;
        String periodName = "";

        return s;
    }


    private StringBuilder levelMonth() {
        StringBuilder s = new StringBuilder();


        String sqlSelect = "SELECT YEAR({field}) as Year, MONTH({field}) as Period, COUNT(*) as Count "+from;
        int period = 1;
        String periodName = "";

        return s;
    }

    private StringBuilder levelWeekList() {
        StringBuilder s = new StringBuilder();


        String sqlSelect = "SELECT YEAR({field}) as Year, WEEKOFYEAR({field}) as Period, COUNT(*) as Count "+from;
        int period = 1;
        String periodName = "";

        return s;
    }

    private StringBuilder levelWeekItem() {
        StringBuilder s = new StringBuilder();


        // WEEKDAY, unlike WEEKOFYEAR in the level above, gives the day within the week, so this
        // level counts per weekday rather than per week.
        String sqlSelect = "SELECT YEAR({field}) as Year, WEEKDAY({field}) as Period, COUNT(*) as Count "+from;
        int period = 1;
        String periodName = "";

        return s;
    }
}
