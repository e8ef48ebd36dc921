/*
 * Turns a block of text into task rows, one per non-blank line, in the table's task list. It then
 * sets the given field of the main table to the item's count of open tasks. The shorter overload
 * creates tasks with no responsible user and no deadline.
 */
package dk.p2e.blanket.form.handler;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;

public class TaskBuilder {

	public static int createTasks(
			String tasks,
			int DataID,
			String tablename,
			int FeltID,
			String FieldName,
			Connection conn
		) {
		return createTasks(tasks, DataID, 0, null, tablename, FeltID, FieldName, conn);
	}
	
	public static int createTasks(
			String tasks,
			int DataID,
			int responsibleUserID,
			String deadline,
			String tablename,
			int FeltID,
			String FieldName,
			Connection conn
		) {
					
		String[] newTasks = tasks.split("\n");
		int userID = Policy.accountSystemUserID;
		
		// A responsible user of 0 is written as SQL null; the deadline is bound as the second
		// parameter, after the title, only when it is given.
		String SolveBy = responsibleUserID==0 ? "null" : ""+responsibleUserID;
		String SolveAt = deadline==null ? "null" : "?";
		
		String insertSql = 
			"INSERT INTO " + tablename + DbNames.TASKLIST_POSTFIX +
			" (DataID,FeltID,TaskStatus,TaskTitle,TaskSolveBy,TaskSolveAt,CreatedAt,CreatedBy,ModifiedAt,ModifiedBy,AutoCreated) VALUES " +
			" (" + DataID + "," + FeltID + "," +
				"0," +
				"?," +
				SolveBy + "," + SolveAt + "," +
				DbConnection.DB_TIMESTAMP + "," + userID + "," +
				DbConnection.DB_TIMESTAMP + "," + userID + 
				",1)"; //AutoCreated=1

		Systemout.printsql(insertSql);
		
		try {
			PreparedStatement ps = conn.prepareStatement(insertSql);
			if (deadline != null) {
				ps.setString(2, deadline);
			}
			for (int i=0;i<newTasks.length;i++) {
				// Carriage returns and form feeds are removed so Windows line endings leave no
				// stray characters; blank lines are skipped.
				String title = newTasks[i].replaceAll("[\\r\\f]", "").trim();
				if (title.length() > 0) {
					ps.setString(1, title);
					ps.execute();
					Systemout.printsql(" -> '" + title + "'");
				}
			}
			
			//Update counting on main table:
			String selectSql = "SELECT COUNT(*) FROM " + tablename + DbNames.TASKLIST_POSTFIX +
				" WHERE DataID=" + DataID + " AND TaskStatus < 3";

			// The count covers all of this item's tasks with TaskStatus below 3, existing as well
			// as new.
			String updateSql = "UPDATE " + tablename + " SET " + FieldName + "= (" + selectSql + ")" +
				" WHERE DataID=" + DataID;
			
			Statement st = conn.createStatement();
			st.execute(updateSql);
			st.close();
			
			// Returns the number of split lines, blank ones included: "a\n\nb\n" yields 3 though
			// two tasks are inserted, since split drops only trailing empty strings. Any exception
			// is logged and returns 0, even when some tasks were already inserted.
			return newTasks.length;
		} catch (Exception e) {
			EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Error creating tasks", tasks, e);
			return 0;
		}
	}
}
