package dk.p2e.blanket.database.changes;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.util.Vector;

public class DbViewHandler
{
	// table name prefixes that get no views in the test schema
	final static String[] denyList = { "data", "form", "share" };

	/**
	Recreates the views in the live schema (from the base schema) and in the test schema (from the live schema).
	*/
	public static void updateDatabase(Connection conn) throws Exception
	{
		String dbNameLive = DbConnection.getDbSchemaLive();
		String dbNameTest = DbConnection.getDbSchemaTest();
		String dbNameBase = Policy.dbNameBase;

		Systemout.printstructure("\n*** Replacing LIVE views ***\n");
		DbView.executeViewUpdates(dbNameBase, dbNameLive, null, conn);

		Systemout.printstructure("\n*** Replacing TEST views ***\n");
		DbView.executeViewUpdates(dbNameLive, dbNameTest, denyList, conn);

		Systemout.printstructure("\n*** Replacing views COMPLETED ***\n");
	}

	/**
	Recreates the test schema view of a single live table.
	*/
	public static void updateSpecificLiveView(String viewName, Connection conn) throws Exception
	{
		String dbNameLive = DbConnection.getDbSchemaLive();
		String dbNameTest = DbConnection.getDbSchemaTest();

		Vector<String> names = new Vector<String>();
		names.add(viewName);

		Systemout.printstructure("\n*** Replacing view: " + viewName + " ***\n");

		Vector<String> change = null;
		change = DbView.getViewSql(dbNameLive, dbNameTest, names);
		DbView.excuteStatements(change, conn);
	}

	public static void main(String[] args)
	{
		Policy.dbNameBase = "exampledbbase";
		Policy.connectionPoolActive = false;
		DbConnection.setConnectionInformation(1, "localhost", "exampledb", "exampledbtest", "root", "PASSWORD");

		Connection conn = DbConnection.getConnectionLive();
		try {
			updateSpecificLiveView(DbNames.LANGUAGE, conn);
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			DbClose.close(conn);
		}
	}
}
