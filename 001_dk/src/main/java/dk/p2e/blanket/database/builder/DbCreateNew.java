/*
 * Sets up an application's databases on first start when no working connection pool is found.
 * createDatabasesIfNeeded connects with install credentials, creates live, test and base schemas,
 * and creates a dedicated database user with a random password. It then reconnects as that user to
 * populate data and views, patch policy and admin rows, and write a server datasource file. Schema
 * names and credentials are kept in instance fields shared by these steps. A message built along
 * the way is published through MaintenenceWarning.
 */
package dk.p2e.blanket.database.builder;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.changes.DbViewHandler;
import dk.p2e.blanket.database.changes.ScriptInterface;
import dk.p2e.blanket.form.Naming;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.server.MaintenenceWarning;
import dk.p2e.blanket.form.server.ServerInstance;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.AeSimpleMD5;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

public class DbCreateNew {
	/**
	 * Start of the published message. Each later step appends an "<li>" item to it.
	 */
	final public static String creationWarning = "New database running in install mode: Please setup connection pools, and reboot the server when you are done.";

	/**
	 * Filled in by createDatabasesIfNeeded: host and credentials from install values, schema names
	 * from the application name.
	 */
	String dbHost, dbUser, dbPass;
	String dbLiveName, dbTestName, dbBaseName;

	/**
	 * Check for content :
	 *  - Connection pool, if avaliable - use that
	 *  - User:Pass, create databases, a database user and a datasource definition
	 *  - Database already there, tell to reboot/configure connection pool
	 */
	public void createDatabasesIfNeeded(String applicationName, Hashtable<String, String> overloadedValues, String serverProductName) {
		// TEST connection pool (live)
		if (isConnectionPoolWorking()) {
			Systemout.printserver("Database pool found: Abort install mode");
			return;
		}
		
		dbHost = overloadedValues.get("Install.DatabaseHostname");
		dbUser = overloadedValues.get("Install.DatabaseUsername");
		dbPass = overloadedValues.get("Install.DatabasePassword");
		
		// If any of the three is missing, the method returns without connecting or setting a
		// message.
		if (dbHost == null || dbUser == null || dbPass == null) {
			// Pretend nothing has happened
			return ;
		}
		
		Connection conn = null;
		try {
			StringBuilder loginMessage = new StringBuilder(creationWarning);

			String schmeaPrefix = applicationName.toLowerCase();
			// Schema names come from the lower-cased application name, for example "Shop" gives
			// shoplive, shoptest and shopbase; "LanlaRex" uses the prefix "ts" instead.
			if (applicationName.equals("LanlaRex")) { schmeaPrefix = "ts"; }
			dbLiveName = schmeaPrefix+"live";
			dbTestName = schmeaPrefix+"test";
			dbBaseName = schmeaPrefix+"base";
	
			// Pool use is switched off and the install account is registered before the connection
			// below is opened.
			Policy.connectionPoolActive = false;
			DbConnection.setConnectionInformation(DbConnection.DATABASE_MYSQL, dbHost, "", "", dbUser, dbPass);
			conn = DbConnection.getConnectionLive();
			
			// Only create the databases if they are not there yet
			boolean firstRun = true;
			
			// If the live database already exists, skip creation
			try {
				// This query succeeds only if the live schema exists, which means creation is
				// skipped but the message is still published. Any failure, not only a missing
				// schema, is treated as a first run.
				conn.createStatement().executeQuery("SHOW TABLES FROM "+dbLiveName);
				String m = "Databases were not created: Is this a server reboot ?";
				loginMessage.append("<li>").append(m);
				Systemout.printserver(m);
				
				firstRun = false;
			} catch (Exception e) {
				// Mark the connection pool as inactive
				overloadedValues.put(Naming.getFullnamePolicy("connectionPoolActive"), "false");
				firstRun = true;
			}
		
			// Actually create the databases and install base schema
			if (firstRun) {
				// No SQL debug output during creation
				Policy.debugQuerySQL = false;
				Systemout.printserver("Starting database creation ...");
				// A failure here reaches the outer catch and becomes an Error.
				ScriptInterface.createCleanDb(conn, dbLiveName, dbTestName, dbBaseName);
				Policy.debugQuerySQL = true;
				
				// Create a dedicated database user
				String newUsername = dbUser;
				String newPassword = dbPass;
				try {
					Systemout.printserver("Starting database user creation ...");
					// For example "Shop" gives the user "tsshop". The password is the first 15
					// characters of AeSimpleMD5.SafeMD5 applied to a random long's decimal text.
					newUsername = "ts"+applicationName.toLowerCase();
					newPassword = AeSimpleMD5.SafeMD5(new SecureRandom().nextLong() + "").substring(0, 15);
					String myHostname = "localhost";
					if (overloadedValues.containsKey("Install.ServerHostname")) {
						myHostname = overloadedValues.get("Install.ServerHostname");
					}
					createNewDbUser(applicationName, dbLiveName, dbTestName, dbBaseName, newUsername, newPassword, myHostname, conn);
					String m = "A new database user was created: "+newUsername+"@"+myHostname;
					loginMessage.append("<li>").append(m);
					Systemout.printserver(m);
				} catch (Exception e) {
					DbClose.close(conn);
					e.printStackTrace();
					Systemout.printserver("Cannot create new application user - please check permissions for "+dbUser);
					// Error is not an Exception, so it skips the outer catch and reaches the
					// caller directly. The finally block still closes the connection.
					throw new Error();
				}
				
				try {
					Systemout.printserver("Testing new user ...");
					// Registers the new user with the real schema names. The install-account
					// connection is closed before the new one is opened, and the query proves the
					// grants work.
					DbConnection.setConnectionInformation(DbConnection.DATABASE_MYSQL, dbHost, dbLiveName, dbTestName, newUsername, newPassword);
					DbClose.close(conn);
					conn = DbConnection.getConnectionLive();
					conn.createStatement().executeQuery("SHOW TABLES FROM "+dbLiveName);
					
					Systemout.printserver("Running in context of the new user");
				} catch (Exception e) {
					DbClose.close(conn);
					e.printStackTrace();
					Systemout.printserver("New user "+newUsername+" not working as expected");
					throw new Error();
				}
				
				// Now (re)using the new username
				Policy.debugQuerySQL = false;
				Systemout.printserver("Starting database population ...");
				// Population and view building run as the new user.
				ScriptInterface.populateDb(conn, dbLiveName, dbTestName, dbBaseName);
				Systemout.printserver("Building views ...");
				DbViewHandler.updateDatabase(conn);
				Policy.debugQuerySQL = true;

				// Correct some values in the metadata
				try {
					Systemout.printserver("Stating configuration correction ...");
					DbConnection.executePreparedUpdate(
							"UPDATE systempolicy SET PolicyValue=? WHERE PolicyName='applicationName'",
							applicationName, conn);
					DbConnection.executePreparedUpdate(
							"UPDATE systempolicy SET PolicyValue=? WHERE PolicyName='applicationDisplayName'",
							applicationName, conn);
					DbConnection.executePreparedUpdate(
							"UPDATE systempolicy SET PolicyValue=? WHERE PolicyName='dbNameBase'",
							dbBaseName, conn);
					
					// Update Admin password & email
					if (overloadedValues.containsKey("Install.AdminPassword")) {
						String adminPassword = overloadedValues.get("Install.AdminPassword");
						DbConnection.executePreparedUpdate(
								"UPDATE user SET PASSWORD=? WHERE UserID=1",
								adminPassword, conn);
					}
					if (overloadedValues.containsKey("Install.AdminEmail")) {
						String adminEmail = overloadedValues.get("Install.AdminEmail");
						DbConnection.executePreparedUpdate(
								"UPDATE user SET EMAIL=? WHERE UserID=1",
								adminEmail, conn);
					}
				} catch (Exception ee) { 
					ee.printStackTrace();
					Systemout.printserver("Configuration correction failed");
				}
				
				Systemout.printserver("Writing datasource definitions ...");
				try {
					// A null product name gives a null builder. The resulting exception is caught
					// below and logged as a datasource failure.
					DatasourceBuilder dsb = DatasourceBuilderFactory.getDatasourceBuilder(serverProductName);
					String result = dsb
							.writeNewDatasource(applicationName, dbHost, 
												dbLiveName, dbTestName, 
												newUsername, newPassword);

					// The absolute path of the written file is added to the message.
					loginMessage.append("<li>").append(result);
					Systemout.printserver(result);
				} catch (Exception e) {
					e.printStackTrace();
					Systemout.printserver("Datasource creation failed");
				}
			}

			// Reached both after creation and when the live schema already existed.
			MaintenenceWarning.setMessage(loginMessage.toString());

		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			throw new Error("No database was found, and creation process failed");
		} finally {
			// Closes whichever connection is current, which after the user switch is the new
			// user's.
			DbClose.close(conn);
		}
	}

	/**
	 * Check if the connection pool is working
	 */
	private boolean isConnectionPoolWorking() {
		Connection testConn = null;
		try {
			testConn = DbConnection.getPooledConnection("LanlaRexLive");
			if (testConn != null) {
				// The pool counts as working only if a connection is obtained and the user table
				// has at least one row. Any exception means not working.
				int test = DbConnection.dLookupInt("COUNT(*)", DbNames.USER, "", testConn);
				if (test > 0) {
					EventHandler.addEventINFO(EventHandler.DOMAIN_ENGINE, "Please remove Install.Active property");
					return true;
				}
			}
		} catch (Exception e) {
			// Do nothing (none working pool)
		}
		finally {
			DbClose.close(testConn);
		}
		return false;
	}

	
	/**
	 * Creates the account, grants all rights on each of the three schemas, then flushes
	 * privileges, all over the given connection. Any SQLException propagates, and statements that
	 * already ran are not undone, so if the user already exists, CREATE USER fails before any
	 * grant.
	 */
	public void createNewDbUser(String applicationName, String dbLiveName, String dbTestName, String dbBaseName, String dbUser, String dbPass, String myHostname,
			Connection conn) throws SQLException {
		conn.createStatement().executeUpdate("CREATE USER '"+dbUser+"'@'"+myHostname+"' IDENTIFIED BY '"+dbPass+"';");
		conn.createStatement().executeUpdate("GRANT ALL ON "+dbLiveName+".* TO '"+dbUser+"'@'"+myHostname+"';");
		conn.createStatement().executeUpdate("GRANT ALL ON "+dbTestName+".* TO '"+dbUser+"'@'"+myHostname+"';");
		conn.createStatement().executeUpdate("GRANT ALL ON "+dbBaseName+".* TO '"+dbUser+"'@'"+myHostname+"';");
		conn.createStatement().executeUpdate("FLUSH PRIVILEGES;");
	}
	
	/**
	 * Runs the installer against a local server with fixed install values and a JBoss product
	 * name.
	 */
	public static void main(String[] args) {
		ServerInstance.setPath("C:\\Projekter\\SharedForms\\sfwServlets\\web\\");

		Hashtable<String, String> param = new Hashtable<String, String>();
		param.put("Install.DatabaseHostname", "localhost");
		param.put("Install.DatabaseUsername", "tsroot");
		param.put("Install.DatabasePassword", "<db-password>");
		String applicationName = "BetaTeam";

		try {
			DbCreateNew v = new DbCreateNew();
			v.createDatabasesIfNeeded(applicationName, param, "Jboss");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
