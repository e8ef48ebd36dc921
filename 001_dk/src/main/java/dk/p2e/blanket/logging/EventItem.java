/*
 * Holds one logged event. The constructor stamps the current time and keeps only the class name of
 * the attached object and the full stack-trace text of the exception, which writeEventsToDb stores
 * as columns. toString gives a domain, severity and message summary, with any stack trace on the
 * following lines.
 */
package dk.p2e.blanket.logging;

import org.apache.commons.lang.exception.ExceptionUtils;

public class EventItem {

	/**
	 * The constructor overwrites these defaults with its arguments.
	 */
	int severity = EventHandler.SEVERITY_INFO;
	int domain = EventHandler.DOMAIN_SECURITY;
	int userid = 0;
	String message;
	String debugClass;
	String debugException;
	long timestamp;

	public EventItem(int domain, int severity, String message, Object o, Exception e, int ActiveUserID) {
		this.severity = severity;
		this.domain = domain;
		this.message = message;
		this.timestamp = System.currentTimeMillis();
		this.userid = ActiveUserID;

		if (o != null) {
			debugClass = o.getClass().getName();
		}
		if (e != null) {
			debugException = ExceptionUtils.getStackTrace(e);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// A domain or severity outside the constants appends nothing and leaves only the
		// separators. For example, domain 9 with severity 3 gives " Error > msg".
		switch(domain) {
			case EventHandler.DOMAIN_SECURITY: sb.append("Security"); break;
			case EventHandler.DOMAIN_ENGINE: sb.append("Engine"); break;
			case EventHandler.DOMAIN_SERVICE: sb.append("Service"); break;
			case EventHandler.DOMAIN_SYNCHRONIZE: sb.append("Synchronize"); break;
			case EventHandler.DOMAIN_CODEUNIT: sb.append("Codeunit"); break;
			case EventHandler.DOMAIN_INTEGRATION: sb.append("Integration"); break;
			case EventHandler.DOMAIN_DESIGNER: sb.append("Designer"); break;
		}
		sb.append(" ");
		switch(severity) {
			case EventHandler.SEVERITY_INFO: sb.append("Info"); break;
			case EventHandler.SEVERITY_WARNING: sb.append("Warning"); break;
			case EventHandler.SEVERITY_ERROR: sb.append("Error"); break;
			case EventHandler.SEVERITY_CRITICAL: sb.append("Fatal"); break;
		}
		sb.append(" > ");
		sb.append(message);
		if (debugException != null) {
			sb.append("\n").append(debugException);
		}
		return sb.toString();

	}

	public String toStringFull() {
		String err = toString();
		if (debugException != null) {
			return err + "\n" + debugException;
		} else {
			return err;
		}
	}

}
