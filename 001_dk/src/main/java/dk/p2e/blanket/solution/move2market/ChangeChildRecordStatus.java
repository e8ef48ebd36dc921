/*
 * Moves the child records of the current parent record out of one status into another and returns
 * an HTML fragment: a heading followed by one list item per moved child. Settings read under
 * class-scoped keys choose both status IDs, the child solution and the column that points back to
 * the parent. The REVERSE parameter swaps the two statuses. Each child is changed through its own
 * update command run as the system user. A child whose update throws gets its stack trace printed,
 * is left out of the list, and the loop goes on.
 */
package dk.p2e.blanket.solution.move2market;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.CommandFactory;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.view.FormViewSingleDatasave;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.ResultSet;
import java.util.Hashtable;

import org.apache.commons.lang.StringEscapeUtils;

public class ChangeChildRecordStatus extends CodeunitPagecontent {

	/**
	 * Moves the child records of the current record from one status to another.
	 * The REVERSE parameter swaps the direction of the move.
	 */
	@Override
	public String execute(Command c, Security user, Hashtable parameters) {
		StringBuilder result = new StringBuilder();

		// Each setting is looked up under the key built by configurationKey, and each call passes
		// a default string; the two status settings are then parsed to integers.
		int currentStatusID = Parser.getInteger(c.getConfigurationValue(c.SagID, configurationKey("PrevStatusID"), "162"));
		int releaseStatusID = Parser.getInteger(c.getConfigurationValue(c.SagID, configurationKey("NextStatusID"), "180"));
		String childSolutionN = c.getConfigurationValue(c.SagID, configurationKey("ChildSolutionName"), "kunde");
		String childParentRef = c.getConfigurationValue(c.SagID, configurationKey("ChildParentReference"), "FIRMA");
		// The child table name is the solution name with "data_" in front, so the default "kunde"
		// gives "data_kunde".
		String childTableName = "data_" + childSolutionN;
		int childSolutionID = c.getDefinition(childSolutionN).FORMID;

		long parentDataID = c.DataID; // The parent record

		// Only the presence of REVERSE matters; its value is never read. The swap happens before
		// the status names are looked up, so the heading and the query both use the reversed
		// direction; with the defaults, 162→180 becomes 180→162.
		if (parameters.containsKey("REVERSE")) {
			int swap = releaseStatusID;
			releaseStatusID = currentStatusID;
			currentStatusID = swap;
		}

		String statusA = c.getStatus(childSolutionID, currentStatusID).getStatusName();
		String statusZ = c.getStatus(childSolutionID, releaseStatusID).getStatusName();

		result.append("<h3>Subitems moved from '" + statusA + "' to '" + statusZ + "'</h3>");

		ResultSet rs = null;
		try {
			// Only children whose parent-reference column equals the parent's DataID and which are
			// still in the source status are selected; Resume supplies the name shown.
			String sql = "SELECT DataID, Resume" + " FROM " + childTableName + " WHERE " + childParentRef + " = " + parentDataID + " AND StatusID = " + currentStatusID;
			rs = c.getConnection().createStatement().executeQuery(sql);
			while (rs.next()) {
				int DataID = rs.getInt(1);
				String name = rs.getString(2);
				// A separate try per child keeps one failed update from stopping the rest, and the
				// name is appended only after the update returns.
				try {
					Command update = CommandFactory.getUpdateCommand(c, childSolutionID, DataID);
					updateItemStatus(update, releaseStatusID);
					result.append("<li>" + StringEscapeUtils.escapeHtml(name));
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(rs);
		}
		return result.toString();
	}

	/**
	 * The change is made as the system user, not as the user passed to execute.
	 */
	private void updateItemStatus(Command c, int shiftStatusID) {
		FormViewSingleDatasave.updateDataStatus(c, SecurityFactory.getSystemUser(), shiftStatusID);
	}

	/**
	 * Builds the per-class configuration key, e.g. configurationKey("NextStatusID") gives
	 * "ChangeChildRecordStatus.NextStatusID".
	 */
	private String configurationKey(String variable) {
		// Because the key uses the runtime class, a subclass would read its own keys.
		return this.getClass().getSimpleName() + "." + variable;
	}

}
