/*
 * Fills the output table from the answer data: for each matching question field, one INSERT ...
 * SELECT copies each answer row's location id, year, question field id, chosen score and area. It
 * runs as a Service through execute, or on its own through main with a direct connection.
 */
package dk.p2e.blanket.form.fields.extension;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.services.Service;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.ResultSet;

public class ServiceOlapWillisRental extends Service 
{
	static String dataInput = "data_svartest1";
	static String dataOutput = "olap_willisrental";
	
	public void execute() 
	{
		buildOlap(conn);
	}
	

	static void buildOlap(Connection conn)
	{
		String sql;
		ResultSet rs=null;
		sql = "SELECT * FROM formfield WHERE FeltTypeID=2066 AND SagID = 65";
		try
		{
			rs = conn.createStatement().executeQuery(sql);
			while (rs.next())
			{
				String feltID = rs.getString("FeltID");
				String feltNavn = rs.getString("FeltSystemNavn");

				// Example: feltID 501 and column Q1 give "SELECT DataID, YEAR, 501 AS FeltID, ...
				// JOIN formfieldchoice ON data_svartest1.Q1 = formfieldchoice.ChoiceID"; the inner
				// join drops answers with no matching choice.
				String sqlInsert = "SELECT DataID, YEAR, "+feltID+" AS FeltID, ScoreValue, M2SIZE FROM "+dataInput+" JOIN formfieldchoice ON "+dataInput+"."+feltNavn+" = formfieldchoice.ChoiceID";
				sqlInsert = "INSERT INTO "+dataOutput+"(LocationDataID,Year,QuestionFieldID,QuestionScoreValue,LocationAreaTotal) "+sqlInsert;
				Systemout.printsql(sqlInsert);

				// One statement per field; an exception ends the loop, so later fields are not
				// inserted.
				conn.createStatement().executeUpdate(sqlInsert);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
	public static void main(String[] args) 
	{
		Policy.connectionPoolActive = false;

		DbConnection.setConnectionInformation(1, "localhost", "sampledb", "sampledbtest", "DB_USER_PLACEHOLDER", "DB_PASSWORD_PLACEHOLDER");
		Connection conn = DbConnection.getConnectionLive(); 
		
		buildOlap(conn);
		
		DbClose.close(conn);
	}

	
}
