package dk.p2e.blanket.quick;

import dk.p2e.blanket.builder.appstore.AppstoreInterface;
import dk.p2e.blanket.builder.persist.Persist;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.CommandFactory;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.SynchronizeForm;
import dk.p2e.blanket.form.handler.PolicyHandler;
import dk.p2e.blanket.form.handler.SendMailInterface;
import dk.p2e.blanket.form.objects.Wrapper;
import dk.p2e.blanket.form.server.ServletURL;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.security.SecureRandom;

/**
 * Quick install wizard.
 * 
 * The setup methods check the policy allow flag.
 */
public class QuickInstaller
{
	static String inviteEmailSubject = "Invitation to try Tempus Serva";
	static String inviteEmailPreample = "";
	/**
	 * These are static, so the state is shared by the whole process. The boot setup runs at most
	 * once per JVM.
	 */
	static boolean quickInstallBooted = false;

	/**
	 * Save the information provided by the server. A wrong boot password installs nothing.
	 */
	public static void initializeQuickInstall(String bootPassword, String adminFullname, String adminEmail, String adminPassword, String solutionId)
	{
		// A rejected boot password returns without installing anything.
		if (ServerBootParameters.setValues(bootPassword, adminFullname, adminEmail,adminPassword,solutionId))
			initializeQuickInstall();
	}

	/**
	 * Create the admin user and install the boot solution package. Runs only once.
	 */
	public static void initializeQuickInstall()
	{
		// This throws an Error before any work when the policy does not allow quick install.
		errorIfNotQuickInstall();

		if (!quickInstallBooted)
		{
			// The flag is set before the work, so a failure part way through is not repeated by a
			// later call.
			quickInstallBooted = true;
			if (isQuickInstall())
			{
				Policy.applicationServer = ServerBootParameters.serverPublicDnsName;
				String adminLink = ServletURL.getServerUrl() + "/QuickInstall/Welcome.do";
				// This preamble is used only for the admin's own mail, sent by createUser below.
				// It is replaced afterwards.
				inviteEmailPreample = "Hello " + getUserFirstName() + "\n\n" +
						"I am you new Tempus Serva testserver.\n" +
						"Click on the link below to configure me:\n" + 
						"<a href='" + adminLink + "'>" + adminLink + "</a>\n" +
						"\n\n" + 
						"To login later you will need these informations:\n";
				
				// Test mode is off while the admin is created, so the admin invitation is sent as
				// a normal mail.
				Policy.smtpTestMode = false;

				boolean isAdmin = true;
				// If a user with this email as username already exists, nothing is created and no
				// mail is sent.
				createUser(ServerBootParameters.getAdminFullName(), ServerBootParameters.getEmailAddress(), isAdmin);
				//Disable the default user
				Connection conn = null;
				try
				{
					conn = DbConnection.getConnectionLive();
					// Deactivates UserID 1. Failures are ignored so that the package install below
					// still runs.
					String sql = "UPDATE user SET IsActive=0 WHERE UserID=1";
					DbConnection.executeUpdate(sql,conn);
				} 
				catch (Exception e){}
				finally
				{
					DbClose.close(conn);
				}
				
				//Switch to test mode so later mails go to the admin's address
				Policy.smtpTestEmail = ServerBootParameters.getEmailAddress();
				Policy.smtpTestMode = true;

				// Later invitations from createQuickInstallUsers use this subject and preamble.
				inviteEmailSubject = "Invitation from " + ServerBootParameters.getAdminFullName();
				inviteEmailPreample = "Check this solution out";
				
				String UUID = ServerBootParameters.solutionUuid;
				// No package is downloaded or installed when no solution UUID was given.
				if (!Parser.isEmpty(UUID))
				{
					try
					{
						// Install runs only after a successful download. A failure in either step
						// is logged and not rethrown.
						AppstoreInterface.downloadPackage(UUID);
						EventHandler.addEventINFO(EventHandler.DOMAIN_SYNCHRONIZE, "Downloaded package: " + UUID);
						AppstoreInterface.installPackage(UUID);
						EventHandler.addEventINFO(EventHandler.DOMAIN_SYNCHRONIZE, "Installed package: " + UUID);
					}
					catch (Exception e)
					{
						EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, "Problem with package: " + UUID, null, e);
					}
				}
			}
		}
	}

	/**
	 * This starts true so the first createQuickInstallSolutions call runs. Reading the admin name
	 * or email sets it again.
	 */
	static boolean visitedFirstPage = true;

	/**
	 * Check if quickinstall is possible with the information given during the boot.
	 * 
	 * @return true if quickinstall is activated.
	 */
	public static boolean isQuickInstall()
	{
		return ServerBootParameters.hasInformation();
	}

	/**
	 * An error is thrown if quick install is not allowed by the policy.
	 */
	private static void errorIfNotQuickInstall()
	{
		if (!Policy.allowQuickInstall)
			throw new Error("Illegal operation: QuickInstall is not enabled");
	}

	/**
	 * Gets the firstname of the admin given at boot.
	 */
	public static String getUserFirstName()
	{
		// Setting this lets the next createQuickInstallSolutions call run again.
		visitedFirstPage = true;
		String name = ServerBootParameters.getAdminFullName();
		if (name == null)
			return "[Error reading name]";

		// "Jane Doe" gives "Jane". A name with a leading space gives an empty first name.
		if (name.contains(" "))
			return name.split(" ")[0];

		return name;
	}

	/**
	 * Gets the email of the admin given at boot.
	 */
	public static String getUserEmail()
	{
		visitedFirstPage = true;
		return ServerBootParameters.getEmailAddress();
	}

	/**
	 * Create quickinstall solutions and do the syncronization. Note that the users are not created at this
	 * point.
	 */
	public static void createQuickInstallSolutions()
	{
		errorIfNotQuickInstall();
		// A repeated call does nothing until getUserFirstName or getUserEmail has been called
		// again.
		if (!visitedFirstPage)
			return;
		visitedFirstPage = false;

		String sql = "SELECT PersistenceID, PersistenceTypeID FROM persistence WHERE IsQuickInstall=1";
		Connection conn = null;
		ResultSet rs = null;

		try
		{
			conn = DbConnection.getConnectionLive();
			rs = conn.createStatement().executeQuery(sql);
			while (rs.next())
			{
				int PersistenceID = rs.getInt(1);
				int PersistenceTypeID = rs.getInt(2);
				// createSolution catches its own errors, so one failing package does not stop the
				// loop.
				createSolution(PersistenceID, PersistenceTypeID, conn);
			}
			EventHandler.addEventINFO(EventHandler.DOMAIN_SYNCHRONIZE, "Quickinstall solutions created");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, "Failed to create some quickinstall solutions", null, e);
		}
		finally
		{
			DbClose.close(rs);
			DbClose.close(conn);
		}
	}

	/**
	 * Create a solution from a persistence that is packaged as QuickInstall, then synchronize the data
	 * storage of all active solutions.
	 */
	private static void createSolution(int PersistenceID, int PersistenceTypeID, Connection conn)
	{
		ResultSet rs = null;
		try
		{
			// Types 1 and 4 create a solution and type 2 an integration. Any other type creates
			// nothing but is still synchronized below.
			switch (PersistenceTypeID)
			{
				case 1 :
					Persist.createSolution(PersistenceID);
					break;
				case 2 :
					Persist.createIntegration(PersistenceID);
					break;
				case 4 :
					Persist.createSolution(PersistenceID);
					break;
			}

			// Synchronize active solutions
			rs = conn.createStatement().executeQuery("SELECT SagID, SagSystemNavn FROM " + DbNames.FORM + " WHERE StateID=1");
			while (rs.next())
			{
				try
				{
					synchronizeData(rs.getInt("SagID"), rs.getString("SagSystemNavn"), conn);
					EventHandler.addEventINFO(EventHandler.DOMAIN_SYNCHRONIZE, "Created solution: " + rs.getString("SagSystemNavn"));
				}
				catch (Exception e)
				{
					// A failing form is logged and skipped so that the remaining forms still
					// synchronize.
					EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, "Failed to create solution: " + PersistenceID, null, e);
				}
			}
			if (PersistenceTypeID == 4)
				EventHandler.addEventINFO(EventHandler.DOMAIN_SYNCHRONIZE, "All solutions in bundle installed");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			DbClose.close(rs);
		}
	}

	/**
	 * Synchronizes the data storage of a solution.
	 */
	private static boolean synchronizeData(int SagID, String solutionname, Connection conn)
	{
		// The data table name is DATA_PREFIX followed by the form's system name.
		String tablename = DbNames.DATA_PREFIX + solutionname;
		try
		{
			// The command carries the connection, form id and table name into
			// synchronizeDataStorage.
			Command remoteSyncCommand = CommandFactory.getDefaultCommand(true);
			remoteSyncCommand.conn = conn;
			remoteSyncCommand.SagID = SagID;
			remoteSyncCommand.tablename = tablename;
			SynchronizeForm.synchronizeDataStorage(SagID, tablename, conn, remoteSyncCommand);
			return true;
		}
		catch (Exception e)
		{
			EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, "Failed to deploy solution: " + tablename, null, e);
			return false;
		}
	}

	/**
	 * Create users and an email notification to each of them.
	 */
	public static void createQuickInstallUsers()
	{
		errorIfNotQuickInstall();

		// Every quickuser row becomes a non-admin user. Emails already used as a username are
		// skipped.
		String sql = "SELECT Name, EMAIL FROM quickuser";
		Connection conn = null;
		ResultSet rs = null;

		try
		{
			conn = DbConnection.getConnectionLive();
			rs = conn.createStatement().executeQuery(sql);
			while (rs.next())
			{
				String name = rs.getString(1);
				String email = rs.getString(2);
				createUser(name,email);
			}
			// External group memberships are added once, after all users exist.
			createPermissionsAnonoumous(conn);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			DbClose.close(rs);
			DbClose.close(conn);
		}
	}

	/**
	 * Create a user that is not an administrator.
	 */
	private static void createUser(String name, String email)
	{
		createUser(name,email,false);
	}
	
	/**
	 * Create a user unless the username exists, and mail the login information.
	 * @param isAdmin create admin with global permissions.
	 */
	private static void createUser(String name, String email, boolean isAdmin)
	{
		// The password is generated before the existence check and is discarded if the user
		// already exists.
		String newPassword = encodeNewUserPassword(email);
		Connection conn = null;
		try
		{
			conn = DbConnection.getConnectionLive();
			// The email is the username, and uniqueness is checked by count.
			int countUsers = DbConnection.dLookupInt("COUNT(*)", DbNames.USER, "USERNAME='"+DbConnection.escapeSQL(email)+"'", conn);
			if (countUsers>0)
			{
				return;
			}
			String adminFlag = isAdmin ? "1" : "0";
			// The same password string is inserted here and mailed below.
			String sqlInsert = "INSERT INTO user (Name,EMAIL,USERNAME,PASSWORD,IsAdministrator) VALUES ('" +
				DbConnection.escapeSQL(name) + "','" +
				DbConnection.escapeSQL(email) + "','" +
				DbConnection.escapeSQL(email) + "','" +
				newPassword + "','" +
				adminFlag + "')";

			DbConnection.executeUpdate(sqlInsert,conn);

			//Create permission
			try
			{
				// Permission errors are caught separately, so the user row stays and the mail is
				// still sent.
				createPermission(GROUP_INTERNAL,conn);
				if (isAdmin)
					createPermission(GROUP_ADMINISTRATORS,conn);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			try
			{
				createPermissions(conn);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			DbClose.close(conn);
		}
	
		// The mail is sent even when a database step failed. It is skipped only when the user
		// already existed.
		String lurl = ServletURL.getServerLoginUrl();
		String link = "<a href='"+lurl+"'>"+ lurl + "</a>";
		StringBuilder message = new StringBuilder();
		message.append(inviteEmailPreample);
		message.append("\n");
		message.append("\n");
		message.append("Location: ").append(link).append("\n");
		message.append("Username: ").append(email).append("\n");
		message.append("Password: ").append(newPassword).append("\n");
		message.append("\n");
		message.append("Best regards\n");
		message.append("Tempus Serva test team\n");
		
		String sendEmailTo = email;
		SendMailInterface.sendMessageThreaded(sendEmailTo, inviteEmailSubject, message.toString());
		EventHandler.addEventINFO(EventHandler.DOMAIN_SYNCHRONIZE, "Created user: " + email);
	}
	
	final static int GROUP_ADMINISTRATORS = 1;
	final static int GROUP_INTERNAL = 3;
	
	private static void createPermission(int GroupID, Connection conn) throws SQLException
	{
		// This targets the highest UserID. That is the user just inserted only while no other user
		// row is added in between.
		String sqlInsertPermission = new StringBuilder()
		.append("INSERT INTO usergroupmember (UserID,GroupID,CreatedBy) VALUES ((SELECT MAX(UserID) FROM user),")
		.append(GroupID)
		.append(",1")
		.append(")")
		.toString();
		DbConnection.executeUpdate(sqlInsertPermission,conn);
	}

	/**
	 * The LEFT JOIN with "ID IS NULL" skips existing memberships, so running it again adds no
	 * duplicates.
	 */
	private static void createPermissions(Connection conn) throws SQLException
	{
		// Adds the newest user to each default internal group it is not yet member of
		String sqlInsertPermission =  "INSERT INTO usergroupmember (UserID,GroupID,CreatedBy) "+
										 "SELECT NewEntry.UserID, NewEntry.GroupID, NewEntry.CreatedBy FROM " + 
										 "( SELECT DISTINCT " +
										 "(SELECT MAX(UserID) FROM user) as 'UserID', " + 
										 "DefaultInternalGroupID AS 'GroupID', " +
										 "'1' AS 'CreatedBy' " +
										 "FROM form WHERE DefaultInternalGroupID IS NOT NULL " +
										 ") as NewEntry "+
										 "LEFT JOIN usergroupmember ON NewEntry.UserID = usergroupmember.UserID AND NewEntry.GroupID = usergroupmember.GroupID " +
										 "WHERE usergroupmember.ID IS NULL";
		DbConnection.executeUpdate(sqlInsertPermission,conn);
	}
	/**
	 * Same pattern as createPermissions, but for the fixed UserID 10003 and each form's external
	 * group.
	 */
	private static void createPermissionsAnonoumous(Connection conn) throws SQLException
	{
		// Adds user 10003 to each default external group it is not yet member of
		String sqlInsertPermission =  "INSERT INTO usergroupmember (UserID,GroupID,CreatedBy) "+
										 "SELECT NewEntry.UserID, NewEntry.GroupID, NewEntry.CreatedBy FROM " + 
										 "( SELECT DISTINCT " +
										 "10003 as 'UserID', " + 
										 "DefaultExternalGroupID AS 'GroupID', " +
										 "'1' AS 'CreatedBy' " +
										 "FROM form WHERE DefaultExternalGroupID IS NOT NULL " +
										 ") as NewEntry "+
										 "LEFT JOIN usergroupmember ON NewEntry.UserID = usergroupmember.UserID AND NewEntry.GroupID = usergroupmember.GroupID " +
										 "WHERE usergroupmember.ID IS NULL";
		DbConnection.executeUpdate(sqlInsertPermission,conn);
	}

	private static final SecureRandom passwordRandom = new SecureRandom();

	/**
	 * Generate a random initial password for a new user.
	 * @param email The email of the user the password is generated for.
	 */
	public static String encodeNewUserPassword(String email)
	{
		// Four random bytes as two-digit hex give an 8-character password, e.g. bytes 10,-1,0,127
		// give "0aff007f". The email argument does not affect the result.
		byte[] bytes = new byte[4];
		passwordRandom.nextBytes(bytes);
		StringBuilder result = new StringBuilder();
		for (byte b : bytes)
			result.append(String.format("%02x", b));
		return result.toString();
	}

	/**
	 * Use the webparser tool to get information about the user from the website defined by the email.
	 * 
	 * @return String array of size 2 with index 0 as company name and index 1 as company logo image path.
	 */
	public static String[] getUserCompanyInformation()
	{
		// A default is kept only for a field whose parsing threw. An email without "@" throws from
		// the constructor, which is outside this try.
		String[] result = {"Testuser Tempus Serva", "http://www.formvendor.example/tsLogo_100x100.png"};
		WebpageParser wpp = new WebpageParser(ServerBootParameters.getEmailAddress());
		try
		{
			result[0] = wpp.getCompanyName();
			result[1] = wpp.getCompanyLogo();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Email preample is used in the quickinstall mode.
	 */
	public static String getInviteEmailPreample()
	{
		return inviteEmailPreample;
	}
	
	/**
	 * Get user customizations and apply them.
	 */
	public static void setUserInterfaceOptions(String cName, String cLogo, int LanguageID, int StylesheetID, String invitePreample)
	{
		errorIfNotQuickInstall();
		
		// Update the invite email preample.
		inviteEmailPreample = invitePreample;
		String customHeader = 
				"<html xmlns=\"http://www.w3.org/1999/xhtml\" dir=\"ltr\">\n"+
				"<head>\n"+
				"<title>" + cName + "</title>\n"+
				Wrapper.mobileEnabling + 
				"</head>\n"+
				"<body>\n"+ 
				"<img class='tsQuickstartLogo' src='" + cLogo + "'>\n"+
				"<div class='tsQuickstartPage'>\n"+ 
				"";

		String customFooter = "<p class='tsQuickstartWarning'>Note: This is a Tempus Serva test server. The data in the system is NOT backed up, "+
			"and communication with the server is NOT encrypted.</p>\n</div>\n</body>\n</html>";

		// The values are escaped because they go inside SQL string literals, and the header
		// contains quotes.
		String sqlCreateWrapper = "INSERT INTO guiwrapper (Name,Header,Footer) VALUES ('"+
			DbConnection.escapeSQL(cName) + "','"+
			DbConnection.escapeSQL(customHeader) + "','"+
			DbConnection.escapeSQL(customFooter)+"')";
		
		// These are set before savePolicies so they are saved together with the new wrapper id.
		Policy.defaultLanguageID=LanguageID;
		Policy.defaultStylesheetID=StylesheetID;

		Connection conn = null;
		try
		{
			conn = DbConnection.getConnectionLive();
			DbConnection.executeUpdate(sqlCreateWrapper,conn);
			// The latest WrapperID is taken as the wrapper inserted just above.
			Policy.defaultWrapperID = DbConnection.dLookupLastRecordID("guiwrapper", "WrapperID", conn);
			PolicyHandler.savePolicies(conn, true);
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			DbClose.close(conn);
		}
	}

	
	public static void main(String[] args)
	{
		Policy.allowQuickInstall = true;
		DbConnection.setConnectionInformation(1, "localhost", "gruppenet", "gruppenettest", "root", "DB_PASSWORD");
		Policy.connectionPoolActive = false;
		createQuickInstallSolutions();
	}
}
