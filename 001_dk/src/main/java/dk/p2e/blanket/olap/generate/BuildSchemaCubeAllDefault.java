package dk.p2e.blanket.olap.generate;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;

/**
 * This class runs through all forms that are meant for OLAP
 * 
 */
public class BuildSchemaCubeAllDefault
{
	/**
	 * Builds one cube for each active form flagged DoOlapDefault, in SagID order, and concatenates
	 * them.
	 */
	public static StringBuilder getAllDefaultCubeSchema(Connection conn)
	{
		Command c;
		// Container that collects all cubes
		StringBuilder cubes = new StringBuilder();
		String fieldSelect = new StringBuilder().append("SELECT SagID ").append(" FROM ").append(DbNames.FORM).append(" WHERE ").append(DbNames.FORM)
				.append(".IsActive = 1 AND ").append(DbNames.FORM).append(".DoOlapDefault = 1 ").append("ORDER BY 1").toString();
		ResultSet rs = null;
		try
		{
			rs = conn.createStatement().executeQuery(fieldSelect);

			// Loop builds one cube for each form
			while (rs.next())
			{
				// The SagID is obtained from the query
				c = new Command(rs.getInt(1));
				// Each command shares the given connection, so closing it remains the caller's
				// job.
				c.conn = conn;
				c.setCache();
				c.initialize();

				// Build the schema as plain text instead of HTML
				BuildSchemaCube builder = new BuildSchemaCube(false);
				// The schema builder does not read the user or the parameters, so null is passed.
				String schema = builder.execute(c, null, null);
				cubes.append(schema);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any failure discards every cube built so far and returns only the marker.
			return new StringBuilder("<!-- AN ERROR ENDED THE SCHEMA BUILDER -->");
		}
		finally
		{
			DbClose.close(rs);
		}	
		
		return cubes;
	}

	public static void main(String[] args)
	{
		// With the pool off, the command opens a direct connection from the information set below.
		Policy.connectionPoolActive = false;
		DbConnection.setConnectionInformation(1, "localhost", "exampledb", "exampledb_test", "<username>", "<password>");		
		Command c = new Command(0);
		System.out.println(getAllDefaultCubeSchema(c.getConnection()));		
		c.closeConnection();
	}

}
