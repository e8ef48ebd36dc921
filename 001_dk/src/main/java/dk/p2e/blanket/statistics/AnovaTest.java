/*
 * Runs one-way and two-way analysis of variance over rows of a database table and returns the
 * results as HTML tables. Both methods have the database compute per-group counts, sums and sums
 * of squares with GROUP BY queries built from the caller's column expressions, table and WHERE
 * clause. From these they derive sums of squares with the computational formulas, then mean
 * squares and F values, and take p values from PValueCalculator. getLine and getLineResult format
 * the two-way rows, and a p value counts as significant only when it is strictly below pTarget.
 */
package dk.p2e.blanket.statistics;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.ResultSet;
import java.util.Vector;

public class AnovaTest
{

	/**
	 * Worked example: groups {1,2,3} and {4,5,6} give counts 3 and 3, sums 6 and 15, and squared
	 * sums 14 and 77. Then ssTotal = 91 - 441/6 = 17.5, ssAmong = (36/3 + 225/3) - 73.5 = 13.5,
	 * ssInner = 4, df are 1 and 4, and F = 13.5.
	 */
	public static String anovaTestOneWay(Command c, Security s, String gSelect, String vSelect, String table, String where, double pTarget)
	{
		//Select the categories for each analyze value.
		String lines = "SELECT " + gSelect + ", COUNT(*), SUM(" + vSelect + "), SUM(" + vSelect + "*" + vSelect + ") FROM " + table + " WHERE " + where + " GROUP BY 1";

		int p = 0;		//Counts the number of groups
		int n = 0; 		//Counts the total number of observations

		Vector<String> txt = new Vector<String>();
		Vector<Integer> cnt = new Vector<Integer>();
		Vector<Double> sum = new Vector<Double>();
		Vector<Double> sumSquares = new Vector<Double>();

		//Collect category information in an array notation.

		ResultSet rs = null;
		// A failed query is printed and the rows read so far are kept. With no rows, p and n stay
		// 0 and the double divisions below give NaN rather than throwing, so the tables still
		// render.
		try{

			Systemout.printsql(lines);Systemout.printdebug(lines);
			rs = c.getConnection().createStatement().executeQuery(lines);
			while (rs.next())
			{
				txt.add(rs.getString(1));
				int count = rs.getInt(2);
				p++;
				n += count;
				cnt.add(count);
				sum.add(rs.getDouble(3));
				sumSquares.add(rs.getDouble(4));
			}

		}catch(Exception e)
		{
			e.printStackTrace();
		}finally{
			DbClose.close(rs);
		}
		// y dot dot 				= the sum of the observations
		// y(i) dot 				= the sum of the observations for a group



		// (y dot dot)^2 / n		= the sum of the observations squared divided by the amount of observations


		//calculating the different SS (sums of squares)
		double ssTotalPart = 0; //= sum of squared observations
		double ssAmongPart = 0; // = sum of squared group sums divided by group size
		double ssSharePart = 0; // = (y)*(y) / n

		for (int i = 0 ; i < p ; i++)
		{
			//adding the squared observations of each group (total).
			ssTotalPart += sumSquares.get(i);

			//adding to the sum of the elemens
			ssSharePart += sum.get(i);

			//each element is squared
			ssAmongPart += (sum.get(i) * sum.get(i)) / cnt.get(i);


		}

		//devide the share of all x
		ssSharePart = (ssSharePart * ssSharePart) / n;



		// Taking the between-group part from the total variation leaves the within-group sum of
		// squares.
		double ssTotal = ssTotalPart - ssSharePart;
		double ssAmong = ssAmongPart - ssSharePart;
		double ssInner = ssTotal - ssAmong;



		int dfAmong = p-1;
		int dfInner = n-p;

		double msAmong = ssAmong/dfAmong;
		double msInner = ssInner/dfInner;

		double fValue = msAmong/msInner;


		double pValue = PValueCalculator.getPfromF(fValue,dfAmong, dfInner);


		StringBuilder t = new StringBuilder();
		t.append("<table class='tableList'>");
		t.append("<tr><th>Source</th><th>SS</th><th>df</th><th>MS</th></tr>\n");
		t.append("<tr><td>Among</td><td>"+ssAmong+"</td><td>"+dfAmong+"</td><td>"+msAmong+"</td></tr>\n");
		t.append("<tr><td>Inner</td><td>"+ssInner+"</td><td>"+dfInner+"</td><td>"+msInner+"</td></tr>\n");
		t.append("</table>");

		// The comparison is strict: with pTarget 0.05, a p value of exactly 0.05 is reported as
		// No.
		String interpret = pValue < pTarget ? "Yes" : "No";

		t.append("<table class='tableList'>");
		t.append("<tr><th colspan=2>Results</th></tr>\n");
		t.append("<tr><td>F value</td><td>"+fValue+"</td></tr>\n");
		t.append("<tr><td>p value</td><td>"+pValue+"</td></tr>\n");
		t.append("<tr><td>Significant</td><td>"+interpret+"</td></tr>\n");
		t.append("</table>");

		return t.toString();

	}



	/**
	 * Three queries are needed, one per A,B cell and one each for the A and B marginals, because
	 * the two-way sums of squares combine squared totals at all three levels.
	 */
	public static String anovaTestTwoWay(Command c, Security s,
			String groupA, String groupB, String vSelect, String table, String where, double pTarget)
	{
		//Select the categories for each analyze value.
		String lines = "SELECT " + groupA + ", " + groupB + ", COUNT(*), SUM(" + vSelect + "), SUM(" + vSelect + "*" + vSelect + ") FROM " + table + " WHERE " + where + " GROUP BY 1,2";

		int p = 0;		//Counts the number of cells
		int n = 0; 		//Counts the total number of observations

		// v1 holds the grand sum and later the correction term, v2 the sum of squared
		// observations, v3 and v4 the A and B marginal sums squared over their counts, and v5 the
		// same per cell.
		double v1 = 0;
		double v2 = 0;
		double v3 = 0;
		double v4 = 0;
		double v5 = 0;

		ResultSet rs = null;
		try
		{

			rs = c.getConnection().createStatement().executeQuery(lines);
			while (rs.next())
			{
				int count = rs.getInt(3);
				p++;
				n += count;
				double _sum = rs.getDouble(4);
				v1 += _sum;
				v5 = v5 + ((_sum * _sum) / count);
				v2 += rs.getDouble(5);
			}

		}catch(Exception e)
		{
			e.printStackTrace();
			Systemout.printsql(lines);
		}finally{
			DbClose.close(rs);
		}

		//correction term: squared grand total divided by the number of observations
		v1 = (v1 * v1) / n;


		// (A) DANS LA MATRIX

		Vector<String> grA = new Vector<String>();						//The groups that divide in A
		String linesA = "SELECT " + groupA + ", COUNT(*), SUM(" + vSelect + ") FROM " + table + " WHERE " + where + " GROUP BY 1";

		int pA = 0; //The number of groups A
		rs = null;
		try
		{
			rs = c.getConnection().createStatement().executeQuery(linesA);
			while (rs.next())
			{

				String gr = rs.getString(1);
				// A null group label is stored as an empty string in grA.
				if (gr == null)
				{
					gr = "";
				}
				grA.add(gr);
				pA++;

				int count = rs.getInt(2);

				double _sum = rs.getDouble(3);
				v3 = v3 + ((_sum * _sum) / count);

			}
		}catch(Exception e)
		{
			e.printStackTrace();
			Systemout.printsql(linesA);
		}finally{
			DbClose.close(rs);
		}

		Vector<String> grB = new Vector<String>();						//The groups that divide in B
		String linesB = "SELECT " + groupB + ", COUNT(*), SUM(" + vSelect + ") FROM " + table + " WHERE " + where + " GROUP BY 1";

		int pB = 0; //The number of groups B

		rs = null;
		try
		{
			rs = c.getConnection().createStatement().executeQuery(linesB);
			while (rs.next())
			{

				String gr = rs.getString(1);
				if (gr == null)
				{
					gr = "";
				}
				grB.add(gr);
				pB++;

				int count = rs.getInt(2);
				double _sum = rs.getDouble(3);
				v4 = v4 + ((_sum * _sum) / count);


			}
		}catch(Exception e)
		{
			e.printStackTrace();
			Systemout.printsql(linesB);
		}finally{
			DbClose.close(rs);
		}


		// Rows, columns and cells are each their squared-total term minus the correction.
		// Interaction is what the cells explain beyond rows and columns, (v5-v1)-(v3-v1)-(v4-v1),
		// and error is what lies within cells.
		double ssTotal = v2 - v1;
		double ssRows = v3 - v1;
		double ssColumns = v4 - v1;
		double ssInteraction = v5 + v1 - v3 - v4;


		double ssMain = ssRows + ssColumns;
		double ssCells = v5 - v1;
		double ssError = v2 - v5;

		// Cell and error df use pA*pB, the full grid of A,B combinations, not the counted cells p.
		// Example: 2 levels of A, 2 of B and 8 observations give A 1, B 1, AB 1, cells 3, error 4
		// and total 7.
		int dfMain = ((pA-1) + (pB-1));
		int dfRows = pA-1;
		int dfColumns = pB-1;
		int dfInteraction = dfRows * dfColumns;
		int dfCells = pA*pB-1;
		int dfError = n-pA*pB;
		int dfTotal = n-1;

		double msMain = ssMain / dfMain;
		double msRows = ssRows / dfRows;
		double msColumns = ssColumns / dfColumns;
		double msInteraction = ssInteraction / dfInteraction;
		double msCells = ssCells / (pA*pB-1);
		double msError= ssError / (n-pA*pB);

		double msTotal = ssTotal / dfTotal;


		double fMain = msMain / msError;
		double fRows = msRows / msError;
		double fColumns = msColumns / msError;
		double fInteraction = msInteraction / msError;
		double fCells = msCells / msError;


		double pMain = PValueCalculator.getPfromF(fMain,dfMain, dfError);
		double pRows = PValueCalculator.getPfromF(fRows,dfRows, dfError);
		double pColumns = PValueCalculator.getPfromF(fColumns,dfColumns, dfError);
		double pInteraction = PValueCalculator.getPfromF(fInteraction,dfInteraction, dfError);
		double pCells = PValueCalculator.getPfromF(fCells,dfCells, dfError);

		StringBuilder t = new StringBuilder();
		t.append("<table class='" + StyleNames.TABLE_LIST + "'>");
		t.append("<tr><th>Source</th><th>SS</th><th>df</th><th>MS</th><th>F</th></tr>\n");
		t.append(getLine("A+B", ssMain, dfMain, msMain, fMain, pMain));
		t.append(getLine("A", ssRows, dfRows, msRows, fRows, pRows));
		t.append(getLine("B", ssColumns, dfColumns, msColumns, fColumns, pColumns));
		t.append(getLine("AB", ssInteraction, dfInteraction, msInteraction, fInteraction, pInteraction));
		t.append(getLine("A+B+AB", ssCells, dfCells, msCells, fCells, pCells));
		// Error and Total pass 0 for F and p, which getLine prints as empty cells.
		t.append(getLine("Error", ssError, dfError, msError, 0, 0));
		t.append(getLine("Total", ssTotal, dfTotal, msTotal, 0, 0));
		t.append("</table>");

		//---------------------------------------------------------------

		t.append("<table class='" + StyleNames.TABLE_LIST + "'>");
		t.append("<tr><th>Result</th><th>p value</th><th>Significant</th></tr>\n");

		t.append(getLineResult("A+B", pMain, pTarget));
		t.append(getLineResult("A", pRows, pTarget));
		t.append(getLineResult("B", pColumns, pTarget));
		t.append(getLineResult("AB", pInteraction, pTarget));
		t.append(getLineResult("A+B+AB", pCells, pTarget));
		t.append("</table>");


		return t.toString();

	}

	/**
	 * Zero MS or F values render as empty cells; the row has five columns, and p values go to the
	 * separate results table through getLineResult.
	 */
	public static String getLine(String name, double ss, int df, double MS, double F, double P)
	{
		String f = F != 0 ? ""+F : "";
		String p = P != 0 ? ""+P : "";
		String ms = MS != 0 ? ""+MS : "";

		return "<tr><td>"+name+"</td><td>"+ss+"</td><td>"+df+"</td><td>"+ms+"</td><td>"+f+"</td></tr>\n";
	}


	/**
	 * Significant means p strictly below pTarget.
	 */
	public static String getLineResult(String name, double p, double pTarget)
	{
		String s = p < pTarget ? "Yes" : "No";
		return "<tr><td>"+name+"</td><td>"+p+"</td><td>"+s+"</td></tr>\n";
	}

}
