/*
 * Billing variant of the local premium report: it keeps the parent's report building and changes
 * the title and both line queries. Premiums are matched to units through PAYMENTUNIT instead of
 * ALLOCATIONUNIT, so each premium is listed under the unit that pays it. The broker fee and
 * minimum totals still come from the inherited extractSums, which selects by ALLOCATIONUNIT.
 */
package dk.p2e.blanket.solution.allocation;

public class ReportAllocationUnitBilling extends ReportAllocationUnit {

    /**
     * Same title lookup as the parent, with a billing default text.
     */
    @Override
    public String getReportTitle(int year) {
        return getConfigurationValue("reportHeadTitle", "Local premium billing report") + " " + year;
    }

    /**
     * Same filters, grouping and ordering as the parent's query, but joined on PAYMENTUNIT. Group
     * 2 still merges into group 1 and rows stay ordered by group, which buildReport needs to form
     * one sub-report per group.
     */
    @Override
    public String getQuery() {
        return  "SELECT data_allocationunit.DataID, " +
                "data_allocationunit.NAME AS Name, " +
                "data_allocationunit.ADDRESS AS Address, " +
                "data_allocationunit.COUNTRY AS Country, " +
                "'' AS Currency," +
                "0.0 AS CurrencyValue," +
                "data_premiumtype.NAME AS ValueType, " +
                "data_companyactivty.NAME AS Activity, " +
                "data_allocationunitpremium.RATE AS PrimaryPremiumRate, " +
                "Sum(data_allocationunitpremium.AMOUNTCC) AS ReportedValueCC, " +
                "Sum(data_allocationunitpremium.TOTALCC / (1.0+(FEE/100.0)))  AS PrimaryPremiumCC, " +
                "Sum(data_allocationunitpremium.AMOUNTLC) AS ReportedValueLC, " +
                "Sum(data_allocationunitpremium.TOTALLC / (1.0+(FEE/100.0)))  AS PrimaryPremiumLC, " +
                "IF(data_premiumtype.IGROUP=2,1,data_premiumtype.IGROUP) AS IGROUP " +
                "FROM data_allocationunit INNER JOIN data_allocationunitpremium ON data_allocationunitpremium.PAYMENTUNIT = data_allocationunit.DataID " +
                "INNER JOIN data_premiumtype ON data_allocationunitpremium.TYPE = data_premiumtype.DataID " +
                "LEFT  JOIN data_companyactivty ON data_allocationunit.ACTVITY = data_companyactivty.DataID " +
                "WHERE data_allocationunit.COMPANY = ? AND data_allocationunit.`YEAR` = ? AND data_allocationunit.PATH LIKE ? " +
                "AND data_allocationunit.StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) " +
                "AND data_allocationunitpremium.StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) " +
                "AND data_premiumtype.LOCAL = 1 " +
                "AND data_premiumtype.IGROUP BETWEEN ? AND ? " +
                "GROUP BY data_premiumtype.DataID,data_allocationunit.DataID " +
                "ORDER BY IF(data_premiumtype.IGROUP=2,1,data_premiumtype.IGROUP), data_allocationunit.PATH, data_allocationunitpremium.SORTORDER ";
    }

    /**
     * Extended PDBI variant joined on PAYMENTUNIT. Units with no paid premium are kept through the
     * DataID IS NULL branch, and allowEmptyCountryLines is set as in the parent. Every row reports
     * group 1, so the result forms one sub-report.
     */
    @Override
    public String getQueryExtended() {
        allowEmptyCountryLines = true;
        return  "SELECT data_allocationunit.DataID, " +
                "data_allocationunit.NAME AS Name, " +
                "data_allocationunit.ADDRESS AS Address, " +
                "data_allocationunit.COUNTRY AS Country, " +
                "'' AS Currency," +
                "0.0 AS CurrencyValue," +
                "data_premiumtype.NAME AS ValueType, " +
                "data_companyactivty.NAME AS Activity, " +
                "data_allocationunitpremium.RATE AS PrimaryPremiumRate, " +
                "Sum(data_allocationunitpremium.AMOUNTCC) AS ReportedValueCC, " +
                "Sum(data_allocationunitpremium.TOTALCC / (1.0+(FEE/100.0)))  AS PrimaryPremiumCC, " +
                "Sum(data_allocationunitpremium.AMOUNTLC) AS ReportedValueLC, " +
                "Sum(data_allocationunitpremium.TOTALLC / (1.0+(FEE/100.0)))  AS PrimaryPremiumLC, " +
                "1 AS IGROUP " +
                "FROM data_allocationunit " +
                "LEFT JOIN data_companyactivty ON data_allocationunit.ACTVITY = data_companyactivty.DataID " +
                "LEFT JOIN data_allocationunitpremium ON data_allocationunitpremium.PAYMENTUNIT = data_allocationunit.DataID " +
                "LEFT JOIN data_premiumtype ON data_allocationunitpremium.TYPE = data_premiumtype.DataID " +
                "WHERE data_allocationunit.COMPANY = ? AND data_allocationunit.`YEAR` = ? AND data_allocationunit.PATH LIKE ? " +
                "AND data_allocationunit.StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) " +
                "AND ((data_allocationunitpremium.StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) " +
                "AND data_premiumtype.LOCAL = 1 " +
                "AND data_premiumtype.IGROUP BETWEEN ? AND ? " +
                ") OR data_allocationunitpremium.DataID IS NULL )" +
                "GROUP BY data_premiumtype.DataID,data_allocationunit.DataID " +
                "ORDER BY IF(data_premiumtype.IGROUP=2,1,data_premiumtype.IGROUP), data_allocationunit.PATH, data_allocationunitpremium.SORTORDER ";
    }

}
