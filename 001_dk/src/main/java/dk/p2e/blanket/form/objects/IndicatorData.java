/*
 * Holds the definition of one indicator measure: the SQL value expression, row filter, period
 * column, averaging flag and bounds, plus the default view and period length. The field
 * initializers are the fallback values. factory starts from them and overwrites each column it
 * reads from the matching active row, so a missing row or a failed query leaves the defaults in
 * place.
 */
package dk.p2e.blanket.form.objects;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;

/**
 * Container for the data element associated with an indicator view
 */
public class IndicatorData {

    public int IndicatorID = 0;
    /**
     * factory never reads this column, so every instance keeps this value.
     */
    public int SagID = 32;
    public String measureTitle = "New items";
    public String queryExpression = "COUNT(*)";

    public String queryJoinTables = "";
    public String queryDataFilter = "1=1";
    public String queryPeriodName = "CreatedAt";
    public boolean isAverage = false;
    public boolean useBounds = false;
    public double lowerBounds = 0.1;
    public double upperBounds = 0.2;

    public int defaultIndicatorViewID = 12;
    public int defaultPeriodDaysLength = 90;

    /**
     * Factory for retrieving definite indicator from database
     * @param ID
     * @param conn
     * @return
     */
    public static IndicatorData factory(int ID, Connection conn) {
        IndicatorData i = new IndicatorData();
        ResultSet rs = null;
        try {
            rs = conn.createStatement().executeQuery("SELECT * FROM " + DbNames.FORMINDICATOR + " WHERE IsActive=1 AND IndicatorID=" + ID);
            // Only the first matching row is read; with no match, every field keeps its initial
            // value.
            if (rs.next()) {
                i.IndicatorID = rs.getInt("IndicatorID");
                i.measureTitle = rs.getString("Indicator");
                i.queryExpression = rs.getString("QueryValue");
                i.queryDataFilter = rs.getString("QueryFilter");
                // A NULL filter column would overwrite the always-true default with null, so the
                // default is put back.
                if (i.queryDataFilter==null) i.queryDataFilter = "1=1";
                i.queryPeriodName = rs.getString("QueryPeriod");
                i.isAverage = rs.getBoolean("IsAverage");
                i.useBounds = rs.getBoolean("IsBound");
                i.lowerBounds = rs.getDouble("BoundLower");
                i.upperBounds = rs.getDouble("BoundUpper");

                i.defaultIndicatorViewID = rs.getInt("DefaultIndicatorViewID");
                i.defaultPeriodDaysLength = rs.getInt("DefaultPeriodLength");
            }
        } catch (Exception e) {
            // Failures are printed, not thrown: the caller still gets an object, with the fields
            // copied before the error and defaults for the rest. Only the result set is closed
            // here; the connection stays with the caller.
            e.printStackTrace();
        } finally {
            DbClose.close(rs);
        }
        return i;
    }
}
