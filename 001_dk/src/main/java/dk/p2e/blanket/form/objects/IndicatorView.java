/*
 * Holds the SQL fragments that label and group indicator data by period, with the text QueryPeriod
 * standing for the indicator's period column. factory loads them by ID and keeps the monthly
 * defaults when no row matches.
 */
package dk.p2e.blanket.form.objects;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;

/**
 * Super small container for an Indicator View Object.
 */
public class IndicatorView {

    public String queryTitle = "Month";
    public String querySelect = "CONCAT( LEFT(MONTHNAME(QueryPeriod),3), ' ', RIGHT(YEAR(QueryPeriod),2) )";
    public String queryGroupBy = "YEAR(QueryPeriod),MONTH(QueryPeriod)";
    public int periodDayLength = 30;

    /**
     * True only for a positive period length: 30 gives true, 0 gives false.
     */
    public boolean useBounds() {
        return this.periodDayLength > 0;
    }

    /**
     * Replaces every occurrence of QueryPeriod; with CreatedAt, the default select becomes CONCAT(
     * LEFT(MONTHNAME(CreatedAt),3), ...).
     */
    public String getSelect(String periodName) {
        return querySelect.replace("QueryPeriod", periodName);
    }

    public String getGroupBy(String periodName) {
        return queryGroupBy.replace("QueryPeriod", periodName);
    }

    public static IndicatorView factory(int ID, Connection conn) {
        IndicatorView i = new IndicatorView();
        ResultSet rs = null;
        try {
            rs = conn.createStatement().executeQuery("SELECT * FROM " + DbNames.INDICATORVIEW + " WHERE ID=" + ID);
            if (rs.next()) {
                i.queryTitle = rs.getString("Title");
                i.querySelect = rs.getString("QuerySelect");
                i.queryGroupBy = rs.getString("QueryGroupBy");
                // JDBC getInt returns 0 for a NULL column, which makes useBounds false.
                i.periodDayLength = rs.getInt("PeriodLength");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbClose.close(rs);
        }
        return i;
    }
}
