package dk.p2e.blanket.security;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.util.DbClose;

import java.sql.Connection;

/**
 * This class contains functions for authenticating users for the database designer portal
 */
public class SecurityHelperDesigner {

    /**
     * Try to authenticate a user and return the UserID
     * @param username
     * @param password
     * @return userID if user is administrator and password was correct, otherwise 0.
     */
    public static int authencicateAdministrator(String username, String password) {
        // Any exception gives 0, the same as a wrong password or a non-administrator. The
        // connection is closed on every path, and locked accounts are refused by testPassword.
        Connection conn=null;
        try {
            conn=DbConnection.getConnectionLive();
            User u = new User(username,conn);
            boolean passwordTrue = u.testPassword(password);
            if (passwordTrue && u.isAdministrator) {
                return u.getUserID();
            } else {
                return 0;
            }
        } catch (Exception ex) {

        } finally {
            DbClose.close(conn);
        }
        return 0;
    }
}
