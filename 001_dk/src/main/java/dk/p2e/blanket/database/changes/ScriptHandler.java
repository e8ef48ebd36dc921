/*
 * Runs an SQL script file against one database. handleUpdates finds the file in a sql folder under
 * the server path, with a subfolder per database type; getUpdates cuts it into statements, and
 * executeUpdates runs them in a single transaction. A USE statement for the target database goes
 * first when a target is given.
 */
package dk.p2e.blanket.database.changes;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.server.ServerInstance;
import dk.p2e.util.Systemout;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class ScriptHandler
{
	private static final String BASE_FOLDER				= "sql";
	private static final String DATABASE_MYSQL 		= "";
	private static final String DATABASE_ORACLE		= System.getProperty("file.separator") + "oracle";
	private static final String DATABASE_SQLSERVER= System.getProperty("file.separator") + "sqlserver";
	private static final String DATABASE_DB2			= System.getProperty("file.separator") + "db2";
	private static final String DATABASE_POSTGRES	= System.getProperty("file.separator") + "postgres";


	/**
	 * Example with "/" as the separator, MySQL and "x.sql": "<server path>/sql/x.sql"; for Oracle
	 * it is "<server path>/sql/oracle/x.sql".
	 */
	protected static void handleUpdates(String scriptName, String targetDatabase, String message, Connection conn) throws Exception
	{
		int dbType = DbConnection.getDatabaseType();

		String scriptPath = ServerInstance.getPath() + System.getProperty("file.separator") + getPath(dbType, scriptName);
		Vector<String> updates = getUpdates(scriptPath, targetDatabase);
		executeUpdates(targetDatabase, message, updates, conn);
	}

	/**
	 * The type numbers follow DbConnection.getDatabaseType(); any other value gives an empty path,
	 * so the file fails to open and getUpdates throws.
	 */
	private static String getPath(int dbType, String scriptName)
	{
		switch(dbType)
		{
			case DbConnection.DATABASE_MYSQL : return BASE_FOLDER + DATABASE_MYSQL 		+ System.getProperty("file.separator") + scriptName;
			case DbConnection.DATABASE_POSTGRES : return BASE_FOLDER + DATABASE_POSTGRES 	+ System.getProperty("file.separator") + scriptName;
			case DbConnection.DATABASE_ORACLE : return BASE_FOLDER + DATABASE_ORACLE 		+ System.getProperty("file.separator") + scriptName;
			case DbConnection.DATABASE_SQLSERVER : return BASE_FOLDER + DATABASE_SQLSERVER + System.getProperty("file.separator") + scriptName;
			case DbConnection.DATABASE_DB2 : return BASE_FOLDER + DATABASE_DB2 			+ System.getProperty("file.separator") + scriptName;
		}
		return "";
	}

	public static Vector<String> getUpdates(String file, String targetDatabase) throws Exception
	{
		Vector<String> updates = new Vector<String>();

		// A null target adds no USE, so the statements run in the connection's current database.
		if (targetDatabase != null)
		{
			String context = "USE " + targetDatabase + ";";
			updates.add(context);
		}

		try
		{
			FileInputStream fstream = new FileInputStream(file);
			
  		DataInputStream in = new DataInputStream(fstream);
  		BufferedReader br = new BufferedReader(new InputStreamReader(in,"UTF8"));

			String 			strLine;
			StringBuilder	statement = new StringBuilder();

			// Lines are not trimmed, so a comment or BEGIN; with leading spaces is kept as SQL.
			// Lines are joined with a space until one ends in ";", so "CREATE TABLE t (" and "id
			// INT);" give "CREATE TABLE t ( id INT);". Text after the last semicolon is dropped.
			while ((strLine = br.readLine()) != null)
			{
				if (strLine.isEmpty()) continue;
				if (strLine.startsWith("--")) continue;
				if (strLine.startsWith("BEGIN;")) continue;
				if (strLine.startsWith("COMMIT;")) continue;

				// A line ending a block comment throws away everything gathered since the last
				// complete statement, which drops the comment's own lines.
				if (strLine.endsWith("*/"))
				{
					statement = new StringBuilder();
					continue;
				}

				if (strLine.endsWith(";"))
				{
					statement.append(strLine);
					updates.add(statement.toString());
					statement = new StringBuilder();
					continue;
				}

				statement.append(strLine).append(" ");
			}
			in.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// The error is printed and passed on, so a missing file stops handleUpdates before any
			// statement runs.
			throw e;
		}

		return updates;
	}

	public static void executeUpdates(String databaseName, String message, Vector<String> updates, Connection conn) throws Exception
	{
		Systemout.printstructure("----------------------------------------------");
		Systemout.printstructure(message + ": " + databaseName);
		Systemout.printstructure("----------------------------------------------");
		try
		{
			conn.setAutoCommit(false);

			int i=0;
			try
			{
				// All statements share one transaction; the first SQLException rolls back every
				// one of them and is passed on.
				for(; i<updates.size(); i++)
				{
					Statement	st = conn.createStatement();
					String 		update = updates.get(i);

					if (!update.startsWith("/*")) // multi comments are not handled propperly
					{
						Systemout.printsql(update);
						st.executeUpdate(update);
					}
					st.close();
				}
				conn.commit();
			}
			catch (SQLException ex)
			{
				conn.rollback();
				ex.printStackTrace();
				// Auto-commit is restored on both paths, leaving the connection in its default
				// mode.
				conn.setAutoCommit(true);
				throw ex;
			}
			conn.setAutoCommit(true);

			if (Policy.debugQuerySQL)
				Systemout.printstructure("----------------------------------------------");
			Systemout.printstructure("SUCCES: All changes comitted to " + databaseName);
			Systemout.printstructure("----------------------------------------------");
		}
		catch(Exception e)
		{
			Systemout.printstructure("----------------------------------------------");
			Systemout.printstructure("FAILED: Changes rolled back on " + databaseName);
			Systemout.printstructure("----------------------------------------------");
			throw e;
		}
	}
}
