/*
 * Reads servlet request parameters in plain, integer, last-value and filtered forms, and builds a
 * key-value table from prefixed parameters. It keeps "persistent" parameters that fall back to a
 * session copy, and user properties later handed to a Security object. It also sets boolean
 * session flags, including the test/live marker, and dumps parameters and session as HTML for
 * troubleshooting. Persistent values and properties share one session, kept apart only by the
 * SessionNames prefixes.
 */
package dk.p2e.util;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SessionNames;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.digest.DigestUtils;

public class RequestHelper
{
	/**
	 * Raw value: null when the parameter is absent, and only the first value when it is repeated.
	 */
	public static String get(HttpServletRequest request, String paramName)
	{
		return request.getParameter(paramName);
	}

	/**
	 * Same read, but the value goes through fixInjections; null stays null.
	 */
	public static String getSafe(HttpServletRequest request, String paramName)
	{
		return fixInjections(request.getParameter(paramName));
	}

	public static int getInteger(HttpServletRequest request, String paramName)
	{
		return Parser.getInteger(request.getParameter(paramName));
	}

	public static int getIntegerLast(HttpServletRequest request, String paramName)
	{
		return Parser.getInteger(getLast(request, paramName));
	}

	/**
	 * Repeated parameters yield the last one sent, e.g. ?a=1&a=2 gives "2"; an absent parameter
	 * yields an empty string rather than null.
	 */
	public static String getLast(HttpServletRequest request, String parameterName)
	{
		if (request.getParameter(parameterName) != null)
		{
			String[] pList = request.getParameterValues(parameterName);
			return pList[pList.length - 1];
		}
		else
			return "";
	}

	/**
	 * True only when the name is in the parameter map and also has a non-null value.
	 */
	public static boolean has(HttpServletRequest request, String paramName)
	{
		if (request.getParameterMap().containsKey(paramName))
		{
			if (request.getParameter(paramName) != null)
			{
				return true;
			}
			else
				return false;
		}
		else
			return false;
	}

	/*
		   * Create an HTML table of all request parameters for troubleshooting
		   */
	public static String parameterHTMLfromRequest(HttpServletRequest request)
	{
		// Builds two tables: request parameters first, then every session attribute with its class
		// and string form, with all shown text escaped.
		StringBuilder paramListing = new StringBuilder();
		paramListing.append("<table bgcolor=yellow>");
		Enumeration rn = request.getParameterNames();
		while (rn.hasMoreElements())
		{
			String key = (String) rn.nextElement();
			String[] list = request.getParameterValues(key);
			String value = escapeHtml(list[0]);
			// Repeated values replace the single first value with a bracketed list, e.g. a=1&a=2
			// becomes "[1] [2] ".
			if (list.length > 1)
			{
				StringBuilder vb = new StringBuilder();
				for (int i = 0; i < list.length; i++)
					vb.append("[").append(escapeHtml(list[i])).append("] ");
				value = vb.toString();
			}
			paramListing.append("<tr><td>" + escapeHtml(key) + "</td><td>" + value + "</td></tr>");
		}
		paramListing.append("</table>");

		paramListing.append("<table bgcolor=yellow>");
		Enumeration attributes = request.getSession().getAttributeNames();
		while (attributes.hasMoreElements())
		{
			String name = (String) attributes.nextElement();
			Object o = request.getSession().getAttribute(name);
			String value = "";
			try
			{
				value = "" + o;
			}
			catch (Exception ex)
			{

			}
			paramListing.append("<tr><td>" + escapeHtml(name) + "</td><td>" + escapeHtml(o.getClass().toString()) + "</td><td>" + escapeHtml(value) + "</td></tr>");
		}
		paramListing.append("</table>");

		return paramListing.toString();
	}

	private static String escapeHtml(String s)
	{
		// String.valueOf turns null into the text "null", so a null input still renders.
		String text = String.valueOf(s);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/*
	 * Convert request parameters to database value table
	 */

	public static Hashtable buildHashtableFromRequest(HttpServletRequest request, String prefix)
	{
		// Only names starting with the prefix are copied, and they keep the prefix as key;
		// repeated values are joined by single spaces, e.g. f_x=a&f_x=b gives "a b".
		Hashtable updateValues = new Hashtable();
		String key = "";
		String value = "";
		Enumeration rn = request.getParameterNames();
		while (rn.hasMoreElements())
		{
			key = (String) rn.nextElement();
			if (key.startsWith(prefix))
			{
				String[] values = request.getParameterValues(key);
				if (values.length > 1)
				{
					for (int i = 0; i < values.length; i++)
					{
						value += values[i] + " ";
					}
					value = value.trim();
				}
				else
					value = request.getParameter(key);
				// Filtering runs only when the policy switch is on, and after joining, so the
				// joined string is tested as a whole.
				if (Policy.securitySantizeAllUserInput)
					value = fixInjections(value);
				updateValues.put(key, value);
			}
			// Reset for every name, so joined values never carry over into the next parameter.
			value = "";
		}
		return updateValues;
	}

	public static String fixInjections(String s)
	{
		// The input comes back unchanged unless it both looks like a tag and contains a script
		// opening, "javascript:" or an on-handler attribute; then the whole value becomes a fixed
		// message. E.g. "<b>bold</b>" passes and "<b onclick=x>" is replaced.
		if (s == null)
			return s;
		Matcher testXSS = xssInjection.matcher(s);
		if (testXSS.find())
		{
			Matcher testScripting = xssInjectionScript.matcher(s);
			if (testScripting.find())
				s = "JavaScript injection attempted";
		}
		return s;
	}

	/**
	 * Needs an opening and a closing angle bracket, literal or percent-encoded, with at least one
	 * character between them on the same line.
	 */
	static Pattern xssInjection = Pattern.compile("((\\%3C)|<)[^\\n]+((\\%3E)|>)", Pattern.CASE_INSENSITIVE);
	static Pattern xssInjectionScript = Pattern.compile("((<[s]c[^>]*>)|(javascript:)|(<[a-z][^>]*[\\s/]on\\w+\\s*=))", Pattern.CASE_INSENSITIVE);

	// Enhanced setSessionValue and getSessionValue()
	public static String getPersistent(HttpServletRequest request, String parameterName, String defaultValue)
	{
		// A parameter in the request wins and is copied to the session; otherwise the session copy
		// from an earlier request is used, then the default. E.g. after ?sort=name once, later
		// requests without sort still get "name".
		String result = request.getParameter(parameterName);
		if (result == null)
		{
			result = getSessionValue(request, parameterName);
			if (result != null)
				return result;
			else
				return defaultValue;
		}
		else
		{
			setSessionValue(request, parameterName, result);
			return result;
		}
	}

	public static int getPersistent(HttpServletRequest request, String parameterName, int defaultValue)
	{
		// Stored as the raw string, so it is parsed again on every read.
		String result = request.getParameter(parameterName);
		// Not set
		if (result == null)
		{
			result = getSessionValue(request, parameterName);
			// Is it set earlier?
			if (result != null)
				return Parser.getInteger(result);
			else
				return defaultValue;
		}
		else
		// Set, set persistent
		{
			setSessionValue(request, parameterName, result);
			return Parser.getInteger(result);
		}
	}

	public static boolean getPersistent(HttpServletRequest request, String parameterName, boolean defaultValue)
	{
		String result = request.getParameter(parameterName);
		if (result == null)
		{
			result = getSessionValue(request, parameterName);
			if (result != null)
				return Parser.getBoolean(result);
			else
				return defaultValue;
		}
		else
		{
			setSessionValue(request, parameterName, result);
			return Parser.getBoolean(result);
		}
	}

	public static void setSessionValue(HttpServletRequest request, String parameterName, String result)
	{
		// The prefix keeps persistent values apart from user properties and flags in the same
		// session.
		request.getSession().setAttribute(SessionNames.SESSION_PERSISTENT_PREFIX + parameterName, result);
	}

	public static String getSessionValue(HttpServletRequest request, String parameterName)
	{
		return (String) request.getSession().getAttribute(SessionNames.SESSION_PERSISTENT_PREFIX + parameterName);
	}

	/* 
	 * Manipulate user properties 
	 */
	public static void addUserPropertyValue(HttpServletRequest request, String propertyName, String propertyValue)
	{
		// A null value is ignored, leaving any earlier value in place.
		if (propertyValue != null)
			request.getSession().setAttribute(SessionNames.SESSION_PROPERTY_PREFIX + propertyName, propertyValue);
	}

	public static boolean hasUserPropertyValue(HttpServletRequest request, String propertyName)
	{
		String value = (String) request.getSession().getAttribute(SessionNames.SESSION_PROPERTY_PREFIX + propertyName);
		return value != null;
	}

	public static String getUserPropertyValue(HttpServletRequest request, String propertyName)
	{
		return (String) request.getSession().getAttribute(SessionNames.SESSION_PROPERTY_PREFIX + propertyName);
	}

	public static void transferUserProperties(HttpServletRequest request, Security security)
	{
		// Each session attribute carrying the property prefix is passed to security under its name
		// with the prefix removed.
		Enumeration<String> propertyNames = request.getSession().getAttributeNames();
		while (propertyNames.hasMoreElements())
		{
			String propertyName = propertyNames.nextElement();
			if (propertyName.startsWith(SessionNames.SESSION_PROPERTY_PREFIX))
			{
				String propertyNameNoPrefix = propertyName.substring((SessionNames.SESSION_PROPERTY_PREFIX).length());
				String propertyValue = (String) request.getSession().getAttribute(propertyName);
				security.addProperty(propertyNameNoPrefix, propertyValue);
				request.removeAttribute(propertyName);
			}
		}
	}

	/*
	 * Set internal session flag that is not serialized such as xml for ajax
	 */
	public static void setSessionFlag(HttpServletRequest request, String flagName, boolean value)
	{
		// Stored as a Boolean under the bare flag name with no prefix; getSessionFlag relies on
		// that type in its cast.
		request.getSession().setAttribute(flagName, new Boolean(value));
	}

	public static boolean getSessionFlag(HttpServletRequest request, String flagName)
	{
		Boolean flag = (Boolean) request.getSession().getAttribute(flagName);
		// false if flag has not been set
		if (flag == null)
			return false;
		return flag.booleanValue();
	}
	
	/*
	 * Flag marking a session as test (as opposed to live)
	 */
	static String TESTSESSION = "TESTSESSION";

	public static boolean isSessionLive(HttpServletRequest request)
	{
		// An unset flag reads as false, so a session counts as live until setSessionTest is
		// called.
		return !getSessionFlag(request, TESTSESSION);
	}

	public static void setSessionLive(HttpServletRequest request)
	{
		setSessionFlag(request, TESTSESSION, false);
	}

	public static void setSessionTest(HttpServletRequest request)
	{
		setSessionFlag(request, TESTSESSION, true);
	}

	public static void setForensicLogInfo(HttpSession session, String username)
	{
		try
		{
			// Records the user name and a SHA-1 hex digest of the session id; any failure is
			// swallowed and the caller continues without them.
			session.setAttribute(SessionNames.LOGINFO_AUTHENTICATED_USERNAME, username);
			session.setAttribute(SessionNames.LOGINFO_SESSION_TRACKING_TOKEN, DigestUtils.shaHex(session.getId().getBytes()));
		}
		catch (Exception e)
		{// Adding these to session is not essential
		}
	}

}
