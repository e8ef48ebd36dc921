/*
 * Defines placeholder tokens for the form designer, each a word wrapped in the TAG_A and TAG_Z
 * delimiters.
 */
package dk.p2e.blanket.form;

/**
 * Constants for form designer tags
 *
 */
public class TagNames
{

	public static final String TAG_A = "{";
	public static final String TAG_Z = "}";

	/**
	 * Built when the class is initialised, so EMAIL_USER holds "{USER}".
	 */
	public static String EMAIL_USER = TAG_A + "USER" + TAG_Z;
	public static String EMAIL_LINK = TAG_A + "LINK" + TAG_Z;
	public static String EMAIL_NOLINK = TAG_A + "NOLINK" + TAG_Z;
	public static String EMAIL_RESUME = TAG_A + "RESUME" + TAG_Z;

	public static String APPLICATION = TAG_A + "APPLICATION" + TAG_Z;
	public static String LOGINURL = TAG_A + "LOGINURL" + TAG_Z;
	public static String USERNAME = TAG_A + "USERNAME" + TAG_Z;
	public static String PASSWORD = TAG_A + "PASSWORD" + TAG_Z;

}
