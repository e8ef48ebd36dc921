/*
 * Reads one data_task row by DataID and copies its columns into a Task. Returns null when no row
 * matches or any error occurs, and closes the result set and statement in every case.
 */
package dk.lanlarex.task;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class TaskManager {

	String sql = "SELECT * FROM data_task";
	
	public Task getTask(Connection conn,int taskId)
	{
		// taskId is an int, so the query text contains only its digits.
		String taskSql = sql +  " WHERE DataID=" + taskId;
		Statement st = null;
		ResultSet rs = null;				
		try{
			st = conn.createStatement();
			rs = st.executeQuery(taskSql);
			if(!rs.next()) return null;
			return getTask(rs);			
		} catch(Exception e) {
			return null;
		} finally {
			try { if(rs != null) rs.close(); } catch(SQLException e) {}
			try { if(st != null) st.close(); } catch(SQLException e) {}
		}
	}
	
	private Task getTask(ResultSet rs) throws SQLException
	{
		Task t = new Task();
		t.DataID           = rs.getInt("DataID");
		
		t.PARENT_SagID     = rs.getInt("PARENT_SagID");
		t.PARENT_DataID    = rs.getInt("PARENT_DataID");
		
		t.PREVTASK         = rs.getInt("PREVTASK");
		// getDate keeps the date part and gives null for SQL NULL, while the int columns read NULL
		// as 0.
		t.DEADLINE         = rs.getDate("DEADLINE");
		t.RESPONSIBLE      = rs.getInt("RESPONSIBLE");
		t.ACCOUNTABLE      = rs.getInt("ACCOUNTABLE"); 
		
		t.URGENCY          = rs.getInt("URGENCY");
		t.IMPORTANCE       = rs.getInt("IMPORTANCE");
		return t;
	}
}
