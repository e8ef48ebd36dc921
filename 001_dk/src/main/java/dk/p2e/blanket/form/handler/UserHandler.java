/*
 * Manages user accounts. It creates users and binds them to groups, generates random passwords and
 * stores their hashes, mails the plain password in a welcome or reset message, and records login,
 * logout and password-strength events. Methods work on a JDBC connection passed in by the caller;
 * the overloads without one open a live connection and close it afterwards. Within this class,
 * randomizeUserPassword is the one place a password is generated, hashed and written, and mail is
 * only composed once it returns a non-null password. Many failures are logged through EventHandler
 * or printed and then swallowed, so callers get null, 0 or nothing back.
 */
package dk.p2e.blanket.form.handler;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.queries.NamedQuery;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.SecurityEncrypt;
import dk.p2e.blanket.form.SecurityPassword;
import dk.p2e.blanket.form.TagNames;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.blanket.form.server.ServletURL;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.AeSimpleMD5;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;

public class UserHandler
{
	/**
	 * Keys of the mail templates in the system configuration; getWelcomeMessage and
	 * getResetMessage read them through the server resource cache.
	 */
	static final String configWelcome = "Template.WelcomeUser";
	static final String configPasswordReset = "Template.PasswordReset";

	/**
	 * Integer.parseInt throws NumberFormatException if the lookup result is not numeric; there is
	 * no fallback value.
	 */
	public static int getHighestUserID(Connection conn)
	{
		return Integer.parseInt(DbConnection.dLookup("MAX(UserID)", "user", "", conn));
	}
	
	

	/**
	 * Return all users member of a particular group. Empty array will be returned if group has no members or is non-existant.
	 * @param GroupID
	 * @return array of user IDs, null on error
	 */
	public static int[] getUsersFromGroup(int GroupID, Connection conn)
	{
		// DISTINCT makes a user listed twice in the group appear once in the result.
		String sql = "SELECT DISTINCT UserID FROM " + DbNames.USERGRUPPE + " WHERE GroupID = " + GroupID;
		java.sql.ResultSet rs = null;
		try
		{
			rs = conn.createStatement().executeQuery(sql);
			// Collects boxed Integers first, because the row count is unknown; they are unboxed
			// into the int array below.
			java.util.ArrayList array = new java.util.ArrayList();
			while (rs.next())
			{
				array.add(rs.getInt(1));
			}
			int[] ints = new int[array.size()];
			for (int i=0;i < ints.length;i++)
			{
				ints[i] = ((Integer)array.get(i)).intValue();
			}
			return ints;
		}
		catch (Exception e)
		{
			// Any failure gives null, which callers can tell apart from the empty array returned
			// for a group with no rows.
			e.printStackTrace();
			return null;
		}
		finally
		{
			DbClose.close(rs);
		}
	}

	/**
	 * Randomize the user password.
	 */
	public static void resetPassword( String toEmail)
	{
		// Opens its own live connection for the reset and closes it after the delegate returns;
		// the delegate logs its own errors.
		Connection conn = DbConnection.getConnectionLive();
		resetPassword(toEmail, conn);
		DbClose.close(conn);
	}

	public static void resetPasswordAndSendWelcome( String toEmail, String username)
	{
		// Same wrapper pattern as resetPassword(String), around the welcome-mail variant.
		Connection conn = DbConnection.getConnectionLive();
		resetPasswordAndSendWelcome(toEmail, username, conn);
		DbClose.close( conn );
	}

	public static boolean existsUser( String username, Connection conn)
	{
		// Depends on getUserID yielding 0 for an unknown username, so any positive ID counts as
		// existing.
		return (getUserID(username, conn) > 0);
	}
	
	
	/**
	 * Return the userID of the user having the supplied username.
	 * @param username
	 * @return user ID, 0 if user does not exist.
	 */
	public static int getUserID( String username, Connection conn)
	{
		// The username is passed through escapeSQL before it is placed inside the quoted
		// criterion.
		return DbConnection.dLookupInt("UserID", "user", "USERNAME='" + DbConnection.escapeSQL(username) + "'", conn);
	}
	
	
	public static void addGroupToUser( int UserID, int GroupID, Connection conn) throws java.sql.SQLException
	{
		// Records Policy.accountSystemUserID as the creator when the caller gives none.
		addGroupToUser(UserID, GroupID, Policy.accountSystemUserID, conn);
	}
	public static void addGroupToUser( int UserID, int GroupID, int CreatedByUserID, Connection conn) throws java.sql.SQLException
	{
		String sqlAddGroupPermission = "INSERT INTO usergroupmember (UserID,GroupID,CreatedBy) VALUES (" + UserID + "," + GroupID + "," + CreatedByUserID + ")";
		DbConnection.executeUpdate(sqlAddGroupPermission, conn);		
	}
	
	
	
	public static int addUser( 
			String fullname
			, String email
			, Connection conn) throws java.sql.SQLException
	{
		// The e-mail address doubles as the username, so a user created this way logs in with the
		// e-mail.
		return addUser(email, fullname, email, conn);			
	}
	public static int addUser( 
				String username
				, String fullname
				, String email
				, Connection conn) throws java.sql.SQLException
	{
		// Inserts the row, sets a first password and sends the welcome mail, then finds the new ID
		// by username. The result is 0 if that lookup finds nothing.
		String sqlAddUser = "INSERT INTO user (Name,EMAIL,USERNAME) VALUES ('" + DbConnection.escapeSQL(fullname) + "','" + DbConnection.escapeSQL(email) + "','" + DbConnection.escapeSQL(username) + "')";
		DbConnection.executeUpdate(sqlAddUser, conn);
		// newUserPassword catches its own errors, so the user row stays even when setting the
		// password or mailing fails.
		newUserPassword(username, email, conn);	

		return getUserID(username, conn);		
	}


	/**
	 * Do basic checks on the new user creation. If succes, then bind user to a new exclusive group, else deactivate the user.
	 */
	public static void failsafeUserCreation(String username, String newExclusiveGroup)
	{
		Connection conn = DbConnection.getConnectionLive();
		try
		{
			int newUserID = getUserID(username, conn);
			// Raising SQLException here sends control to the catch block, which deactivates the
			// account.
			if (newUserID == 0) throw new java.sql.SQLException("New user not found");
			
			String insertExclusiveGroup = "INSERT INTO usergroup (Groupname,IsExclusive) VALUES ('" +DbConnection.escapeSQL(newExclusiveGroup)+ "',1)";
			DbConnection.executeUpdate(insertExclusiveGroup, conn);
			// The new group's ID is found again by its name rather than taken from the insert.
			int newGroupID = DbConnection.dLookupInt("GroupID", "usergroup", "Groupname='" + DbConnection.escapeSQL(newExclusiveGroup) + "'", conn);
			if (newGroupID == 0) throw new java.sql.SQLException("New exclusive group not found");
			
			// Policy flags become the 0/1 values written to the role columns.
			String handler = Policy.safeCreateIsDatahandler ? "1" : "0";
			String creator = Policy.safeCreateIsUserCreator ? "1" : "0";
			String bindUserAnSetRoles = "UPDATE user SET ExclusiveGroup=" + newGroupID + ", IsDataHandler="+handler+", IsUserEditor="+creator+" WHERE UserID=" + newUserID;
			DbConnection.executeUpdate(bindUserAnSetRoles, conn);

			// Membership in the user's own exclusive group is added only when advanced group
			// security is on.
			if (Policy.doAdvancedGroupSecurity) addGroupToUser(newUserID, newGroupID, conn);			
			
			// Up to two extra default groups from Policy; a value of 0 or less means none.
			if (Policy.safeCreateAddGroup1 > 0) addGroupToUser(newUserID, Policy.safeCreateAddGroup1, conn);
			if (Policy.safeCreateAddGroup2 > 0) addGroupToUser(newUserID, Policy.safeCreateAddGroup2, conn);

			// The username is also used as the mail address, which fits accounts whose username is
			// their e-mail. Errors here are logged inside the call and do not trigger
			// deactivation.
			resetPasswordAndSendWelcome(username, username, conn);
		}
		catch (java.sql.SQLException ex)
		{
			// Only SQLException leads here. Other exceptions pass to the caller after the finally
			// block closes the connection.
			try
			{
				// Disable user account if something goes wrong.
				String deactivateUser = "UPDATE user SET IsActive=0 WHERE EMAIL='" + DbConnection.escapeSQL(username) + "' OR USERNAME='" + DbConnection.escapeSQL(username) + "'";
				// Matches both EMAIL and USERNAME because the value may be either.
				DbConnection.executeUpdate(deactivateUser, conn);
			}
			catch (Exception e) { }
		}
		finally
		{
			DbClose.close(conn);
		}
	}


	public static void newUserPassword(String username, String toEmail, Connection conn)
	{
		try
		{
			// With a null address no password is set and no mail is sent; only the creation event
			// is logged.
			if (toEmail != null)
			{
				String password = randomizeUserPassword(toEmail, true, conn);
				// A null password means no row was updated or an error occurred. Throwing skips
				// the mail and the INFO event and logs an error instead.
				if (password == null) throw new Exception("No valid password could be set");
				sendWelcomeMessage(toEmail, username, password, conn);
			}
			EventHandler.addEventINFO(EventHandler.DOMAIN_SECURITY, "New user created: " + username + "(" + toEmail + ")");
		}
		catch (Exception ex)
		{
			EventHandler.addEventERROR(EventHandler.DOMAIN_SECURITY, "Failed to notify new user (" + toEmail + ")", null, ex);				
		}		
	}

	/**
	 * Construct the login/password mail
	 * @param username
	 * @param password
	 */
	private static String getWelcomeMessage( String username, String password, Connection conn)
	{
		// String.replace substitutes every occurrence of each tag literally; tags that are absent
		// from the template are left alone.
		String messageTemplate = ServerRessources.getCache(true).getSystemConfigurationValue(configWelcome, conn);
		return messageTemplate
					.replace(TagNames.APPLICATION, Policy.applicationDisplayName)
					.replace(TagNames.USERNAME, username)
					.replace(TagNames.PASSWORD, password)
					.replace(TagNames.LOGINURL, ServletURL.getServerLoginUrl())
					;
	}

	private static String getResetMessage( String password, Connection conn)
	{
		// Unlike the welcome template, only the password and login URL tags are filled.
		String messageTemplate = ServerRessources.getCache(true).getSystemConfigurationValue(configPasswordReset, conn);
		return messageTemplate
					.replace(TagNames.PASSWORD, password)
					.replace(TagNames.LOGINURL, ServletURL.getServerLoginUrl())
					;
	}


	public static void sendWelcomeMessage( String toEmail, String username, String password, Connection conn)
	{
		String mail = getWelcomeMessage(username, password, conn);

		// Newlines become <br> tags in the message body. The send call's result, if any, is not
		// checked, so the event below records the hand-off.
		SendMailInterface.sendMessageThreaded(toEmail, mail.replaceAll("\n", "<br>"));
		EventHandler.addEventINFO(EventHandler.DOMAIN_SECURITY, "Welcome mail sent to (" + toEmail + ")");
	}

	public static void resetPasswordAndSendWelcome( String toEmail, String username, Connection conn)
	{
		try
		{
			// A null address does nothing at all, not even a log event.
			if (toEmail != null)
			{
				// isNew false selects the query for an existing account, but the mail uses the
				// welcome template, not the reset template.
				String password = randomizeUserPassword(toEmail, false, conn);
				if (password != null)
				{
					String mail = getWelcomeMessage(username, password, conn);				
					SendMailInterface.sendMessageThreaded(toEmail, mail.replaceAll("\n", "<br>"));					
					EventHandler.addEventINFO(EventHandler.DOMAIN_SECURITY, "Password reset SUCCES for: " + toEmail);
				}
				else	EventHandler.addEventINFO(EventHandler.DOMAIN_SECURITY, "Password reset FAILED for: " + toEmail);
			}
		}
		catch (Exception ex)
		{
			EventHandler.addEventERROR(EventHandler.DOMAIN_SECURITY, "Failed to send new password to user (" + toEmail + ")", null, ex);				
		}		
	}
	

	public static void resetPassword( String toEmail, Connection conn)
	{
		// Declared outside the try so the catch block can print whatever message was built.
		String mail = null;
		try
		{
			if (toEmail != null)
			{
				String password = randomizeUserPassword(toEmail, false, conn);
				if (password != null)
				{
					mail = getResetMessage(password, conn);
					
					// With this flag set, the mail is sent synchronously so a failed send can be
					// detected and thrown into the catch. Otherwise it is sent threaded and its
					// outcome is not checked.
					if (Policy.logPasswordOnMailFailure)
					{
						boolean succes = SendMailInterface.sendMessage(toEmail, "Password reset", mail.replaceAll("\n", "<br>"));
						if (! succes) throw new Exception("Error sendeing password reset information. Write to logs.");
					}
					else
					{
						SendMailInterface.sendMessageThreaded(toEmail, mail.replaceAll("\n", "<br>"));
					}
					
					EventHandler.addEventINFO(EventHandler.DOMAIN_SECURITY, "Password reset SUCCES for: " + toEmail);
				}
				else	EventHandler.addEventINFO(EventHandler.DOMAIN_SECURITY, "Password reset FAILED for: " + toEmail);
			}
		}
		catch (Exception ex)
		{
			EventHandler.addEventERROR(EventHandler.DOMAIN_SECURITY, "Failed to send new password to user (" + toEmail + ")", null, ex);
			
			if (Policy.logPasswordOnMailFailure)
			{
				Systemout.println("-----------------------------------------------------------");
				// Prints the composed message, which contains the new password. It prints null if
				// the failure happened before the message was built, for example in the template
				// lookup.
				Systemout.println(mail);
				Systemout.println("-----------------------------------------------------------");
			}
		}		
	}


	/**
	 * Change user password. Return new plain-text password if succes, OR null if failure.
	 */
	private static String randomizeUserPassword( String toEmail, boolean isNew, Connection conn)
	{
		PreparedStatement ps = null;
		try
		{
			String password = getRandomPassword();
			// Only the hash is written to the database; the plain password is returned so the
			// caller can mail it.
			String passwordHash = SecurityEncrypt.encryptPassword(password);

			String sql = isNew ? NamedQuery.userPasswordResetNew : NamedQuery.userPasswordResetOld;
			ps = conn.prepareStatement(sql);
			ps.setString(1, passwordHash);
			// The e-mail is lower-cased before it is bound. A null address throws here, is caught
			// below, and yields null.
			ps.setString(2, toEmail.toLowerCase());
			ps.execute();

			// An update count of 0 means no account matched, so no password was stored and null
			// signals failure.
			if (ps.getUpdateCount() <= 0) return null;
			return password;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			DbClose.close(ps);
		}
	}


	/**
	 * Return a random password.
	 */
	public static String getRandomPassword() throws Exception
	{
		// Under password requirements, generation is delegated to SecurityPassword. Otherwise the
		// password is the first 8 characters of the MD5 string of a SecureRandom long.
		if (Policy.passwordRequirements) return SecurityPassword.getRandomPassword();
		
		long randomSeed = new SecureRandom().nextLong();
		return AeSimpleMD5.MD5( randomSeed+"" ).substring(0, 8);
	}

	public static void copyMembershipToHistory( int MemberRecordID, int UserID)
	{
		Connection conn = DbConnection.getConnectionLive();
		PreparedStatement st = null;
		try
		{
			// Opens its own connection; the history query takes the user ID first and the
			// membership record ID second.
			st = conn.prepareStatement(NamedQuery.usergrouphistoryCreate);
			st.setInt(1, UserID);
			st.setInt(2, MemberRecordID);
			st.execute();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			DbClose.close( conn, st );
		}
	}


	public static void updateLoginFailure( int UserID, Connection conn)
	{
		try
		{			
			DbConnection.executePreparedUpdate(NamedQuery.updateLoginFailure, UserID, conn);
		}
		catch (Exception e) {}
	}

	public static void updateLoginSuccess( int UserID, String ipAddress, Connection conn)
	{
		// A null IP is stored as an empty string.
		if (ipAddress == null) ipAddress = "";
		try
		{			
			// The two updates are in separate try blocks, so the login entry is still inserted if
			// the success update fails. Errors are ignored and the caller gets no signal.
			DbConnection.executePreparedUpdate(NamedQuery.updateLoginSuccess, UserID, conn);
		}
		catch (Exception e) {}
		try
		{			
			DbConnection.executePreparedUpdate(NamedQuery.insertLoginEntry, UserID, ipAddress, conn);
		}
		catch (Exception e) {}
	}
	
	public static void updatePasswordStrength( int UserID, boolean isStrong, Connection conn)
	{
		try
		{
			// Chooses between two fixed queries instead of binding the flag as a parameter.
			String setStrengthQuery = isStrong ? NamedQuery.strongPasswordT : NamedQuery.strongPasswordF;
			DbConnection.executePreparedUpdate(setStrengthQuery, UserID, conn);
		}
		catch (Exception e) 
		{
		}
	}

	public static void updateLogout( int UserID, Connection conn)
	{
		try
		{
			DbConnection.executePreparedUpdate(NamedQuery.updateLogout, UserID, conn);
		}
		catch (Exception e) {}
	}
	
}
