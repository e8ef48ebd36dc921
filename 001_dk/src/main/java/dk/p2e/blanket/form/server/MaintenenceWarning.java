/*
 * Keeps one global maintenance notice in static fields shared by every caller. signalMaintenence
 * and signalEmergency set the message together with shutdown and login-lock times, using minute
 * delays from Policy. getMessage then renders the notice with a countdown, and disableLogins
 * reports whether the lock time has passed. setMessage sets a plain notice only when none is
 * active, and clearMessages resets the state.
 */
package dk.p2e.blanket.form.server;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.html.StyleNames;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MaintenenceWarning {

	/* Content: Could handle in a big struct leaving control to the servlets */
	static boolean hasMessage = false;
	static String message = "";

	/**
	 * Milliseconds since the epoch; 0 means no shutdown is scheduled, so getMessage shows no
	 * countdown and disableLogins returns false.
	 */
	static long shutdownTime = 0;
	static long lockdoorTime = 0;

	public static boolean hasMessage() {
		return hasMessage;
	}

	public static String getMessage() {
		if (!hasMessage) {
			return "";
		}
		if (shutdownTime > 0) {
			// Whole minutes left, truncated: e.g. 270000 ms left gives 4, shown as "in 4 minutes"
			// and styled as a warning; with under a minute left, or after the time, it is 0 or
			// less and shows NOW.
			final int min = (int) (shutdownTime - System.currentTimeMillis()) / 60000;
			final String time = min > 0 ? "in " + min + " minutes " + shutdownTimeDisplay : "NOW";
			return wrapStyling(message + " " + time + "", min);
		}
		// A plain notice passes 1000 minutes so it always gets the normal message style.
		return wrapStyling(message, 1000);
	}

	public static void setMessage(final String commonNotice) {
		// An active notice, including a scheduled shutdown, is not replaced by setMessage.
		if (!hasMessage()) {
			message = commonNotice;
			hasMessage = true;
		}
	}

	private static String wrapStyling(final String message, final int mins) {
		final String style = mins < 5 ? StyleNames.SYSTEM_WARNING : StyleNames.SYSTEM_MESSAGE;
		return "<p><span class='" + style + "'>" + message + "</span></p>";
	}

	public static boolean disableLogins() {
		if (!hasMessage) {
			return false;
		}
		if (shutdownTime == 0) {
			return false;
		}
		// An emergency passes a lock delay of 0, so logins are disabled from the next millisecond
		// on.
		return System.currentTimeMillis() > lockdoorTime;
	}

	public static void clearMessages() {
		hasMessage = false;
		shutdownTime = 0;
		lockdoorTime = 0;
	}

	public static void signalMaintenence() {
		notifyMaintenence("Server will be unavailable", Policy.maintenenceShutdownDelay, Policy.maintenenceLockdoorDelay);
	}

	public static void signalEmergency() {
		notifyMaintenence("Server will be unavailable", Policy.maintenenceEmergencyDelay, 0);
	}

	private static final SimpleDateFormat formatTime = new SimpleDateFormat("hh:mm");
	static String shutdownTimeDisplay = "";

	private static void notifyMaintenence(final String reason, final int shutdownDelay, final int lockdoorDelay) {
		hasMessage = true;
		message = reason;
		shutdownTime = System.currentTimeMillis() + 60000 * shutdownDelay;
		lockdoorTime = System.currentTimeMillis() + 60000 * lockdoorDelay;
		formatTime.setTimeZone(TimeZone.getDefault());
		// The display time is formatted once here, so every later getMessage shows the same clock
		// time.
		shutdownTimeDisplay = " (" + formatTime.format(new Date(shutdownTime)) + ")";
	}

}
