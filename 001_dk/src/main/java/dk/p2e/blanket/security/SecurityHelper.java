/*
 * Authenticates a login either against the stored password or against LDAP, chosen by Policy flags
 * and by whether the stored user carries an LDAP name. It can also create an unknown user from
 * LDAP when its LDAP groups match system groups. login loads the account into the user field, and
 * the private handlers read and update that field, so they only work after login has set it.
 * Afterwards login records the success, or counts the failure or resets the password, and returns
 * the user or null.
 */
package dk.p2e.blanket.security;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.handler.UserHandler;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Helper class to facilitate authentication and lookup security towards LDAP server
 * This class is GUI neutral, and can be extended as required.
 */
public class SecurityHelper {

    /**
     * The account being logged in; each login call replaces it, so it holds the most recent one.
     */
    User user;
    /**
     * Every database call here uses this connection, and this class never closes it; main shows
     * the caller closing it.
     */
    Connection conn;

    public SecurityHelper(Connection conn) {
        this.conn=conn;
    }

    /**
     * Main entry function for authenticating users
     * @param username Username
     * @param password Case-sensitive password string
     * @param ipAddress IP standard format for login audit purposes
     * @param skipAuthentication do not check password, only membership. DANGEROUS!
     * @return User object, or null if authentication failed
     */
    public User login(String username, String password, String ipAddress, boolean skipAuthentication) {
        // The User constructor leaves UserID at 0 when no active row matches, which sends the
        // login to the unknown-user branch below.
        user = new User(username,conn);
        boolean authenticated=false;
        if (user.getUserID()>0) {
            // user record found
            if (Policy.ldapAuthentication && user.isLDAP()) {
                authenticated = handleExistingUserLDAP(password,skipAuthentication);
            } else {
                authenticated = handleExistingUserDB(password,skipAuthentication);
            }
        } else {
            // user unknown to system
            if (Policy.ldapAuthentication && Policy.ldapCreateUsers) {
                // Unless both LDAP flags are set, an unknown name is rejected outright and
                // authenticated stays false.
                authenticated = handleUnknownUser(password,skipAuthentication);
            }
        }
        if (authenticated) { // User log in succesfull
            if (Policy.debugLoginResults) {
                Systemout.println("User '"+username+"' was succesfully authenticated");
            }
            // For a newly created LDAP user, saveToDb inside handleUnknownUser has already filled
            // in this UserID.
            UserHandler.updateLoginSuccess(user.UserID,ipAddress,conn);
        } else { // Log in failed
            if (Policy.debugLoginResults) {
                Systemout.println("User '"+username+"' failed authentication");
            }
            // The count is the one loaded before this attempt, and testPassword already refuses
            // once it reaches the limit. With a limit of 3: at a stored count of 3 the password is
            // refused and the counter goes to 4. On the next failure 4 > 3, so with auto-reset on
            // the password is reset by email instead of being counted.
            if (user.failedAttempts > Policy.securityLoginFailedAttempts && Policy.securityLoginFailedAutoReset) {
                // auto-reset password at max attempts limit
                UserHandler.resetPassword(user.email,conn);
            } else {
                // otherwise increment failed attempts counter
                UserHandler.updateLoginFailure(user.UserID,conn);
            }
            EventHandler.addEventINFO(EventHandler.DOMAIN_SECURITY,"User login failed for '"+username+"' ");
        }
        if (authenticated) {
            return user;
        } else {
            return null;
        }
    }

    private boolean handleExistingUserDB(String password, boolean skipAuthentication) {
        // testPassword runs before the skip flag is checked, so even a skipped check may store a
        // legacy hash again in the current format through updateUserPassword.
        if (user.testPassword(password) || skipAuthentication) {
            return true;
        } else {
            return false;
        }
    }

    private boolean handleExistingUserLDAP(String password, boolean skipAuthentication) {
        boolean result=false;
        try {
            // Groups are synchronised only after a successful LDAP check. A failure during the
            // sync is printed and does not change the result.
            result=authenticateLDAP(user.username, password,skipAuthentication);
            if (result) {
                try {
                    Hashtable groupsLDAP = InterfaceLDAP.showGroupsForUser(user.username);
                    Vector groupsUser = GroupHelper.loadGroupsUser(user.UserID, conn);
                    if (Policy.ldapMaintainGroupsOnLogon) {
                        deleteRemovedGroupsLDAP(groupsLDAP,groupsUser);
                        addAddedGroupsLDAP(groupsLDAP,groupsUser);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            // Only an exception from LDAP reaches this fallback; a plain rejection by validateUser
            // returns false without trying the database.
            if (Policy.ldapAuthenticationFallback) {
                Systemout.println("Server using fallback authentication");
                result = handleExistingUserDB(password,skipAuthentication);
            }
        }
        // Keeps the local password in step with LDAP so a later fallback can succeed. It is
        // skipped under skipAuthentication, since no password was checked, and when the stored
        // password already matches.
        if (result && Policy.ldapAuthenticationFallback && !skipAuthentication) {
            if (!user.testPassword(password)) {
                user.setPassword(password); // set password
                try {
                    user.saveToDb(conn); // store password in database for fallback authentication
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }           
        }
        return result;
    }

    /**
     * Exceptions from InterfaceLDAP pass through to the caller, which decides whether to fall
     * back.
     */
    private boolean authenticateLDAP(String username, String password, boolean skipAuthentication) throws Exception {
        if (skipAuthentication) { // Dangerous, just validate user without checking password
            return true;
        }
        return InterfaceLDAP.validateUser(username, password);
    }

    private void deleteRemovedGroupsLDAP(Hashtable groupsLDAP, Vector groupsUser) {
        try {
            // Removes the groups the user holds locally that LDAP no longer reports. Errors are
            // printed and the login goes on.
            Vector groupsToDelete = GroupHelper.removedGroupsLDAP(groupsLDAP, groupsUser);
            GroupHelper.removeGroupMembership(user.UserID, groupsToDelete, conn);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void addAddedGroupsLDAP(Hashtable groupsLDAP, Vector groupsUser) {
        try {
            Vector allGroups=GroupHelper.loadGroupsAll(conn);
            // New memberships are worked out from the LDAP groups, every system group and the
            // user's current groups, then added.
            Vector newGroups=GroupHelper.newGroupsLDAP(groupsLDAP,allGroups,groupsUser);
            GroupHelper.addGroupMembership(user.UserID, newGroups,conn);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean handleUnknownUser(String password, boolean skipAuthentication) {
        try {
            Vector groupsSystem = GroupHelper.loadGroupsAll(conn);
            // authenticate
            if (authenticateLDAP(user.username, password, skipAuthentication)) {
                // load groups and validate
                Hashtable groupsLDAP = InterfaceLDAP.showGroupsForUser(user.username);
                Vector groupsMatchingLDAP = GroupHelper.matchGroupsLDAP(groupsLDAP, groupsSystem);
                // The LDAP user is stored only when GroupHelper.allowCreate accepts the matched
                // groups; otherwise the login fails.
                if (GroupHelper.allowCreate(groupsMatchingLDAP)) {
                    // create object and save
                    user.setProperties(InterfaceLDAP.showUserInformation(user.username));
                    // isExisting is false here, so this inserts the row and reads the new UserID
                    // back. The group assignment and updateLoginSuccess depend on that ID.
                    user.saveToDb(conn); // no password field at this point
                    EventHandler.addEventINFO(EventHandler.DOMAIN_SECURITY,"User created '"+user.fullname+"' > "+user.username);
                    // add user to groups and return
                    GroupHelper.addGroupMembership(user.getUserID(), groupsMatchingLDAP,conn);
                    return true;
                } else {
                    // no matching groups: the user is not stored, only the attempt is logged
                    EventHandler.addEventINFO(EventHandler.DOMAIN_SECURITY,"User created without gorups '"+user.fullname+"' > "+user.username);
                }
            } else {
                Systemout.println("New user could not be validated");
            }
        } catch (Exception ex) {
            // Any exception, LDAP errors included, ends in false; unknown users get no database
            // fallback.
            EventHandler.addEventINFO(EventHandler.DOMAIN_SECURITY,"User validation failed");
        }
        return false;
    }

    public static void main(String[] args) {
        new DbConnection();
        Connection conn=DbConnection.getConnectionLive();
        SecurityHelper s = new SecurityHelper(conn);
        s.login("Administrator", "PASSWORD_PLACEHOLDER", "127.0.0.1",false);
        try {
            conn.close();
        } catch (SQLException ex) {
        }
    }


}
