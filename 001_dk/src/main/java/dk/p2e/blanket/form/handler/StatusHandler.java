/*
 * Decides which statuses a form item may move to and renders that choice as an HTML select box.
 * getAvailableStatusSelector puts the current status, or the initial one for a new item, first as
 * the selected option, then adds the next statuses that pass dependency and group checks.
 * getInitialStatusID finds or creates a starting status and caches it in the form definition.
 * getStatus loads one status row from the database, and allowNewStatus checks a submitted status
 * against the next-status list.
 */
package dk.p2e.blanket.form.handler;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.objects.Status;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

public class StatusHandler {

	public static String getAvailableStatusSelector(Command c, Security s, FieldCollection fields) {

		StringBuilder select = new StringBuilder("");
		int currentStatusID = c.StatusID;
		
		//For new record currentStatusID initiated to 0
		if (currentStatusID==0) { 
			// A new item starts at the form's initial status, so the choices are that status and
			// its successors.
			currentStatusID = getInitialStatusID(c);
		}
		
		//Get instance of actual status based on formtype and currentStatus
		Status status = c.getStatus(c.SagID, currentStatusID);
		
		if (status==null) {
			String errorMessage = ElementContent.wrapErrorMessage("Error: Status (" + currentStatusID + ") not found");
			// The fallback select offers only the initial status.
			String selectDefault = c.getStatus(c.SagID, getInitialStatusID(c)).getSelectOptionSelected();
			return errorMessage + ElementInput.htmlSelectBox(HttpNames.DATA_PREFIX + "StatusID", "", selectDefault);
		}
		
		if (c.useI18N) {
			select.append("\n")
				.append(status.getSelectOptionSelectedI18N(c.getLanguageID()));
		} else {
			select.append(status.getSelectOptionSelected());
		}
		
		//Produce select options:
		Vector nextStatusList = getAvailableStatusList(c, s, currentStatusID, fields);
		Enumeration nsl = nextStatusList.elements();
		while (nsl.hasMoreElements()) {
			status = (Status) nsl.nextElement();
			if (c.useI18N) {
				select.append("\n")
					.append(status.getSelectOptionI18N(c.getLanguageID()));
			} else {
				select.append("\n")
					.append(status.getSelectOption());
			}
		}

		return ElementInput.htmlSelectBox(HttpNames.DATA_PREFIX + "StatusID", "", select.toString());
	}
	
	public static int getInitialStatusID(Command c) {
		// Lookup order: the cached definition value, then the lowest StatusID for the form, then a
		// newly inserted 'Default status'; for example, statuses 7 and 9 give 7.
		int StatusID = c.getDefinition(c.SagID).INITIALSTATUSID;
		if (StatusID==0) {
			StatusID = DbConnection.dLookupInt("MIN(StatusID)", DbNames.FORMSTATUS, "SagID=" + c.SagID, c.getConnection());
			if (StatusID==0) {
				String sqlInsert = "INSERT INTO " + DbNames.FORMSTATUS +
					" (SagID,Status,IsActive) VALUES (" + c.SagID + ",'Default status',1)";
				try {
					DbConnection.executeUpdate(sqlInsert, c.getConnection());
					StatusID = DbConnection.dLookupInt("MIN(StatusID)", DbNames.FORMSTATUS, "SagID=" + c.SagID, c.getConnection());
					EventHandler.addEventINFO(EventHandler.DOMAIN_ENGINE, "Created status for SagID=" + c.SagID);
				} catch (Exception e) {
					EventHandler.addEventINFO(EventHandler.DOMAIN_ENGINE, "ERROR Creating status for SagID=" + c.SagID);
				}
			}
			// The result is cached so later calls skip the queries; a 0 result is stored too but
			// is looked up again on the next call, since 0 counts as unset.
			c.getDefinition(c.SagID).INITIALSTATUSID = StatusID;
		}
		return StatusID;
	}

	private static Vector getAvailableStatusList(Command c, Security s, int currentStatusID, FieldCollection fields) {

		Vector availableStatusList = new Vector();
		Vector nextStatusList = c.getStatus(c.SagID, currentStatusID).getNextStatus(c);

		Enumeration nsl = nextStatusList.elements();
		while (nsl.hasMoreElements()) {
			Status status = (Status) nsl.nextElement();
			// A status is kept only if its dependencies pass against the given fields and, when it
			// has an assign group, the user is in that group or is the system user.
			boolean checked = status.checkDependencies(c.getConnection(), fields);
			if (status.getAssignGroupID()!=0) {
				boolean notSystem = !s.isSystemUser();
				boolean missGroup = !s.hasGroup(status.getAssignGroupID());
				if (missGroup && notSystem) {
					checked = false;
				}
			}
			if (checked) {
				availableStatusList.add(status);
			}
  		}
		return availableStatusList;
	}
	
	/**
	 * The left joins keep statuses without dependencies or routing, whose counts are then 0; GROUP
	 * BY collapses the joined rows to one per status.
	 */
	static String sqlFollowingStatus =
		"SELECT " + DbNames.FORMSTATUS + ".StatusID, " + DbNames.FORMSTATUS + ".Status, " + DbNames.STATUSMASTER + ".IsActive, " +
		"StyleName, IsGeneral, IsNewstate, IsEndstate, IsHidden, IsSkipValidate, IsTarget, TargetAvgMinutes, TargetMaxMinutes, " +
		"Instructions, CustomStyle, CustomCodes, CustomEvent, AssignGroupID, SateliteModeID " +
		",COUNT(SagStatusDependID)  as CountDepends" +
		",COUNT(SagStatusRoutingID) as CountRouting" +
		" FROM " + DbNames.FORMSTATUS +
		" JOIN " + DbNames.STATUSMASTER + " ON " + DbNames.FORMSTATUS + ".StatusMasterID = " + DbNames.STATUSMASTER + ".StatusMasterID " +
		" LEFT JOIN " + DbNames.FORMSTATUSDEPEND + " ON " + DbNames.FORMSTATUS + ".StatusID = " + DbNames.FORMSTATUSDEPEND + ".StatusID " +
		" LEFT JOIN " + DbNames.FORMSTATUSROUTING + " ON " + DbNames.FORMSTATUS + ".StatusID = " + DbNames.FORMSTATUSROUTING + ".StatusID " +
		" WHERE " + DbNames.FORMSTATUS + ".SagID = ? AND " + DbNames.FORMSTATUS + ".StatusID = ? " +
		" GROUP BY " + DbNames.FORMSTATUS + ".StatusID";
	
	public static Status getStatus(int SagID, int currentStatusID, Connection conn) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// SagID and StatusID are bound as parameters; no matching row or an SQLException gives
			// null.
			ps = conn.prepareStatement(sqlFollowingStatus);
			ps.setInt(1, SagID);
			ps.setInt(2, currentStatusID);
			rs = ps.executeQuery();
			if (rs.next()) {
				return new Status(
						rs.getInt("StatusID"),
						rs.getString("Status"),
						rs.getBoolean("IsActive"),
						rs.getString("StyleName"),
						rs.getBoolean("IsGeneral"),
						rs.getBoolean("IsNewstate"),
						rs.getBoolean("IsEndstate"),
						rs.getBoolean("IsHidden"),
						rs.getBoolean("IsSkipValidate"),
						rs.getBoolean("IsTarget"),
						rs.getInt("TargetAvgMinutes"),
						rs.getInt("TargetMaxMinutes"),
						rs.getInt("CountDepends"),
						rs.getInt("CountRouting"),
						rs.getString("Instructions"),
						rs.getString("CustomStyle"),
						rs.getString("CustomCodes"),
						rs.getString("CustomEvent"),
						rs.getInt("AssignGroupID"),
						rs.getInt("SateliteModeID")
					);
			}
			ps.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
			return null;
		} finally {
			DbClose.close(rs);
			DbClose.close(ps);
		}
		return null;
	}
	
	
	public static boolean allowNewStatus(Command c, int newStatusID) {
		// A new item (StatusID 0) or an unchanged status is always accepted.
		if (c.StatusID == 0 || c.StatusID == newStatusID) {
			return true;
		}
		
		//status change not allowed if new status is not among next status options:
		Status status = c.getStatus();
		// Only the next-status list is checked here, without the dependency and group checks used
		// when building the select box.
		if (status != null) {
			Vector nextStatusList = c.getStatus().getNextStatus(c);
			Enumeration nsl = nextStatusList.elements();
			while (nsl.hasMoreElements()) {
				Status s = (Status) nsl.nextElement();
				if (s.getStatusID() == newStatusID) {
					return true;
				}
			}
		} else {
			// If the current status cannot be loaded, only a move to the initial status is
			// accepted.
			if (newStatusID == getInitialStatusID(c)) {
				return true;
			}
		}
		return false;
	}
}
