/*
 * Renders an access-log table for a form: each user's access count and their first and last access
 * time. The rows come from the form's access-log table joined to the user table, grouped by user
 * and ordered by name. Each row links to the user card unless flagNoLinks is set.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.FormatDatetime;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Access log view
 */
public class ViewLogAccess extends ViewLog 
{
	@Override
	public StringBuilder showList(Command c, Security s)
	{
		StringBuilder output = new StringBuilder();

		Connection conn = c.getConnection();
		String where  = "";
		// A positive DataID limits the log to one record; for example 42 gives " WHERE DataID=42",
		// and 0 covers every record.
		if (c.DataID>0) where = " WHERE DataID="+c.DataID;

		String accessTableName = c.tablename+DbNames.ACCESSLOG_POSTFIX;
		String sql =
				"SELECT Name, Count(ID) AS Entrys, Min(AccessedAt) AS First, Max(AccessedAt) AS Last, user.UserID as UserID"+
						" FROM "+accessTableName+
						" JOIN user"+
						" ON user.UserID = "+accessTableName+".UserID"+
						where+
						" GROUP BY user.UserID"+
						" ORDER BY user.Name";

		//HEADER
		output.append( ElementContent.wrapTableLineHeader(new String[] { c.language.AccesslogName, c.language.AccesslogCount, c.language.AccesslogFirst, c.language.AccesslogLast}));

		//Rows
		ResultSet rs = null;
		try
		{
			rs = conn.createStatement().executeQuery(sql);
			while (rs.next())
			{
				// Column 5 holds the UserID, which is used only to build the user-card link.
				String user = c.flagNoLinks ? rs.getString(1) : ElementCommand.wrapUsercardLink( rs.getInt(5), rs.getString(1), "" );

				output.append( ElementContent.wrapTableLine(new String[] 
						{ 
								user, 
								rs.getString(2),
								FormatDatetime.getDisplayFormatted(rs.getTimestamp(3).getTime(), c.language.DateFormatDisplay),
								FormatDatetime.getDisplayFormatted(rs.getTimestamp(4).getTime(), c.language.DateFormatDisplay)
						}));
			}
			rs.getStatement().close();
			rs.close();
		}
		catch (SQLException ex)
		{
			// On a query error the rows read so far are still wrapped and returned.
			EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Error rendering access log", null, ex);
		}
		finally
		{
			// The result set is closed here even when the query or a row fails.
			DbClose.close(rs);
		}

		StringBuilder table = new StringBuilder();
		
		if (!c.flagNoLinks) 
		{
			// The ajax-window requirement is put on the command before the imports are built from
			// that command.
			ScriptElements.requireAjaxWindow(c);
			table.append( ScriptElements.jsImports(c) );
		}
		table.append( ElementContent.wrapTableGrid( output.toString(), StyleNames.VIEW_LOGS) );
		
		return table;
	}
}
