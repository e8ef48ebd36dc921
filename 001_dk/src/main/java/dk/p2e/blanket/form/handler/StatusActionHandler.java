/*
 * Runs configured status actions. Enter and leave actions fire for one status change through the
 * given Command, while each timed action queries a form's items and runs on every match. The first
 * handle call loads all active action rows into three per-type lists, and later calls reuse them
 * until forceReload clears the flag. After each run, an action records its last run time through
 * the Command.
 */
package dk.p2e.blanket.form.handler;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SynchronizeForm;
import dk.p2e.blanket.form.objects.StatusAction;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Vector;

public class StatusActionHandler {
	boolean actionsLoaded = false;
	/**
	 * Per-type lists of loaded actions; the matching sets below hold their status IDs (enter,
	 * leave) or SagIDs (timed), so a handle call can skip the scan when nothing is configured.
	 */
	Vector statusActionListTimed;
	Vector statusActionListEnter;
	Vector statusActionListLeave;
	HashSet hasActionTimed;
	HashSet hasActionEnter;
	HashSet hasActionLeave;
	
	public void handleActionsEnter(int StatusID, Command c) {
		ensureActionsAreLoaded(c);
		// Several actions may share one status; each of them runs, in list order.
		if (hasActionEnter.contains(StatusID)) {
			for (int i = 0; i < statusActionListEnter.size(); i++) {
				StatusAction sa = (StatusAction) statusActionListEnter.get(i);
				if (StatusID == sa.getStatusID()) {
					sa.setTableNotification(c.getNotificationSession().tn);
					sa.execute(c);
					sa.registerLastRunTime(c);
				}
			}
		}
	}
	
	public void handleActionsLeave(int StatusID, Command c) {
		ensureActionsAreLoaded(c);
		
		if (hasActionLeave.contains(StatusID)) {
			for (int i = 0; i < statusActionListLeave.size(); i++) {
				StatusAction sa = (StatusAction) statusActionListLeave.get(i);
				if (StatusID == sa.getStatusID()) {
					sa.setTableNotification(c.getNotificationSession().tn);
					sa.execute(c);
					sa.registerLastRunTime(c);
				}
			}
		}
	}
	
	
	public void handleActionsTimed(int SagID, Command c, Security systemUser) {	
		ensureActionsAreLoaded(c);
		if (hasActionTimed.contains(SagID)) {
			for (int i = 0; i < statusActionListTimed.size(); i++) {
				StatusAction sa = (StatusAction) statusActionListTimed.get(i);
				// Timed actions are matched by form (SagID), not by status.
				if (SagID == sa.getSagID()) {
					executeTimedAction(c, sa, systemUser);
					sa.registerLastRunTime(c);
				}
			}
		}
	}
	
	private void executeTimedAction(Command command, StatusAction sa, Security systemUser) {
		String actionLogTable = command.tablename + DbNames.ACTIONLOG_POSTFIX;
		
		// The correlated subquery counts this action's recent log rows for the outer item, so an
		// item already handled is excluded while its log row is marked IsRecent.
		String logActionCount = "SELECT COUNT(*) FROM " + actionLogTable + " as ActionLog" +
				" WHERE IsRecent=1 AND ActionLog.DataID = ActionItems.DataID" +
				" AND StatusActionID=" + sa.getStatusActionID();
		
		// The select fields follow Resume directly, so they must be empty or start with a comma,
		// and the where clause must be non-empty because an AND follows it.
		String sql = "SELECT DataID, Resume " + sa.getSelectFields() +
			" FROM " + command.tablename + " as ActionItems" + 
			" WHERE " + sa.getWhereClause() +
			" AND (" + logActionCount + ") = 0";

		Systemout.printsql(sql);
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			rs = command.getConnection().createStatement().executeQuery(sql);
			while (rs.next()) {
				int DataID = rs.getInt("DataID");
				Systemout.printservice("Executing StatusAction [" + sa.getStatusActionID() +
						"] for item [" + DataID + "]");

				// The shared Command is re-initialized per row, so each execution sees that item's
				// DataID.
				command.initialize(command.SagID, DataID);
				sa.execute(command, rs);
				
				sa.executeNotificationUpdates(rs.getString("Resume"));
			}
		} catch (SQLException ex) {
			// A missing action log table is created so a later run can succeed; this run executes
			// nothing.
			if (ex.getMessage().contains("doesn't exist")) {
				SynchronizeForm.createActionLogTable(command.tablename, new StringBuilder(), command.getConnection());
			}
			ex.printStackTrace();
		} finally {
			DbClose.close(rs);
		}
	}
	
	

	public void forceReload() {
		actionsLoaded = false;
	}
	
	private void ensureActionsAreLoaded(Command c) {
		if(!actionsLoaded) {
			loadActions(c.getConnection());
		}
	}

	private void loadActions(Connection conn) {
		statusActionListTimed = new Vector();
		statusActionListEnter = new Vector();
		statusActionListLeave = new Vector();
		hasActionTimed = new HashSet();
		hasActionEnter = new HashSet();
		hasActionLeave = new HashSet();
		String sql = 
			"SELECT * FROM " + DbNames.FORMSTATUSACTION +
			" WHERE IsActive=1";
		
		ResultSet rs = null;
		try {
			rs = conn.createStatement().executeQuery(sql);
			while (rs.next()) {
				StatusAction sa = new StatusAction();
				try {
					// A row that fails to load is printed and skipped, and an action type outside
					// the three cases is ignored.
					sa.setValues(rs);
					// action types: 1 = timed, 2 = on entering a status, 3 = on leaving a status
					switch (sa.actionType) {
						case StatusAction.ACTIONTYPE_TIMED:
							statusActionListTimed.add(sa);
							hasActionTimed.add(sa.getSagID());
							break;
						case StatusAction.ACTIONTYPE_ENTER:
							statusActionListEnter.add(sa);
							hasActionEnter.add(sa.getStatusID());
							break;
						case StatusAction.ACTIONTYPE_LEAVE:
							statusActionListLeave.add(sa);
							hasActionLeave.add(sa.getStatusID());
							break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			DbClose.close(rs);
		}
		
		// The flag is set even after a failed query, so an empty cache stays until forceReload.
		actionsLoaded = true;
	}
	
}
