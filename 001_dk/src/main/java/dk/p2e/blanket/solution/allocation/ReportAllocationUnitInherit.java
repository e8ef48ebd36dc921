/*
 * Builds the extended master premium billing report for one paying unit, listing the premiums it
 * pays per unit and premium type in two currencies. getQuery fetches premium lines whose amount or
 * extra is non-zero. getQueryExtended adds local premium types plus units that have no premium row
 * for that payer, with IGROUP fixed at 1. setParameters uses one parameter order that fits both
 * queries. extractSums fills the broker fee and minimum totals per IGroup from direct lookups, and
 * isDifferentReport starts a new section only when the IGroup changes.
 */
package dk.p2e.blanket.solution.allocation;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;

public class ReportAllocationUnitInherit extends ReportAllocationUnit {

    public ReportAllocationUnitInherit() {
    }

    @Override
    public String getReportTitle(int year) {
        return getConfigurationValue("reportHeadTitle", "Master premium billing report - Extended") + " " + year;
    }

    /**
     * Aliases ending in CC read the ...LC source columns, and those ending in LC read the ...CC
     * ones. The inner join keeps only premiums paid by the bound unit whose AMOUNT or EXTRA is
     * non-zero. The fee percentage is divided out: TOTALLC 220 with FEE 10 gives 220 / 1.1 = 200.
     * IGROUP 2 is shown and sorted as 1.
     */
    @Override
    public String getQuery() {
        return  "SELECT data_allocationunit.DataID, "+
                 "data_allocationunit.NAME AS Name, " +
				"data_allocationunit.ADDRESS AS Address, " +
				"data_allocationunit.COUNTRY AS Country, " +
				"data_allocationunit.CURRENCY AS Currency," +
				"data_companycurrency.VALUE AS CurrencyValue," +
				"data_premiumtype.NAME AS ValueType, " +
				"data_companyactivty.NAME AS Activity, " +
				"data_allocationunitpremium.RATE AS PrimaryPremiumRate, " +
				"Sum(data_allocationunitpremium.AMOUNTLC) AS ReportedValueCC,"+
				" Sum(data_allocationunitpremium.TOTALLC / (1.0+(FEE/100.0)))  AS PrimaryPremiumCC, "+
				"Sum(data_allocationunitpremium.AMOUNTCC) AS ReportedValueLC,"+
				" Sum(data_allocationunitpremium.TOTALCC / (1.0+(FEE/100.0)))"+
				"  AS PrimaryPremiumLC,"+
				" IF(data_premiumtype.IGROUP=2,1,data_premiumtype.IGROUP) AS IGROUP"+
				" FROM data_allocationunit "+
                 "LEFT JOIN data_companyactivty ON data_allocationunit.ACTVITY = data_companyactivty.DataID " +
                 "LEFT JOIN data_companycurrency ON data_allocationunit.COMPANY = data_companycurrency.COMPANY AND data_allocationunit.CURRENCY = data_companycurrency.CURRENCY AND data_companycurrency.YEAR = ? "+
                "INNER JOIN data_allocationunitpremium ON data_allocationunitpremium.ALLOCATIONUNIT = data_allocationunit.DataID AND data_allocationunitpremium.PAYMENTUNIT = ? AND ( data_allocationunitpremium.AMOUNT <> 0 OR data_allocationunitpremium.EXTRA <> 0 ) "+
                "INNER JOIN data_premiumtype ON data_allocationunitpremium.TYPE = data_premiumtype.DataID "+
                "WHERE data_allocationunit.COMPANY = ? "+
                "AND data_allocationunit.`YEAR` = ? "+
                "AND data_allocationunit.StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) " +
                "AND data_allocationunitpremium.StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) " +
                "AND data_premiumtype.IGROUP BETWEEN ? AND ? "+
                "GROUP BY data_premiumtype.DataID,data_allocationunit.DataID " +
                "ORDER BY IF(data_premiumtype.IGROUP=2,1,data_premiumtype.IGROUP), data_allocationunit.PATH, data_allocationunitpremium.SORTORDER ";
    }

    /**
     * The payment unit test sits in the LEFT JOIN condition. A unit with no premium paid by that
     * unit therefore keeps a null premium DataID and passes the final OR. Such rows have null sums
     * and collapse into one row per unit. Matched premiums must be of a LOCAL = 1 type within the
     * IGROUP range. Rows are ordered by PATH and sort order only, with no IGROUP first.
     */
    @Override
    public String getQueryExtended() {
        // fill out the missing lines from the previous query
        return  "SELECT data_allocationunit.DataID, " +
                "data_allocationunit.NAME AS Name, " +
                "data_allocationunit.ADDRESS AS Address, " +
                "data_allocationunit.COUNTRY AS Country, " +
                "data_allocationunit.CURRENCY AS Currency," +
                "data_companycurrency.VALUE AS CurrencyValue," +
                "data_premiumtype.NAME AS ValueType, " +
                "data_companyactivty.NAME AS Activity, " +
                "data_allocationunitpremium.RATE AS PrimaryPremiumRate, " +
                "Sum(data_allocationunitpremium.AMOUNTLC) AS ReportedValueCC, " +
                "Sum(data_allocationunitpremium.TOTALLC / (1.0+(FEE/100.0)))  AS PrimaryPremiumCC, " +
                "Sum(data_allocationunitpremium.AMOUNTCC) AS ReportedValueLC, " +
                "Sum(data_allocationunitpremium.TOTALCC / (1.0+(FEE/100.0)))  AS PrimaryPremiumLC, " +
                "1 AS IGROUP "+
                "FROM data_allocationunit "+
                "LEFT JOIN data_companyactivty ON data_allocationunit.ACTVITY = data_companyactivty.DataID "+
                "LEFT JOIN data_companycurrency ON data_allocationunit.COMPANY = data_companycurrency.COMPANY AND data_allocationunit.CURRENCY = data_companycurrency.CURRENCY AND data_companycurrency.YEAR = ? "+
                "LEFT JOIN data_allocationunitpremium ON data_allocationunitpremium.ALLOCATIONUNIT = data_allocationunit.DataID AND data_allocationunitpremium.PAYMENTUNIT = ? "+
                "LEFT JOIN data_premiumtype ON data_allocationunitpremium.TYPE = data_premiumtype.DataID "+
                "WHERE data_allocationunit.COMPANY = ? "+
                "AND data_allocationunit.`YEAR` = ? "+
                "AND data_allocationunit.StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) " +
                "AND ( ( "+
                "data_allocationunitpremium.StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) "+
                "AND data_premiumtype.LOCAL = 1 "+
                "AND data_premiumtype.IGROUP BETWEEN ? AND ? " +
                ") OR data_allocationunitpremium.DataID IS NULL ) " +
                "GROUP BY data_premiumtype.DataID,data_allocationunit.DataID "+
                "ORDER BY data_allocationunit.PATH, data_allocationunitpremium.SORTORDER ";
    }


    /**
     * The placeholder order is the same in both queries: currency year, paying unit, company, unit
     * year, then the IGROUP bounds from TypeHandler. path is not bound because neither query has a
     * path placeholder.
     */
    @Override
    public void setParameters(PreparedStatement ps, long organisationId, int year, String path, long allocationUnitID, int reportType) throws SQLException {
        ps.setInt(1,year);
        ps.setLong(2,allocationUnitID);
        ps.setLong(3,organisationId);
        ps.setInt(4,year);
        ps.setInt(5, TypeHandler.getDbTypeFrom(reportType));
        ps.setInt(6, TypeHandler.getDbTypeTo(reportType));
    }

    @Override
    public String execute(Command c, Security user, Hashtable parameters) {
        return super.execute(c, user, parameters);
    }

    /**
     * Headings for the two currency columns, built as a new array on each call.
     */
    @Override
    public String[] getHeaders() {
        String[] s = {
                "Local currency",
                "Company currency"
        };
        return s;
    }

    /**
     * Fills current.brokerFee from the FEECC sum of payment rows for this paying unit, IGroup and
     * year. It fills current.minimum from the fee-free premium total of premium rows whose TYPE
     * equals IGroup. Each lookup returns text that is parsed to a double and, for a partial
     * period, passed through period.periodize. If a lookup or its parse throws, the SQL text is
     * printed and that field keeps the value it had before.
     */
    @Override
    public void extractSums(reportLinesType current, long organisationId, long allocationUnitID, int year, int IGroup, String path, String currencyLC, String currencyValueLC, Connection conn) {
        String selectPayment = "SUM(FEECC)";
        String fromPayment = "data_allocationunitpayment";
        String wherePayment = "PAYMENTUNIT="+allocationUnitID+" AND IGROUP="+IGroup+" AND YEAR="+year;
        try {
            current.brokerFee = Double.parseDouble(DbConnection.dLookup(selectPayment, fromPayment, wherePayment, conn));
            if(period.isPartialPeriod()) {
                current.brokerFee = period.periodize(current.brokerFee);
            }
        } catch(Exception e) {
            System.out.println("SELECT " + selectPayment + " FROM " + fromPayment + " WHERE " + wherePayment);
        }

        // Dividing by 1 + FEE/100 strips the fee: 105 with FEE 5 gives 100.
        String selectPremiun = "SUM(TOTALCC/(1+FEE/100))";
        String fromPremium = "data_allocationunitpremium";
        String wherePremium  = "PAYMENTUNIT="+allocationUnitID+" AND TYPE="+IGroup+" AND YEAR="+year;
        try {
            current.minimum = Double.parseDouble(DbConnection.dLookup(selectPremiun, fromPremium, wherePremium, conn));
            if(period.isPartialPeriod()) {
                current.minimum = period.periodize(current.minimum);
            }
        } catch(Exception e) {
            System.out.println("SELECT " + selectPremiun + " FROM " + fromPremium + " WHERE " + wherePremium);
        }
    }

    @Override
    public boolean getIsMasterCurrency() {
        return false;
    }

    /**
     * Country is not used, so units in different countries share one section for as long as IGroup
     * stays the same.
     */
    @Override
    boolean isDifferentReport(int IGroup, String Country) {
        if(IGroup!=lastIGroup) return true;

        return false;
    }

    /**
     * Prints the main query text so it can be inspected.
     */
    public static void main(String[] args) {
        System.out.println(new ReportAllocationUnitInherit().getQuery());
    }
}
