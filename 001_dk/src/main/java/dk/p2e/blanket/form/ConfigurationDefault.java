/*
 * Holds default configuration texts as static fields and serves them by name through reflection,
 * so adding a field makes a new key resolvable.
 */
package dk.p2e.blanket.form;

import dk.p2e.util.Systemout;

public class ConfigurationDefault {

	static String Html_Header = "";
	static String Html_Footer = "";

	// Mails send from the system
	static final String Template_WelcomeUser = "You have been added as a user to "
			+ TagNames.APPLICATION
			+ ":\n"
			+ TagNames.LOGINURL
			+ "\n\n"
			+ "Log in using these credentials:\n"
			+ "USERNAME: "
			+ TagNames.USERNAME
			+ "\n"
			+ "PASSWORD: "
			+ TagNames.PASSWORD
			+ "\n";

	static final String Template_PasswordReset = "Your password has been reset:\nThe new password is: " + TagNames.PASSWORD + "\n\n"
			+ "Log in at this URL\n" + TagNames.LOGINURL;

	static final String Content_UsageAndLegalTerms = "<h3>Please accept the following usage terms</h3><hr>\n"
			+ "* I understand that the usage of this software, requires me to purchase a license.\n"
			+ "* The software is delivered as is, and cannot be held liable for any direct or coicidential damage or losses.\n<hr>\n";

	public static String getValue(String name) {
		try {
			// Keys use dots where field names use underscores, so "Template.WelcomeUser" becomes
			// the field Template_WelcomeUser. A missing field or a null name lands in the catch,
			// which logs the name and returns null.
			name = name.replace(".", "_");
			return ConfigurationDefault.class.getDeclaredField(name).get(null).toString();
		} catch (Exception e) {
			Systemout.println("Cannot find configuration:" + name);
			return null;
		}
	}

	public static void main(String[] args) {
		System.out.println(ConfigurationDefault.getValue("Template.WelcomeUser"));
	}

}
