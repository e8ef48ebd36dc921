package dk.p2e.blanket.quick;

import dk.p2e.blanket.form.Policy;
import dk.p2e.util.HttpContent;
import dk.p2e.util.Parser;

/**
 * Automatically read boot parameters that is available on this instance (if it is an AWS EC2 instance).
 */
public class ServerBootParameters
{
	/** Boot flags name */
	public static final String paramBootPassword = "bootPassword";
	/** Boot flags name */
	public static final String paramAdminFullname = "adminFullname";
	/** Boot flags name */
	public static final String paramAdminUsername = "adminUsername";
	/** Boot flags name */
	public static final String paramAdminPassword = "adminPassword";
	/** Boot flags name */
	public static final String paramSolutionUUID = "solutionUUID";

	/**
	 * Null means not given. setValues fills only null fields, so values read at boot always win.
	 */
	static String bootPassword = null;
	static String adminFullName = null;
	static String adminEmailAddress = null;
	static String adminPassword = null;
	static String solutionUuid = null;
	
	/**
	 * Server public DNS address, read from the instance setup.
	 */
	static String serverPublicDnsName = "localhost";

	/**
	 * Check the given password against the boot password.
	 * 
	 * @param bootPasswordTest
	 * @return true if the passwords match.
	 */
	private static boolean checkBootPassword(String bootPasswordTest)
	{
		// The argument must be non-null; a null value throws here.
		if (bootPasswordTest.equals(bootPassword))
			return true;
		return false;
	}

	/**
	 * Fill in the values not set at boot, if the boot password matches.
	 * 
	 * @param bootPasswordTest
	 * @param fname
	 * @param email
	 * @param passw
	 * @param solution Unique id for a package located in the appstore.
	 * @return false if a boot password was given at boot and this one does not match it.
	 */
	public static boolean setValues(String bootPasswordTest, String fname, String email, String passw, String solution)
	{
		ensureDataIsLoaded();

		// When no boot password was set at boot, any given password is accepted.
		if (bootPassword == null || checkBootPassword(bootPasswordTest))
		{
			if (adminFullName == null)
				adminFullName = fname;
			if (adminEmailAddress == null)
				adminEmailAddress = email;
			if (adminPassword == null)
				adminPassword = passw;
			if (solutionUuid == null)
				solutionUuid = solution;
		}
		else if (bootPassword != null)
			return false;
		return true;
	}
	
	/**
	 * Full name of the admin.
	 */
	public static String getAdminFullName()
	{
		ensureDataIsLoaded();
		return adminFullName;
	}

	/**
	 * Email address of the admin.
	 */
	public static String getEmailAddress()
	{
		ensureDataIsLoaded();
		return adminEmailAddress;
	}

	/**
	 * If user information has been read on this server.
	 * @return true if quickinstall is enabled.
	 */
	public static boolean hasInformation()
	{
		ensureDataIsLoaded();
		return hasinfo;
	}
	
	static boolean loaded = false;

	/** True if boot information exists. */
	static boolean hasinfo = false;
	static boolean hasname = false;

	/**
	 * The values are fetched once from the instance metadata service.
	 */
	private static void ensureDataIsLoaded()
	{
		// Loading happens once. If the metadata fetch fails, it is not retried and the defaults
		// stay.
		if (!loaded)
		{
			hasinfo = getUserInformation();
			hasname = getPublicDnsName();
			loaded = true;
		}
	}
	
	/**
	 * Read the boot values from the instance user data.
	 * @return true if boot information is found.
	 */
	private static boolean getUserInformation()
	{
		String payload = HttpContent.getHttp(Policy.quickBootParametersURL + "user-data/");
		if (Parser.isEmpty(payload))
			return false;
		String[] lines = payload.split("\n");
		for (int i=0; i<lines.length; i++)
		{
			// Splitting with limit 2 keeps '=' inside values, so "adminPassword=a=b" gives "a=b".
			// A matching key line without '=' throws.
			String[] line = lines[i].split("=", 2);
			if (line[0].equals(paramBootPassword))
				bootPassword = line[1];
			if (line[0].equals(paramAdminFullname))
				adminFullName = line[1];
			if (line[0].equals(paramAdminUsername))
				adminEmailAddress = line[1];
			if (line[0].equals(paramAdminPassword))
				adminPassword = line[1];
			if (line[0].equals(paramSolutionUUID))
				solutionUuid = line[1];
		}
		// Boot information counts as present with both a name and an email, or with a boot
		// password alone. A repeated key overwrites the earlier one.
		if ((adminFullName!=null && adminEmailAddress!=null) || bootPassword != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Read DNS from the instance information defined in amazon web services.
	 * @return true if public DNS was correctly received.
	 */
	private static boolean getPublicDnsName()
	{
		String pd = HttpContent.getHttp(Policy.quickBootParametersURL + "meta-data/public-hostname");
		if (!Parser.isEmpty(pd))
		{
			// The name stays "localhost" when no public hostname is returned.
			serverPublicDnsName = pd;
			return true;
		}
		return false;
	}
}
