/*
 * Renders status-duration statistics for a form from its measure table joined to the form-status
 * table, with one row per status. showList stores the command, connection, filter and mode in
 * fields that renderTable and getSQL read, so it must run first. With a positive DataID, one table
 * sums the times for that record. Otherwise two tables give the minimum, rounded average and
 * maximum of TimeActive and of TimeTotal across all records.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Measurements log view
 */
public class ViewLogMeasure extends ViewLog 
{
	Command c;
	Connection conn;
	String where = "";
	String statusTableName;
	boolean reverse = false;

	@Override
	public StringBuilder showList(Command c, Security s)
	{
		StringBuilder output = new StringBuilder();

		this.c = c;
		conn = c.getConnection();

		statusTableName = c.tablename+DbNames.MEASURE_POSTFIX;
		if (c.DataID>0)
		{
			where = " WHERE DataID="+c.DataID;
			// With reverse set, the per-record summing mode is used in both the SQL and the table
			// header.
			reverse = true;
		}

		if (reverse)
		{
			output.append( renderTable("SUM", c.language.MeasurelogFunctionSum) );
		}
		else
		{
			output.append( renderTable("TimeActive", c.language.MeasurelogActive) );
			output.append( renderTable("TimeTotal", c.language.MeasurelogTotal) );
		}

		return output;
	}


	/**
	 * Get SQL definition
	 */
	private String getSQL(String function, String where, String statusTableName)
	{
		String sql;
		// The meaning of function depends on the mode: it is a column name when not reversed (e.g.
		// "TimeActive" gives MIN(TimeActive), ROUND(AVG(TimeActive)), MAX(TimeActive)) and an
		// aggregate name when reversed (e.g. "SUM" gives SUM(TimeActive), SUM(TimeTotal),
		// SUM(TimeWaiting)).
		if (!reverse)
			sql = "SELECT Status, MIN("+function+") AS Minimum, "+
					"ROUND(AVG("+function+")) AS Average, "+
					"MAX("+function+") AS Maximum"+
					" FROM "+statusTableName+" JOIN "+DbNames.FORMSTATUS+" ON "+DbNames.FORMSTATUS+".StatusID = "+statusTableName+".StatusID"+
					where+
					" GROUP BY "+statusTableName+".StatusID"+
					" ORDER BY "+statusTableName+".StatusID"+
					"";
		else
			sql = "SELECT Status, "+function+"(TimeActive) AS TimeActive, "+function+"(TimeTotal) AS TimeTotal, "+function+"(TimeWaiting) AS TimeWaiting"+
					" FROM "+statusTableName+" JOIN "+DbNames.FORMSTATUS+" ON "+DbNames.FORMSTATUS+".StatusID = "+statusTableName+".StatusID"+
					where+
					" GROUP BY "+statusTableName+".StatusID"+
					" ORDER BY "+statusTableName+".StatusID"+
					"";

		return sql;
	}

	/**
	 * Render a single table
	 */
	private String renderTable(String function, String header)
	{
		StringBuilder output = new StringBuilder();

		//Get SQL
		String sql = getSQL(function, where, statusTableName);

		//Heading
		output.append("<h3>"+header+"</h3>");

		//Header
		if (reverse)
			output.append( ElementContent.wrapTableLineHeader( new String[] {c.language.MeasurelogStatus, c.language.MeasurelogActive, c.language.MeasurelogTotal}));
		else
			output.append( ElementContent.wrapTableLineHeader( new String[] {c.language.MeasurelogStatus, c.language.MeasurelogFunctionMin, c.language.MeasurelogFunctionAvg, c.language.MeasurelogFunctionMax}));

		//Rows
		ResultSet rs = null;
		try
		{
			rs = conn.createStatement().executeQuery(sql);
			while (rs.next())
			{
				// Column 1 is the status text, and columns 2 to 4 are time values formatted by
				// time().
				output.append( ElementContent.wrapTableLine(new String[] {rs.getString(1), time(rs.getString(2)), time(rs.getString(3)), time(rs.getString(4))}));
			}
		}
		catch (SQLException ex)
		{
			// On an SQL error the heading and any rows already read are still returned inside the
			// grid.
			EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Error rendering status log", null, ex);
		}
		finally
		{
			DbClose.close(rs);
		}

		return ElementContent.wrapTableGrid(output.toString(), StyleNames.VIEW_LOGS);
	}

	/**
	 * Create a time display (decimal or plain)
	 */
	private static String time(String timeStr)
	{
		// Policy.DoTimeDecimal decides whether Parser shows the value as decimal time or in plain
		// time format.
		if (Policy.DoTimeDecimal)
			return Parser.getTimeDecimal(timeStr);
		else
			return Parser.getTime(timeStr);
	}


	public static String searchForm()
	{
		return "";
	}
}
