package dk.p2e.blanket.solution.allocation;

import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;

public class ReportAllocationUnitWrapper extends ReportAllocationUnit
{
	public ReportAllocationUnitWrapper()
	{
		super();
	}
	
	@Override
	public String buildReport(long allocationUnitID, int year, Connection conn, int reportType) throws Exception
	{
		StringBuilder all = new StringBuilder();
		
		ResultSet rs = null;
		try
		{
			rs = conn.createStatement().executeQuery("SELECT DataID FROM data_allocationunit WHERE PARENTUNIT=" + allocationUnitID + " AND StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1) ORDER BY PATH");
			while(rs.next())
			{
				try
				{
					long childUnitID = rs.getLong("DataID");
					// Each child is reported through the base class, so the report lists the child
					// units rather than this unit itself; a child that throws is reported in its
					// place and the rest still render.
					String part = super.buildReport(childUnitID, year, conn, reportType);
					all.append(part);
					all.append(ReportHelper.buildReportPageBreak());
				}
				catch(Exception ex) { all.append("ERROR: " + ex.getMessage()).append(ReportHelper.buildReportPageBreak()); }
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			DbClose.close(rs);
		}
		
		return all.toString();
	}
	
	/*
	 * Allow empty country lines in the report...
	 */
	@Override
	public String getQueryExtended()
	{
		// Sets the inherited flag before the base query is built, so the base class sees it when
		// it builds the query.
		allowEmptyCountryLines = true;
		return super.getQueryExtended();
	}
}
