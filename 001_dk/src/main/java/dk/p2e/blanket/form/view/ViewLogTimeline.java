/*
 * Builds an HTML table of the history of one data record, newest event first. showList fills the
 * shared lines list from several queries: creation, modification and completion always, and
 * access, status, status-action and revision logs depending on the form definition. It then swaps
 * user ids for names, sorts, and renders one row per event. The events, the user map and
 * listUserID are instance fields filled during population and read while rendering. Every row's
 * age is measured from the record's CreatedAt value.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.util.DbClose;
import dk.p2e.util.FormatDatetime;
import dk.p2e.util.ParserDate;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class ViewLogTimeline extends ViewLog {

	Command command;
	Connection conn;

	/**
	 * Status actions select 0 as UserID, and a NULL user column reads as 0 through getInt. Because
	 * 0 is already a key, populateTimelineType never appends it to listUserID again.
	 */
	public ViewLogTimeline() {
		// events without a user show an empty user cell
		infoUser.put(0, "");
	}

	List<TimelineItem> lines = new ArrayList<TimelineItem>();
	/**
	 * Maps a user id to the HTML for the User column. populateTimelineType seeds each new id with
	 * the id as plain text, and populateUserInfo replaces it with a mailto link when a user row
	 * exists.
	 */
	Hashtable<Integer, String> infoUser = new Hashtable<Integer, String>();
	/**
	 * Record creation time in milliseconds, the reference point for every Age cell.
	 */
	long createdAt;

	@Override
	public StringBuilder showList(Command c, Security s) {
		// Order matters here. populateUserInfo needs listUserID complete, which is only true after
		// every event query has run, and sorting must precede rendering.
		this.command = c;
		conn = c.getConnection();
		populateTimeline(c);
		populateUserInfo();
		Collections.sort(lines, new TimelineItemSorter());

		StringBuilder table = new StringBuilder();

		table.append(renderTimelineHead());

		Iterator<TimelineItem> lineLsit = lines.iterator();
		while (lineLsit.hasNext()) {
			String line = renderTimelineItem(lineLsit.next());
			table.append(line);
		}
		return ElementContent.wrapTableGrid(table, StyleNames.VIEW_LOGS);
	}
	/**
	 * Filter shared by every query in populateTimeline, since all the log tables match the record
	 * on the same DataID column.
	 */
	String where;

	/**
	 * Each query must return date, user id and info in that column order, because
	 * populateTimelineType reads them by position. The access-log queries use GROUP BY 2, the
	 * UserID column, so each user yields one first-access and one last-access event.
	 */
	private void populateTimeline(Command c) {
		where = "DataID=" + c.DataID;
		Definition d = c.getDefinition();

		populateTimelineType(TYPE_ITEM_CREATED, "SELECT CreatedAt,   CreatedBy,   '' as Info"
				+ " FROM " + c.tablename
				+ " WHERE " + where);
		populateTimelineType(TYPE_ITEM_MODIFIED, "SELECT ModifiedAt,  ModifiedBy,  '' as Info"
				+ " FROM " + c.tablename
				+ " WHERE " + where);
		populateTimelineType(TYPE_ITEM_COMPLETED, "SELECT CompletedAt, CompletedBy, '' as Info"
				+ " FROM " + c.tablename
				+ " WHERE " + where);

		// Read separately rather than from the created-event row, because rendering needs it for
		// every event's age.
		createdAt = ParserDate.getMilisFromDatetime(DbConnection.dLookup("CreatedAt", c.tablename, where, conn));

		if (d.DOACCESSLOG) {
			String table = c.tablename + DbNames.ACCESSLOG_POSTFIX;
			populateTimelineType(TYPE_USER_FIRST, "SELECT MIN(AccessedAt), UserID, '' as Info"
					+ " FROM " + table
					+ " WHERE " + where + " GROUP BY 2");
			populateTimelineType(TYPE_USER_LAST, "SELECT MAX(AccessedAt), UserID, '' as Info"
					+ " FROM " + table
					+ " WHERE " + where + " GROUP BY 2");
		}

		if (d.DOSTATUSLOG) {
			String table = c.tablename + DbNames.STATUSLOG_POSTFIX;
			populateTimelineType(TYPE_STATUS_CHANGE, "SELECT AssignedDate, AssignedBy, Status"
					+ " FROM " + table
					+ " JOIN formstatus ON formstatus.StatusID = " + table + ".AssignedStatusID"
					+ " WHERE " + where);
		}

		if (d.hasStatusActions) {
			String table = c.tablename + DbNames.ACTIONLOG_POSTFIX;
			populateTimelineType(TYPE_STATUS_ACTION, "SELECT Runtime, 0 as UserID, Title"
					+ " FROM " + table
					+ " JOIN formstatusaction ON formstatusaction.StatusActionID = " + table + ".StatusActionID"
					+ " WHERE " + where);
		}

		if (d.DOREVISION) {
			String table = c.tablename + DbNames.REVISIONLOG_POSTFIX;
			populateTimelineType(TYPE_DATA_CHANGED, "SELECT ChangedAt, ChangedBy, FieldList"
					+ " FROM " + table
					+ " WHERE " + where);
		}

	}
	/**
	 * Comma-separated ids for the IN clause of populateUserInfo. It starts with "0" so the list is
	 * never empty, even when no event has a user.
	 */
	StringBuilder listUserID = new StringBuilder("0");
	int lineCount = 0;
	/**
	 * Type codes kept in TimelineItem.type and mapped to language labels in renderTimelineItem.
	 * The tens digit groups them: 1x record events, 2x access, 3x data and status.
	 */
	final static int TYPE_ITEM_CREATED = 11;
	final static int TYPE_ITEM_MODIFIED = 12;
	final static int TYPE_ITEM_COMPLETED = 13;
	final static int TYPE_USER_FIRST = 21;
	final static int TYPE_USER_LAST = 22;
	final static int TYPE_DATA_CHANGED = 31;
	final static int TYPE_STATUS_CHANGE = 32;
	final static int TYPE_STATUS_ACTION = 33;

	/**
	 * Adds one TimelineItem per result row. The date column is read as text and parsed to
	 * milliseconds. Each user id seen for the first time is recorded once, in both infoUser and
	 * listUserID. Any exception ends only this query without a message, so rows already added stay
	 * and the remaining queries still run.
	 */
	private void populateTimelineType(int type, String sql) {

		Systemout.printsql(sql);

		ResultSet rs = null;
		try {
			rs = conn.createStatement().executeQuery(sql);
			while (rs.next()) {
				long date = ParserDate.getMilisFromDatetime(rs.getString(1));
				int UserID = rs.getInt(2);
				String info = rs.getString(3);
				TimelineItem t = new TimelineItem(type, date, UserID, info);

				if (!infoUser.containsKey(UserID)) {
					infoUser.put(UserID, "" + UserID);
					listUserID.append(",").append(UserID);
				}

				lineCount++;
				lines.add(t);
			}
		} catch (Exception e) {
			return;
		} finally {
			DbClose.close(rs);
		}
	}

	/**
	 * The address and name are HTML-escaped before going into the link. Ids with no matching user
	 * row keep showing the bare number. On failure the stack trace is printed and every
	 * placeholder remains.
	 */
	private void populateUserInfo() {
		ResultSet rs = null;
		try {
			rs = conn.createStatement().executeQuery("SELECT UserID, NAME, EMAIL"
					+ " FROM user WHERE UserID IN (" + listUserID + ")");
			while (rs.next()) {
				String info = "<a href=\"mailto:" + escapeHtml(rs.getString("EMAIL")) + "\">" + escapeHtml(rs.getString("NAME")) + "</a>";
				infoUser.put(rs.getInt("UserID"), info);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			DbClose.close(rs);
		}
	}

	private String renderTimelineHead() {
		StringBuilder s = new StringBuilder();
		s.append("<tr>");
		s.append("<th>").append("Date").append("</th>");
		s.append("<th>").append("Age").append("</th>");
		s.append("<th>").append("Event").append("</th>");
		s.append("<th>").append("Details").append("</th>");
		s.append("<th>").append("User").append("</th>");
		s.append("</tr>");
		return s.toString();
	}

	/**
	 * An unknown type leaves the event name empty. The details are escaped here, but the user cell
	 * is not, because infoUser already holds markup built from escaped values.
	 */
	private String renderTimelineItem(TimelineItem t) {
		String eventName = "";
		switch (t.type) {
			case TYPE_ITEM_CREATED:
				eventName = command.language.InfoCreated;
				break;
			case TYPE_ITEM_MODIFIED:
				eventName = command.language.InfoModified;
				break;
			case TYPE_ITEM_COMPLETED:
				eventName = command.language.InfoCompleted;
				break;
			case TYPE_USER_FIRST:
				eventName = command.language.AccesslogFirst;
				break;
			case TYPE_USER_LAST:
				eventName = command.language.AccesslogLast;
				break;
			case TYPE_DATA_CHANGED:
				eventName = command.language.PageSelectorUpdate;
				break;
			case TYPE_STATUS_CHANGE:
				eventName = command.language.StatuslogStatus;
				break;
			case TYPE_STATUS_ACTION:
				eventName = command.language.StatuslogAction;
				break;
			default:
				break;
		}

		StringBuilder s = new StringBuilder();
		s.append("<tr>");
		s.append("<td>").append(FormatDatetime.getDisplayFormatted(t.date, "dd/MM yyyy")).append("</td>");
		s.append("<td>").append(t.getRelativeAge(createdAt, command.language)).append("</td>");
		s.append("<td>").append(eventName).append("</td>");
		s.append("<td>").append(escapeHtml(t.details)).append("</td>");
		s.append("<td>").append(infoUser.get(t.UserID)).append("</td>");
		s.append("</tr>");
		return s.toString();

	}

	/**
	 * String.valueOf turns null into the text "null", so a null detail renders as that word
	 * instead of throwing.
	 */
	private static String escapeHtml(String text) {
		String value = String.valueOf(text);
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&#39;");
					break;
				default:
					sb.append(ch);
			}
		}
		return sb.toString();
	}

	public class TimelineItem {

		int type;
		long date;
		String details = "";
		int UserID;
		int colspanDate = 0;

		public TimelineItem(int type) {
			this.type = type;
		}

		public TimelineItem(int type, long date, int UserID, String details) {
			this.type = type;
			this.date = date;
			this.UserID = UserID;
			this.details = details;
		}

		/**
		 * calculates a string representation of relative time like "3 minutes", "5 hours", "3 days", "1 year"
		 *
		 */
		public String getRelativeAge(long fromDate, Language lang) {
			// The unit is chosen by thresholds: under 180 minutes shows minutes, under 72 hours
			// shows hours, under 1000 days shows days, and anything longer shows years of 365
			// days. For example, 5 hours is 300 minutes, which is not under 180, so the result is
			// "5" hours. All divisions truncate.
			long mili = date - fromDate;

			long mins = mili / (60 * 1000L);
			if (mins < 3 * 60L) {
				return "" + mins + " " + lang.TimeMinutes;
			}

			long hour = mins / 60L;
			if (hour < 3 * 24L) {
				return "" + hour + " " + lang.TimeHours;
			}

			int days = (int) hour / 24;
			if (days < 1000) {
				return "" + days + " " + lang.TimeDays;
			}

			int year = days / 365;
			return "" + year + " " + lang.TimeYears;
		}
	}

	public class TimelineItemSorter implements Comparator<TimelineItem> {

		@Override
		public int compare(TimelineItem o1, TimelineItem o2) {
			// Orders by date descending. Collections.sort is stable, so events with equal dates
			// keep the order in which the queries added them.
			return (o1.date > o2.date) ? -1 : (o1.date == o2.date) ? 0 : 1;
		}
	}
}
