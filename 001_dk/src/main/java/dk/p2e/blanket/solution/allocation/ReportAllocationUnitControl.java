/*
 * Produces a control listing of premium lines for units whose PATH matches a bound pattern. It
 * outputs one row per premium record instead of sums, and packs the premium type, its HTML-escaped
 * value reason and its fee into the ValueType column. The same query serves both the normal and
 * the extended pass, and buildReport switches on two inherited flags before delegating to the base
 * report.
 */
package dk.p2e.blanket.solution.allocation;

import java.sql.Connection;

public class ReportAllocationUnitControl extends ReportAllocationUnit {

    @Override
    public String getReportTitle(int year) {
        return getConfigurationValue("reportHeadTitle", "Control billing report")  + " " + year;
    }


	/**
	 * Rows are also grouped by the premium DataID and nothing is summed, so no two premium records
	 * merge. In VALUEREASON, & is replaced first so that the &lt; and &gt; inserted afterwards are
	 * not escaped a second time. The literal '</td><td>' pieces split the column into extra table
	 * cells. Placeholders in order: company, year, path pattern, then the lower and upper IGROUP
	 * bounds.
	 */
	@Override
    public String getQuery() {
		return "SELECT data_allocationunit.DataID, " +
				"data_allocationunit.NAME AS Name, " +
				"data_allocationunit.ADDRESS AS Address, " +
				"data_allocationunit.COUNTRY AS Country, " +
				"'' AS Currency," +
				"0.0 AS CurrencyValue," +
				"CONCAT( data_premiumtype.NAME, '</td><td>', REPLACE(REPLACE(REPLACE(COALESCE(data_allocationunitpremium.VALUEREASON,''),'&','&amp;'),'<','&lt;'),'>','&gt;') , '</td><td>', data_allocationunitpremium.FEE ) AS ValueType, " +
				"CONCAT('<p>Level ',PATH,'</p>',data_companyactivty.NAME) AS Activity, " +
				"data_allocationunitpremium.RATE AS PrimaryPremiumRate, " +
				"(data_allocationunitpremium.AMOUNTCC) AS ReportedValueCC, "+
				"(data_allocationunitpremium.TOTALCC / (1.0+(FEE/100.0)))  AS PrimaryPremiumCC, "+
				"(data_allocationunitpremium.AMOUNTLC) AS ReportedValueLC, "+
				"(data_allocationunitpremium.TOTALLC / (1.0+(FEE/100.0)))  AS PrimaryPremiumLC, "+
				"IF(data_premiumtype.IGROUP=2,1,data_premiumtype.IGROUP) AS IGROUP "+
				"FROM data_allocationunit "+
				"LEFT JOIN data_allocationunitpremium ON data_allocationunitpremium.ALLOCATIONUNIT = data_allocationunit.DataID " +
				"LEFT JOIN data_premiumtype ON data_allocationunitpremium.TYPE = data_premiumtype.DataID " +
                "LEFT  JOIN data_companyactivty ON data_allocationunit.ACTVITY = data_companyactivty.DataID "+
			    "WHERE data_allocationunit.COMPANY = ? "+
                "AND data_allocationunit.`YEAR` = ? "+
                "AND data_allocationunit.PATH LIKE ? "+
                "AND data_allocationunit.StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) " +
                "AND data_allocationunitpremium.StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) " +
                "AND data_premiumtype.IGROUP BETWEEN ? AND ? "+
                "GROUP BY data_premiumtype.DataID,data_allocationunit.DataID,data_allocationunitpremium.DataID " +
                "ORDER BY IF(data_premiumtype.IGROUP=2,1,data_premiumtype.IGROUP), data_allocationunit.PATH, data_allocationunitpremium.SORTORDER ";
	}

	@Override
    public String getQueryExtended() {
       return this.getQuery();
	}


    /**
     * The flags are set before the base call so they take effect during it. They stay set on this
     * instance afterwards.
     */
    @Override
    public String buildReport(long allocationUnitID, int year, Connection conn, int reportType) throws Exception {
        allowEmptyCountryLines = true;
        addExtraPremiumColumn = true;
        return super.buildReport(allocationUnitID,year,conn,reportType);
    }

}
