/*
 * Serves log and run-chart pages, reusing the query building of ControllerList, which it extends.
 * After an impersonation check, the three run-chart commands and the revision log receive the
 * query conditions directly. The remaining log views are given only the Command, and any other
 * command yields a plain text notice.
 */
package dk.p2e.blanket.controller;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.view.ViewLog;
import dk.p2e.blanket.form.view.ViewLogAccess;
import dk.p2e.blanket.form.view.ViewLogMeasure;
import dk.p2e.blanket.form.view.ViewLogRevision;
import dk.p2e.blanket.form.view.ViewLogStatus;
import dk.p2e.blanket.form.view.ViewLogTimeline;
import dk.p2e.blanket.form.view.ViewRunchart;
import dk.p2e.blanket.form.view.ViewRunchartFreeform;
import dk.p2e.blanket.form.view.ViewRunchartStatusHistory;
import dk.p2e.blanket.html.ElementContent;

import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ControllerLogs extends ControllerList {

	public static StringBuilder handleResponse(HttpServletRequest request,
			HttpServletResponse response, Command c, Security security) {
		// deny this operation during impersonation
		if (security.isImpersonation() && Policy.securityImpersonationDenyLogs) {
			return new StringBuilder(ElementContent.wrapErrorMessage(c.language.ErrorPermissionDenied));
		}
		// build querystring
		Hashtable parameters = buildQueryValues(request);
		// Stored before branching so that every view can reach the conditions through the Command,
		// including the ViewLog ones that take no parameter table.
		c.requestParameters = parameters;
		// runchart
		if (c.COMMAND == Command.COMMAND_TIME) {
			ViewRunchart view = new ViewRunchart(c, security);
			return view.showData(parameters);
		}
		// freeform-runchart
		else if (c.COMMAND == Command.COMMAND_TIFF) {
			ViewRunchartFreeform view = new ViewRunchartFreeform(c, security);
			return view.showData(parameters);
		}
		// status history-runchart
		else if (c.COMMAND == Command.COMMAND_OPEN) {
			ViewRunchartStatusHistory view = new ViewRunchartStatusHistory(c,
					security);
			return view.showData(parameters);
		}
		// Revisionhandling
		else if (c.COMMAND == Command.COMMAND_LOG_REVISION) {
			ViewLogRevision view = new ViewLogRevision();
			return view.showList(c, security, parameters);
		} else {
			// The ViewLog subclass is picked here, and v stays null for any command without a
			// case.
			ViewLog v = null;
			switch (c.COMMAND) {
			case Command.COMMAND_LOG_ACCESS:
				v = new ViewLogAccess();
				break;
			case Command.COMMAND_LOG_MEASURE:
				v = new ViewLogMeasure();
				break;
			case Command.COMMAND_LOG_STATUS:
				v = new ViewLogStatus();
				break;
			case Command.COMMAND_LOG_TIMELINE:
				v = new ViewLogTimeline();
				break;
			default:
				break;
			}
			if (v != null) {
				return v.showList(c, security);
			} else {
				// Returned as the page body, not as an error status.
				return new StringBuilder("THIS COMMAND IS NOT IMPLEMENTED");
			}
		}
	}
}
