/*
 * Builds a billing report for an allocation unit by running the inherited report once for each
 * visible direct child and joining the parts with page breaks. The two query variants select
 * premiums that one unit pays on behalf of other units, summed per premium type and unit, and
 * setParameters binds the same six values into either of them. getQueryExtended also switches on
 * the inherited allowEmptyCountryLines flag whenever it is called.
 */
package dk.p2e.blanket.solution.allocation;

import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ReportAllocationUnitBillingWrapper extends ReportAllocationUnitBilling {

	/**
	 * Runs the inherited buildReport for each direct child of allocationUnitID whose status is not
	 * hidden, in PATH order, and appends each part followed by a page break. A failing child
	 * contributes "ERROR: " plus its message in place of its part, and the next child is still
	 * tried. If the child query itself fails, the stack trace is printed and the text built so far
	 * is returned, which is an empty string when nothing was appended.
	 */
	@Override
	public String buildReport(long allocationUnitID, int year, Connection conn, int reportType) throws Exception {
		StringBuilder all = new StringBuilder();
		ResultSet rs = null;
		try {
			rs = conn.createStatement().executeQuery("SELECT DataID FROM data_allocationunit WHERE PARENTUNIT="+allocationUnitID+" AND StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) ORDER BY PATH");
			while (rs.next()) {
				try {
					long childUnitID = rs.getLong("DataID");
					String part = super.buildReport(childUnitID, year, conn, reportType);
					all.append(part);
					all.append(ReportHelper.buildReportPageBreak());
				} catch (Exception e){
					all.append("ERROR: " + e.getMessage()).append(ReportHelper.buildReportPageBreak());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(rs);
		}
		return all.toString();
	}


	/**
	 * Binds the six placeholders that getQuery and getQueryExtended share, in this order: company,
	 * year, paying unit, the lower and upper IGROUP bounds from TypeHandler for reportType, then
	 * allocationUnitID again. In getQuery the last slot feeds "? > 0", so an id of 0 returns no
	 * rows. In getQueryExtended the same slot is the PARENTUNIT match. path is not bound.
	 */
	@Override
    public void setParameters(PreparedStatement ps, long organisationId, int year, String path, long allocationUnitID, int reportType) throws SQLException {
		ps.setLong(1, organisationId);
		ps.setInt(2, year);
		ps.setLong(3, allocationUnitID);
		ps.setInt(4, TypeHandler.getDbTypeFrom(reportType));
		ps.setInt(5, TypeHandler.getDbTypeTo(reportType));
		ps.setLong(6, allocationUnitID);
	}

	/**
	 * Sums premiums per premium type and unit for the units that the bound unit pays for, leaving
	 * out premiums a unit pays for itself. The premium columns divide out the fee percentage:
	 * TOTALCC 110 with FEE 10 gives 110 / 1.1 = 100. IGROUP 2 is reported as 1, and ORDER BY uses
	 * the same mapping so groups 1 and 2 sort together. Currency and CurrencyValue are constants
	 * that keep the same column aliases as the other report queries.
	 */
	@Override
	public String getQuery() {
		return "SELECT data_allocationunit.DataID, " +
				"data_allocationunit.NAME AS Name, " +
				"data_allocationunit.ADDRESS AS Address, " +
				"data_allocationunit.COUNTRY AS Country, " +
				"'' AS Currency," +
				"0.0 AS CurrencyValue," +
				"data_premiumtype.NAME AS ValueType, " +
				"data_companyactivty.NAME AS Activity, " +
				"data_allocationunitpremium.RATE AS PrimaryPremiumRate, " +
				"Sum(data_allocationunitpremium.AMOUNTCC) AS ReportedValueCC, "+
				"Sum(data_allocationunitpremium.TOTALCC / (1.0+(FEE/100.0)))  AS PrimaryPremiumCC, "+
				"Sum(data_allocationunitpremium.AMOUNTLC) AS ReportedValueLC, "+
				"Sum(data_allocationunitpremium.TOTALLC / (1.0+(FEE/100.0)))  AS PrimaryPremiumLC, "+
				"IF(data_premiumtype.IGROUP=2,1,data_premiumtype.IGROUP) AS IGROUP "+
				"FROM data_allocationunit "+
				"INNER JOIN data_allocationunitpremium ON data_allocationunitpremium.ALLOCATIONUNIT = data_allocationunit.DataID " +
				"INNER JOIN data_premiumtype ON data_allocationunitpremium.TYPE = data_premiumtype.DataID " +
				"LEFT  JOIN data_companyactivty ON data_allocationunit.ACTVITY = data_companyactivty.DataID "+
				"WHERE data_allocationunit.COMPANY = ? "+
				"AND data_allocationunit.`YEAR` = ? "+
				"AND data_allocationunitpremium.PAYMENTUNIT = ? "+
				"AND data_allocationunitpremium.PAYMENTUNIT <> data_allocationunitpremium.ALLOCATIONUNIT "+
				"AND data_allocationunit.StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) " +
				"AND data_allocationunitpremium.StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) " +
				"AND data_premiumtype.IGROUP BETWEEN ? AND ? "+
				"AND ? > 0 " +
				"GROUP BY data_premiumtype.DataID,data_allocationunit.DataID " +
				"ORDER BY IF(data_premiumtype.IGROUP=2,1,data_premiumtype.IGROUP), data_allocationunit.PATH, data_allocationunitpremium.SORTORDER ";
	}

	/**
	 * Returns the same columns but uses LEFT JOINs. A direct child of the bound unit that has no
	 * premium row at all is kept through the IS NULL branch, with null premium values. IGROUP is
	 * fixed at 1 on every row. Every call sets the inherited allowEmptyCountryLines flag, and
	 * nothing here resets it.
	 */
	@Override
	public String getQueryExtended() {
		allowEmptyCountryLines = true;
		return "SELECT data_allocationunit.DataID, " +
			"data_allocationunit.NAME AS Name, " +
			"data_allocationunit.ADDRESS AS Address, " +
			"data_allocationunit.COUNTRY AS Country, " +
			"'' AS Currency," +
			"0.0 AS CurrencyValue," +
			"data_premiumtype.NAME AS ValueType, " +
			"data_companyactivty.NAME AS Activity, " +
			"data_allocationunitpremium.RATE AS PrimaryPremiumRate, " +
			"Sum(data_allocationunitpremium.AMOUNTCC) AS ReportedValueCC, "+
			"Sum(data_allocationunitpremium.TOTALCC / (1.0+(FEE/100.0)))  AS PrimaryPremiumCC, "+
			"Sum(data_allocationunitpremium.AMOUNTLC) AS ReportedValueLC, "+
			"Sum(data_allocationunitpremium.TOTALLC / (1.0+(FEE/100.0)))  AS PrimaryPremiumLC, "+
			"1 AS IGROUP "+
			"FROM data_allocationunit "+
			"LEFT JOIN data_companyactivty ON data_allocationunit.ACTVITY = data_companyactivty.DataID "+
			"LEFT JOIN data_allocationunitpremium ON data_allocationunitpremium.ALLOCATIONUNIT = data_allocationunit.DataID " +
			"LEFT JOIN data_premiumtype ON data_allocationunitpremium.TYPE = data_premiumtype.DataID " +
			"WHERE data_allocationunit.COMPANY = ? "+
			"AND data_allocationunit.`YEAR` = ? "+
			"AND data_allocationunit.StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) " +
			"AND ((data_allocationunitpremium.StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) " +
			"AND data_allocationunitpremium.PAYMENTUNIT = ? "+
			"AND data_premiumtype.IGROUP BETWEEN ? AND ? "+
			"AND data_allocationunitpremium.PAYMENTUNIT <> data_allocationunitpremium.ALLOCATIONUNIT ) " +
			"OR (data_allocationunitpremium.DataID IS NULL AND data_allocationunit.PARENTUNIT = ? " +
					")" +
			")" +
			"GROUP BY data_premiumtype.DataID,data_allocationunit.DataID "+
			"ORDER BY IF(data_premiumtype.IGROUP=2,1,data_premiumtype.IGROUP), data_allocationunit.PATH, data_allocationunitpremium.SORTORDER ";
	}
}
