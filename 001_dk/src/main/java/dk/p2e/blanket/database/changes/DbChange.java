/*
 * Holds one database change step and runs it on a connection, either as SQL text or as a Java
 * class named by a leading "@". Chained setters choose the error handling and whether the SQL runs
 * once or once per table matched by a name pattern. The SQL runners replace the schema tokens with
 * real schema names and send all statements as one JDBC batch with auto-commit off, committing
 * after the batch.
 */
package dk.p2e.blanket.database.changes;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class DbChange
{
	public static final int TYPE_NORMAL		= 1;
	public static final int TYPE_PATTERN	= 2;
	public static final int TYPE_FILELOAD	= 3;

	public static final String BOTH = " @BOTH.";
	public static final String LIVE = " @LIVE.";
	public static final String TEST = " @TEST.";
	public static final String BASE	= " @BASE.";

	String script;
	int scriptType = TYPE_NORMAL;
	boolean continueOnErrors = true;
	boolean skipErrorLogging = false;

	String dbNameLive=null;
	String dbNameTest=null;

	String tableNamePattern;

	public DbChange(String sql)
	{
		this.script = sql;
	}

	/***********************************************************************
	Optional parameters for query setup
	***********************************************************************/
	public DbChange stopOnErrors()
	{
		this.continueOnErrors = false;
		return this;
	}

	public DbChange ignoreErrors()
	{
		this.skipErrorLogging = true;
		return this;
	}

	public DbChange setPattern(String pattern)
	{
		this.tableNamePattern = pattern;
		this.scriptType = DbChange.TYPE_PATTERN;
		return this;
	}

	/**
	 * When false, pattern runs skip tables whose names have two or more underscores.
	 */
	boolean allowSubtables = true;
	public DbChange setNoSubtables()
	{
		this.allowSubtables = false;
		return this;
	}

	public DbChange setLoadfile(String path)
	{
		this.scriptType = DbChange.TYPE_PATTERN;
		return this;
	}

	/***********************************************************************
	Internal execution of queries
	***********************************************************************/

	public final void execute(Connection conn, String liveName, String testName) throws Exception
	{
		// For "@some.Class" every "@" is removed, the class is built with its no-argument
		// constructor, and its declared execute(Connection) is called. Errors here bypass the
		// handling below and always reach the caller.
		if (script.startsWith("@")) // execute java code
		{
			Class codeunit			 = Class.forName(script.replace("@", ""));
			Object codeInstance = codeunit.newInstance();
			Class[] args = {Connection.class};
			Object[] argValue = {conn};
			Method executeMethod = codeunit.getDeclaredMethod("execute", args);
			executeMethod.invoke(codeInstance, argValue);
			return;
		}

		this.dbNameLive=liveName;
		this.dbNameTest=testName;

		try
		{
			switch(scriptType)
			{
				case TYPE_NORMAL:	executeNormalStatement(script, conn); break;
				case TYPE_PATTERN: executePatternStatement(conn); break;
				case TYPE_FILELOAD:/* not implemented */break;
			}
		}
		catch(Exception e)
		{
			// The error is rethrown only when logging is on and stopOnErrors was called; after
			// ignoreErrors any failure is dropped silently.
			if (!skipErrorLogging)
			{
				String error = "Error executing db updates:\n" + e.getMessage() + "\n" + script;
				Systemout.printstructure(error);
				EventHandler.addEvent(EventHandler.DOMAIN_SYNCHRONIZE, EventHandler.SEVERITY_CRITICAL, script, null, e);
				if (!continueOnErrors)
					throw e;
			}
		}
	}

	protected void executeNormalStatement(String script, Connection conn) throws Exception
	{
		// split the query
		String[] scriptParts = script.split(";\n");

    // Auto-commit is left off after the commit; DbChangeHandler turns it back on.
    conn.setAutoCommit(false);
    Statement st = conn.createStatement();

    String temp = null;
		// Parts come from splitting on a semicolon followed by a newline, so a script of "A;" and
		// "B;" on two lines gives the parts "A" and "B;".
		for(int i=0; i<scriptParts.length; i++)
		{
			String part = scriptParts[i].trim();

			// A @BOTH. part becomes two statements, live schema first; for example, "DROP TABLE
			// @BOTH.t" gives "DROP TABLE live.t" and "DROP TABLE test.t".
			if (part.indexOf(BOTH) > 0)
			{
				temp = part.replaceAll(BOTH, " " + dbNameLive + ".");
				st.addBatch(temp);
				Systemout.printstructure("Executing: " + temp);
				temp = part.replaceAll(BOTH, " " + dbNameTest + ".");
				st.addBatch(temp);
				Systemout.printstructure("Executing: " + temp);
			}
			else
			{
				temp = fixSchemaNames(part);
				st.addBatch(temp);
				Systemout.printstructure("Executing: " + temp);
			}
		}
		// Nothing runs before this point; if executeBatch throws, the commit is skipped.
		st.executeBatch();
  	conn.commit();

	}

	private String fixSchemaNames(String script)
	{
		// Only the first token kind found is replaced, tried in the order BASE, LIVE, TEST, so a
		// part with both @LIVE. and @TEST. keeps its @TEST.
		if (script.indexOf(BASE) > 0)
			return script.replaceAll(BASE, " " + Policy.dbNameBase + ".");
		if (script.indexOf(LIVE) > 0)
			return script.replaceAll(LIVE, " " + dbNameLive + ".");
		if (script.indexOf(TEST) > 0)
			return script.replaceAll(TEST, " " + dbNameTest + ".");

		return script;
	}

	protected void executePatternStatement(Connection conn) throws Exception
	{
		conn.setAutoCommit(false);
    Statement st = conn.createStatement();
    
    // The pattern serves as a LIKE pattern here and as a regular expression in replaceAll below,
    // where each table name found replaces it in the script.
    String sqlLive = "SHOW TABLES FROM " + dbNameLive + " LIKE '" + this.tableNamePattern + "'";
		String sqlTest = "SHOW TABLES FROM " + dbNameTest + " LIKE '" + this.tableNamePattern + "'";
		
		ResultSet rsLive = null;
		ResultSet rsTest = null;
		
		rsLive = conn.createStatement().executeQuery(sqlLive);
		while(rsLive.next())
		{
			String tableName = rsLive.getString(1);
			
			if (!this.allowSubtables && !isMainTable(tableName))
				continue;
			
			String part = script.replaceAll(tableNamePattern, tableName);
			// For live tables, @BOTH. binds to the live schema, and other scripts get the usual
			// token replacement.
			if (part.indexOf(BOTH) > 0)
			{
				String live = 			part.replaceAll(BOTH, " " + dbNameLive + ".");
				st.addBatch(live);
				Systemout.printstructure("Executing: " + live);
			}
			else
				st.addBatch(fixSchemaNames(part));
		}
		rsTest = conn.createStatement().executeQuery(sqlTest);
		// The test pass only adds @BOTH. scripts, bound to the test schema.
		while(rsTest.next())
		{
			String tableName = rsTest.getString(1);

			if (!this.allowSubtables && !isMainTable(tableName))
				continue;
			
			String part = script.replaceAll(tableNamePattern, tableName);
			if (part.indexOf(BOTH) > 0)
			{
				String test = part.replaceAll(BOTH, " " + dbNameTest + ".");
				st.addBatch(test);
				Systemout.printstructure("Executing: " + test);
			}
		}

  	st.executeBatch();
  	conn.commit();

  	DbClose.close(rsLive);
  	DbClose.close(rsTest);
	}

	/** A table counts as a main table when its name has at most one underscore,
	 * like <i>table_group</i>; names with more underscores are sub tables. */
	private static boolean isMainTable(String tableName)
	{
		int pos1 = tableName.indexOf("_", tableName.indexOf("_"));
		int pos2 = tableName.indexOf("_", pos1+1);

		return (pos2 == -1);
	}

	/**
	 * Prints hello_world -> true and hello_world_again -> false.
	 */
	public static void main(String[] args)
	{
		String name = "hello_world";
		System.out.println(name + " -> " + isMainTable(name));

		name = "hello_world_again";
		System.out.println(name + " -> " + isMainTable(name));
	}
}
