/*
 * Static logging hub. Each addEvent overload builds an EventItem, queues it in a shared Vector and
 * then tries to flush the queue through writeEventsToDb, which inserts domain, severity, message,
 * timestamp, class name, stack trace and user id. Events above info severity also update a
 * ten-slot ring buffer of recent error times and texts, which getRenderRecentErrorList renders as
 * an HTML table. Policy flags decide whether events are echoed to standard output, whether stack
 * traces are printed and whether writing waits until enough events have queued.
 */
package dk.p2e.blanket.logging;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.queries.NamedQuery;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.util.DbClose;
import dk.p2e.util.FormatDatetime;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Vector;

import org.apache.commons.lang.StringEscapeUtils;

public class EventHandler {

	/**
	 * Events not yet written, shared by all callers of this class; writeEventsToDb drains it from
	 * the front.
	 */
	static volatile Vector events = new Vector();

	public static final int DOMAIN_SECURITY = 1;
	public static final int DOMAIN_ENGINE = 2;
	public static final int DOMAIN_SERVICE = 3;
	public static final int DOMAIN_INTEGRATION = 4;
	public static final int DOMAIN_SYNCHRONIZE = 5;
	public static final int DOMAIN_CODEUNIT = 6;
	public static final int DOMAIN_DESIGNER = 7;

	public static final int SEVERITY_INFO = 1;
	public static final int SEVERITY_WARNING = 2;
	public static final int SEVERITY_ERROR = 3;
	public static final int SEVERITY_CRITICAL = 4;

	public static Exception lastException = null;
	public static long timetstampLastError;

	public static void addEventINFO(int domain, String message) {
		addEvent(domain, SEVERITY_INFO, message, null, null, 0);
	}

	public static void addEventINFO(int domain, String message, int ActiveUserID) {
		addEvent(domain, SEVERITY_INFO, message, null, null, ActiveUserID);
	}

	public static void addEventERROR(int domain, String message, Object o, Exception e) {
		addEvent(domain, SEVERITY_ERROR, message, o, e, 0);
	}

	public static void addEventERROR(int domain, String message, Object o, Exception e, int ActiveUserID) {
		addEvent(domain, SEVERITY_ERROR, message, o, e, ActiveUserID);
	}

	/**
	 * If c or its definition is null, the resulting exception is caught and printed, and the event
	 * is not recorded at all.
	 */
	public static void addEventSolutionError(String message, Command c, Object o, Exception e, int ActiveUserID) {
		try {
			message += ": " + c.getDefinition().FORMSYSTEMNAME;
			addEvent(DOMAIN_ENGINE, SEVERITY_ERROR, message, o, e, ActiveUserID);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	public static void addEventSolutionWarning(String message, Command c, Object o, Exception e, int ActiveUserID) {
		try {
			message += ": " + c.getDefinition().FORMSYSTEMNAME;
			addEvent(DOMAIN_ENGINE, SEVERITY_WARNING, message, o, e, ActiveUserID);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	public static void addEventSolutionFieldError(Command c, Field f, Exception e, int ActiveUserID) {
		try {
			String message = "Field error: " + c.getDefinition().FORMSYSTEMNAME + "." + f.FieldName;
			addEvent(DOMAIN_ENGINE, SEVERITY_ERROR, message, f, e, ActiveUserID);
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}

	public static void addEventPermissionDenied(int UserID, String details) {
		String error = "UserID=" + UserID + " made a bad request (" + details + ")";
		EventHandler.addEvent(DOMAIN_SECURITY, SEVERITY_ERROR, error);

	}

	public static void addEvent(int domain, int severity, String message) {
		addEvent(domain, severity, message, null, null, 0);
	}

	public static void addEvent(int domain, int severity, String message, Exception e) {
		addEvent(domain, severity, message, null, e, 0);
	}

	public static void addEvent(int domain, int severity, String message, Object o, Exception e) {
		addEvent(domain, severity, message, o, e, 0);
	}

	/**
	 * totalErrorCount counts warning, error and critical events; its value modulo 10 picks the
	 * slot in the two ring-buffer arrays below.
	 */
	private static int totalErrorCount = 0;
	private static long[] lastTimeLoop;
	private static String[] lastTextLoop;

	static {
		lastTimeLoop = new long[10];
		lastTimeLoop[0] = 0;
		lastTimeLoop[1] = 0;
		lastTimeLoop[2] = 0;
		lastTimeLoop[3] = 0;
		lastTimeLoop[4] = 0;
		lastTimeLoop[5] = 0;
		lastTimeLoop[6] = 0;
		lastTimeLoop[7] = 0;
		lastTimeLoop[8] = 0;
		lastTimeLoop[9] = 0;
		lastTextLoop = new String[10];
		lastTextLoop[0] = "";
		lastTextLoop[1] = "";
		lastTextLoop[2] = "";
		lastTextLoop[3] = "";
		lastTextLoop[4] = "";
		lastTextLoop[5] = "";
		lastTextLoop[6] = "";
		lastTextLoop[7] = "";
		lastTextLoop[8] = "";
		lastTextLoop[9] = "";
	}

	public static void addEvent(int domain, int severity, String message, Object o, Exception e, int ActiveUserID) {
		if (severity > SEVERITY_INFO) {
			timetstampLastError = System.currentTimeMillis();

			// Ring buffer of the last ten errors
			totalErrorCount++;
			// The counter is raised before it is used as an index, so the first error lands in
			// slot 1 and the eleventh overwrites it.
			lastTimeLoop[totalErrorCount % 10] = timetstampLastError;
			// The exception message takes priority over the event message, so an error that has
			// both shows only the exception text in the recent list.
			lastTextLoop[totalErrorCount % 10] = e != null ? e.getMessage() : (message != null ? message : "Unknown error");
		}
		if (e != null) {
			lastException = e;
		}
		EventItem event = new EventItem(domain, severity, message, o, e, ActiveUserID);
		events.add(event);

		if (Policy.eventPrintToStandardOut) {
			Systemout.println(event.toString());
		}
		if (Policy.debugExceptions && e != null) {
			e.printStackTrace();
		}

		// Passing true allows a delayed write, so with delaying on this call may only queue the
		// event. addError runs for every event, including info events.
		saveEvents(true);
		addError();
	}

	/**
	 * Returns true only when a write ran; false can also mean the write was postponed. Example:
	 * with delaying on and a maximum of 20, the 19th queued event returns false and the 20th
	 * triggers the flush.
	 */
	public static boolean saveEvents(boolean allowDelay) {
		if (!allowDelay) {
			return writeEventsToDb();
		} else if (Policy.eventDelayWrite) {
			return (events.size() < Policy.eventDelayWriteItemMaximum) ? false : writeEventsToDb();
		} else {
			return writeEventsToDb();
		}
	}

	/**
	 * Synchronized so that two flushes do not pick the same head item. Each pass reads the head
	 * with get(0) and removes it only after the insert attempt.
	 */
	public static synchronized boolean writeEventsToDb() {
		boolean everythingOk = true;
		Connection conn = null;
		PreparedStatement ps = null;

		EventItem e = null;
		try {
			conn = DbConnection.getConnectionLive();


			ps = conn.prepareStatement(NamedQuery.eventCreate);
			while (events.size() > 0) {
				try {
					e = (EventItem) events.get(0);
					ps.setInt(1, e.domain);
					ps.setInt(2, e.severity);
					ps.setString(3, e.message);
					ps.setString(4, FormatDatetime.getDbFormatted(e.timestamp));
					ps.setString(5, e.debugClass);
					ps.setString(6, e.debugException);
					ps.setInt(7, e.userid);
					ps.execute();
				} catch (Exception ee) {
					everythingOk = false;
					Systemout.println("Cannot save events to storage");
					if (e != null) {
						Systemout.println(e.toStringFull());
					}
				}
				// The head is removed even when its insert failed, so a bad row is reported and
				// dropped instead of blocking the loop.
				events.remove(0);
			}

			if (!everythingOk) {
				Systemout.println("ERROR: Problem saving events");
			}
		} catch (Exception ex) {
		} finally {
			DbClose.close(conn, ps);
		}
		return everythingOk;
	}
	static long errorTimeLast = 0;
	static int errorTotalCount = 0;

	/**
	 * Separate from totalErrorCount: this counter and its time are raised for every event, and
	 * resetErrorFlags clears only these two.
	 */
	public static void addError() {
		errorTimeLast = System.currentTimeMillis();
		errorTotalCount++;
	}

	public static void resetErrorFlags() {
		errorTimeLast = 0;
		errorTotalCount = 0;
	}

	public static String getRenderRecentErrorList() {
		if (totalErrorCount > 0) {
			StringBuilder s = new StringBuilder();
			s.append("<table class='tsTableService'>");
			s.append("<tr><th>ID</th><th>Timestamp</th><th>Error message</th></tr>");

			// Walks back from the newest entry over at most ten entries. With totalErrorCount at
			// 13, it visits ids 13 down to 4, which are slots 3, 2, 1, 0 and then 9 down to 4.
			for (int i = totalErrorCount; i > totalErrorCount - 10 && i > 0; i--) {
				long time = lastTimeLoop[i % 10];
				// Slots never written keep time 0 from the static block and are skipped.
				if (time > 0) {
					s.append("<tr><td>").append(i).append("</td><td>").append(FormatDatetime.getDbFormatted(time)).append("</td><td>").append(StringEscapeUtils.escapeHtml(lastTextLoop[i % 10])).append("</td></tr>");
				}
			}

			s.append("</table>");

			return s.toString();
		} else {
			return "No errors available";
		}

	}
}
