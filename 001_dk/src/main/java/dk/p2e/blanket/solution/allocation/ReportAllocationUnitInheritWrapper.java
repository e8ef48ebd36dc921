/*
 * Builds the extended inherited report once for each visible direct child of a unit and joins the
 * parts with page breaks. buildReport records the starting unit in parentAllocationUnitID before
 * the loop. setParameters binds that stored id, not the child's, as the paying unit for local
 * premium types, so each child section lists the local premiums paid by the starting unit. The
 * child's subtree is picked by a PATH prefix pattern built from the path argument.
 */
package dk.p2e.blanket.solution.allocation;

import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ReportAllocationUnitInheritWrapper extends ReportAllocationUnitInherit {


	/**
	 * Written by buildReport and read by setParameters while the child reports run. It is 0 until
	 * buildReport runs and is shared by every call on the instance.
	 */
	long parentAllocationUnitID = 0;

	/**
	 * Hidden children are skipped. A failing child leaves "ERROR: " and its message in place of
	 * its part. If the child query fails, its stack trace is printed and the text built so far is
	 * returned.
	 */
	@Override
	public String buildReport(long allocationUnitID, int year, Connection conn, int reportType) throws Exception {
		// This must be set before the loop so that setParameters sees it while super.buildReport
		// runs for each child.
		parentAllocationUnitID = allocationUnitID;
		StringBuilder all = new StringBuilder();
		ResultSet rs = null;
		try {
			rs = conn.createStatement().executeQuery("SELECT DataID FROM data_allocationunit WHERE PARENTUNIT="+allocationUnitID+" AND StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) ORDER BY PATH");
			while (rs.next()) {
				try {
					long childUnitID = rs.getLong("DataID");
					// The parent's buildReport is used for each child; an exception from one child
					// is reported in its place and the next child is tried.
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


	@Override
    public void setParameters(PreparedStatement ps, long organisationId, int year, String path, long allocationUnitID, int reportType) throws SQLException {
		ps.setInt(1,year);
		ps.setLong(2,organisationId);
		ps.setInt(3,year);
		ps.setLong(4,parentAllocationUnitID);
		ps.setInt(5, TypeHandler.getDbTypeFrom(reportType));
		ps.setInt(6, TypeHandler.getDbTypeTo(reportType));
		ps.setString(7,path+".%");
	}

	/**
	 * Local premium types count only when paid by the stored parent unit. Non-local types count
	 * whenever AMOUNT is positive, whoever pays. Here the year is tested on the premium row, while
	 * getQueryExtended tests it on the unit. The CC aliases carry the LC source sums, and the LC
	 * aliases carry the CC sums.
	 */
	@Override
	public String getQuery() {
		return "SELECT data_allocationunit.DataID, " +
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
			   "LEFT JOIN data_companyactivty ON data_allocationunit.ACTVITY = data_companyactivty.DataID "+
				"LEFT JOIN data_companycurrency ON data_allocationunit.COMPANY = data_companycurrency.COMPANY AND data_allocationunit.CURRENCY = data_companycurrency.CURRENCY AND data_companycurrency.YEAR = ? "+
				"INNER JOIN data_allocationunitpremium ON data_allocationunitpremium.ALLOCATIONUNIT = data_allocationunit.DataID "+
				"INNER JOIN data_premiumtype ON data_allocationunitpremium.TYPE = data_premiumtype.DataID "+
				"WHERE data_allocationunit.COMPANY = ? "+
				"AND data_allocationunitpremium.`YEAR` = ? "+
				"AND ( "+
				"( data_premiumtype.LOCAL = 1 AND data_allocationunitpremium.PAYMENTUNIT = ? ) "+
				"OR ( data_premiumtype.LOCAL = 0 AND data_allocationunitpremium.AMOUNT > 0 ) "+
				")"+
				"AND data_allocationunit.StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) " +
                "AND data_allocationunitpremium.StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) " +
				"AND data_premiumtype.IGROUP BETWEEN ? AND ? "+
				"AND data_allocationunit.PATH LIKE ? "+
				"GROUP BY data_premiumtype.DataID,data_allocationunit.DataID "+
				"ORDER BY IF(data_premiumtype.IGROUP=2,1,data_premiumtype.IGROUP), data_allocationunit.PATH, data_allocationunitpremium.SORTORDER ";
	}

	/**
	 * Adds units that match the path pattern and have no premium row at all, with null sums and
	 * IGROUP 1. All other rows must pass the same LOCAL and payer test as getQuery. Each call also
	 * sets the inherited allowEmptyCountryLines flag.
	 */
	@Override
	public String getQueryExtended() {
		allowEmptyCountryLines = true;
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
				"LEFT JOIN data_allocationunitpremium ON data_allocationunitpremium.ALLOCATIONUNIT = data_allocationunit.DataID "+
				"LEFT JOIN data_premiumtype ON data_allocationunitpremium.TYPE = data_premiumtype.DataID "+
				"WHERE data_allocationunit.COMPANY = ? "+
				"AND data_allocationunit.`YEAR` = ? "+
				"AND data_allocationunit.StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) " +
				"AND ( ( "+
				"data_allocationunitpremium.StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) "+
				"AND ( ( data_premiumtype.LOCAL = 1 AND data_allocationunitpremium.PAYMENTUNIT = ? ) "+
				"OR ( data_premiumtype.LOCAL = 0 AND data_allocationunitpremium.AMOUNT > 0 ) )"+
				"AND data_premiumtype.IGROUP BETWEEN ? AND ? " +
				") OR data_allocationunitpremium.DataID IS NULL ) " +
				"AND data_allocationunit.PATH LIKE ? "+
				"GROUP BY data_premiumtype.DataID,data_allocationunit.DataID "+
				"ORDER BY data_allocationunit.PATH, data_allocationunitpremium.SORTORDER ";


	}

}
