/*
 * Creates, in a target schema, one view per table of a source schema, each selecting all of that
 * table's rows. Tables whose names start with a deny-list prefix are skipped, and the fixed
 * viewdatatypeselector view is added. Table names are read with SHOW TABLES, turned into SQL
 * strings, then run one at a time, so a failing statement is printed and the rest still run.
 */
package dk.p2e.blanket.database.changes;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Vector;

public class DbView
{
	public static void executeViewUpdates(String source, String target, String[] denyList, Connection conn)
	{
		Vector<String> names  = getTableNames(source, denyList, conn);
		Vector<String> queries = getViewSql(source, target, names);
		excuteStatements(queries, conn);
	}

	/**
	 * On an error, the names read so far are returned.
	 */
	public static Vector<String> getTableNames(String source, String[] denyList, Connection conn)
	{
		Vector<String> names = new Vector<String>();

		String tables = "SHOW TABLES FROM " + source;
		ResultSet rs = null;
		try
		{
			rs = conn.createStatement().executeQuery(tables);
			while (rs.next())
			{
				String name = rs.getString(1);
				if (!startsWith(name, denyList))
					names.add(name);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			DbClose.close(rs);
		}

		return names;
	}

	private static boolean startsWith(String name, String[] denyList)
	{
		// A null list denies nothing; prefixes match case-sensitively.
		if (denyList == null)
			return false;

		for (int i=0; i<denyList.length; i++)
		if (name.startsWith(denyList[i]))
			return true;

		return false;
	}

	public static Vector<String> getViewSql(String source, String target, Vector<String> tablenames)
	{
		Vector<String> query = new Vector<String>();

		// Each table gives a drop and then a create; for example, source "a", target "b" and table
		// "t" give "DROP VIEW IF EXISTS b.t;" and "CREATE VIEW b.t AS SELECT * FROM a.t;".
		for (String name : tablenames)
		{
			String viewName = target + "." + name;
			query.add("DROP VIEW IF EXISTS " + viewName + ";");
			query.add("CREATE VIEW " + viewName + " AS SELECT * FROM " + source + "." + name + ";");
		}
		// Added even when no tables were found; the view name is unqualified, so it is created in
		// the connection's current schema.
		query.add("CREATE OR REPLACE VIEW viewdatatypeselector AS \n" +
							"SELECT   systemdatatype.FeltTypeID AS FeltTypeID, concat( systemdatatypepackage.TypePrefix, ': ', systemdatatype.FeltType ) AS FeltType \n" +
							"FROM     systemdatatype \n" +
							"JOIN     systemdatatypepackage on systemdatatype.PackageID = systemdatatypepackage.PackageID \n" +
							"WHERE    systemdatatype.IsSelectable = '1' \n" +
							"ORDER BY systemdatatypepackage.SortOrder, systemdatatype.FeltType;");

		return query;
	}

	public static void excuteStatements(Vector<String> queries, Connection conn)
	{
		for(String sql : queries)
		{
			Systemout.printsql(sql);

			try { DbConnection.executeUpdate(sql, conn); }
			catch (Exception e) { e.printStackTrace();}
		}
	}

	public static void main(String[] args)
	{
		Policy.connectionPoolActive = false;

		DbConnection.setConnectionInformation(1, "localhost", "tslive", "tstest", "root", "PASSWORD");

		Connection conn = null;
		try
		{
			conn = DbConnection.getConnection(true);

			Vector<String> names  = getTableNames("tsbase", null, conn);
			Vector<String> queries = getViewSql("tsbase", "ciqdata", names);

			String[] denyList = {"data", "form", "share"};
			names  = getTableNames("tslive", denyList, conn);
			queries = getViewSql("tslive", "ciqdata", names);
			excuteStatements(queries, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			DbClose.close(conn);
		}
	}
}
