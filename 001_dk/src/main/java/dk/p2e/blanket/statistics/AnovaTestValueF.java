/*
 * Reports, as HTML, the tabulated critical F for a pair of degrees of freedom at each alpha level
 * stored in the statisticsftest table, and whether a found F exceeds it. Degrees of freedom that
 * fall inside the listed ranges are raised to the range's upper value before the lookup, and main
 * runs a sample check.
 */
package dk.p2e.blanket.statistics;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.ResultSet;

public class AnovaTestValueF
{

	public static String getTestResults(double fValueFound, int df1, int df2, Connection conn)
	{
		StringBuilder s = new StringBuilder();

		int df1t = df1;
		int df2t = df2;

		// The F table only has entries for selected df values,
		//	other values are rounded up to the next tabulated one

		if (df1 > 10 && df1 < 12)
		{
			df1t = 12;
		}else if(df1 > 12 && df1 <15)
		{
			df1t = 15;
		}else if(df1 > 15 && df1 <20)
		{
			df1t = 20;
		}else if(df1 > 20 && df1 <24)
		{
			df1t = 24;
		}else if(df1 > 24 && df1 <30)
		{
			df1t = 30;
		}else if(df1 > 30 && df1 <40)
		{
			df1t = 40;
		}else if(df1 > 30 && df1 <40)
		{
			df1t = 40;
		}else if(df1 > 40 && df1 <60)
		{
			df1t = 60;
		}else if(df1 > 60 && df1 <120)
		{
			df1t = 120;
		}else if(df1 > 120)
		{
			df1t = 9999;
		}

		if(df2 > 30 && df2 <40)
		{
			df2t = 40;
		}else if(df2 > 40 && df2 <60)
		{
			df2t = 60;
		}else if(df2 > 60 && df2 <120)
		{
			df2t = 120;
		}else if(df2 > 120)
		{
			df2t = 9999;
		}

		// The actual-versus-tested table appears only when rounding changed a df.
		if (df1 != df1t || df2 != df2t)
		{
			s.append("<table class='tableList'>\n");
			s.append("<tr><th>&nbsp;</th><th>dfP</th><th>dfN</th></tr>\n");
			s.append("<tr><td>Actual" + "</td><td>"+df1+"</td><td>"+df2+"</td></tr>\n");
			s.append("<tr><td>Tested" + "</td><td>"+df1t+"</td><td>"+df2t+"</td></tr>\n");
			s.append("</table>\n");

			s.append("\n<br>\n\n");
		}


		String sqlFTest ="SELECT alpha, F FROM statisticsftest WHERE df1="+df1t+" AND df2="+df2t;



		s.append("<table class='tableList'>\n");
		s.append("<tr><th>Alpha</th><th>T required</th><th>Significant*</th></tr>\n");


		ResultSet rs = null;
		try{

			Systemout.printsql(sqlFTest);

			rs = conn.createStatement().executeQuery(sqlFTest);

			while(rs.next())
			{
				double fMatch = rs.getDouble(2);
				// A result is significant when the table value is strictly below the found F,
				// matching the "> found" footnote under the table.
				boolean fSignificant = fMatch < fValueFound;

				s.append("<tr><td>" + rs.getDouble(1) + "</td><td>"+fMatch+"</td><td>"+fSignificant+"</td></tr>\n");
			}

		}catch(Exception e)
		{
			e.printStackTrace();
		}finally{
			DbClose.close(rs);
		}
		s.append("</table>\n");


		s.append("* &gt; " + fValueFound);

		return s.toString();

	}




	/**
	 * Disables the connection pool, then prints results for F 3.59 with df 2 and 21; neither df
	 * falls in a rounding range, so both are looked up as given.
	 */
	public static void main(String [] args)
	{
		Policy.connectionPoolActive = false;

		DbConnection.setConnectionInformation(
				1,
				"localhost",
				"sampledb",
				"sampledbtest",
				"DB_USER",
				"DB_PASSWORD");


		System.out.print(getTestResults(3.59,2,21,DbConnection.getConnectionLive()));


	}

}
