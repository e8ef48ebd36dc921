/*
 * Builds a two-column table of counts, with one row per distinct non-null value of a column and
 * one column for each of two groups given as WHERE fragments, then runs the chi-square test on it.
 * The distinct values are read first to fix the row order, a single UNION query fills the counts,
 * and the rows plus a header are stored in the report as display lines.
 */
package dk.p2e.blanket.statistics;

import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Vector;

public class StatisticsChiInterface {

	public static StatisticsReport test(String nameTable, String paramSystem, String paramDisplay, String groupWhere1, String groupWhere2, Connection conn) {

		// An empty paramSystem yields a single 'Dummy' row, so the table then compares only the
		// two group totals.
		String sqlParam1 = paramSystem.isEmpty()
			? "SELECT DISTINCT 'Dummy' FROM "+nameTable
			: "SELECT DISTINCT "+paramSystem+" FROM "+nameTable+" WHERE "+paramSystem+" IS NOT null";

		Vector paramLookup1 = buildLookupTable(sqlParam1, conn);
		
		Vector groups = new Vector();
		groups.add("Group1");
		groups.add("Group2");

		double[][] data = new double[paramLookup1.size()][groups.size()];
		
		for (int i=0;i<paramLookup1.size();i++) {
			for (int groupIndex=0;groupIndex<groups.size();groupIndex++) {
				data[i][groupIndex] = 0.0;
			}
		}
		
		String nullFilter = "(" + paramSystem + " IS NOT null) AND ";
		if (paramSystem.isEmpty()) {
			paramSystem = "'Dummy' as Dummy";
			nullFilter = "";
		}
		
		// GROUP BY 1 groups on the parameter column, and a value with no match in a group leaves
		// that cell at zero.
		String sql = 
			"SELECT " + paramSystem + ", 'Group1' as GroupName, COUNT(*) as GroupCount FROM "+ nameTable + " WHERE "+nullFilter + groupWhere1 + " GROUP BY 1 HAVING GroupCount>0" +
		" UNION " +
			"SELECT " + paramSystem + ", 'Group2' as GroupName, COUNT(*) as GroupCount FROM "+ nameTable + " WHERE "+nullFilter + groupWhere2 + " GROUP BY 1 HAVING GroupCount>0"
		;

		Systemout.printsql(sql);
		
		ResultSet rs = null;

		try {
			rs = conn.createStatement().executeQuery(sql);
			while(rs.next()) {
				String paramValue = rs.getString(1);
				String groupName = rs.getString(2);

				// Rows are matched by string value against the lookup list; a value not in it
				// gives -1, the assignment throws, and the catch stops reading with the remaining
				// cells left as they are.
				int rowIndex = paramLookup1.indexOf(paramValue);
				int colIndex = groups.indexOf(groupName);
				data[rowIndex][colIndex] = 1.0*rs.getInt(3);
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(rs);
		}

		StatisticsReport result = new StatisticsReport();
		result.testType = StatisticsReport.TEST_CHI2;
		
		result.nameTable  = nameTable;
		result.groupWhere1 = groupWhere1;
		result.groupWhere2 = groupWhere2;
		result.nameParam = paramDisplay;

		{
			Vector header = new Vector();
			header.add("");
			header.add("Group1");
			header.add("Group2");
			result.tableLines.add(header);
			
			for (int i=0;i<paramLookup1.size();i++) {
				Vector row = new Vector();
				row.add( paramLookup1.elementAt(i) );
				for (int groupIndex=0;groupIndex<groups.size();groupIndex++) {
					row.add( ""+data[i][groupIndex] );
				}
				result.tableLines.add(row);
			}
		}
		
		result.testResult = StatisticsChi.doTest(data);
		return result; 
	}

	private static Vector buildLookupTable(String sql, Connection conn) {
		Vector values = new Vector();
		ResultSet rs = null;
		try {
			rs = conn.createStatement().executeQuery(sql);
			while(rs.next()) {
				values.add( rs.getString(1) );
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(rs);
		}
		return values;
	}

}
