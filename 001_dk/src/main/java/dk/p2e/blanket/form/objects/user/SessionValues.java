/*
 * Stores per-session settings as strings in one Hashtable shared by the boolean, integer and
 * string accessors. Integers are kept as decimal text and parsed back through Parser. Booleans are
 * stored by presence alone: true puts "1" and false removes the key, so hasSessionValue reads a
 * flag.
 */
package dk.p2e.blanket.form.objects.user;

import dk.p2e.util.Parser;

import java.io.Serializable;
import java.util.Hashtable;

public class SessionValues implements Serializable {

	Hashtable<String, String> sessionValues = new Hashtable<String, String>();

	public boolean hasSessionValue(final String name) {
		return sessionValues.containsKey(name);
	}

	public void setSessionValue(final String name, final boolean value) {
		if (value) {
			sessionValues.put(name, "1");
		} else {
			sessionValues.remove(name);
		}
	}

	/**
	 * The default is stored on the first read, so later calls without a default return that value
	 * instead of 0.
	 */
	public int getSessionInteger(final String name, final int defaultValue) {
		if (!sessionValues.containsKey(name)) {
			setSessionInteger(name, defaultValue);
		}
		return Parser.getInteger(sessionValues.get(name));
	}

	public int getSessionInteger(final String name) {
		if (!sessionValues.containsKey(name)) {
			return 0;
		}
		return Parser.getInteger(sessionValues.get(name));
	}

	public void setSessionInteger(final String name, final int value) {
		sessionValues.put(name, value + "");
	}

	/**
	 * Like the integer variant, an absent name is filled with the default and the stored value is
	 * returned.
	 */
	public String getSessionString(final String name, final String defaultValue) {
		if (!sessionValues.containsKey(name)) {
			setSessionString(name, defaultValue);
		}
		return sessionValues.get(name);
	}

	public String getSessionString(final String name) {
		if (!sessionValues.containsKey(name)) {
			return null;
		}
		return sessionValues.get(name);
	}

	/**
	 * Hashtable rejects null values, so passing null here throws NullPointerException.
	 */
	public void setSessionString(final String name, final String value) {
		sessionValues.put(name, value);
	}
}
