package dk.p2e.blanket.security;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.queries.NamedQuery;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.SecurityEncrypt;
import org.mindrot.jbcrypt.BCrypt;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * Data object for storing a user in Blanket
 */
public class User {

    /**
     * UserID 0 with isExisting false marks a record that was neither loaded nor saved. saveToDb
     * inserts while isExisting is false.
     */
    int UserID = 0;
    String fullname = "New user";
    String username = "";
    String email = "";
    String LDAPNAME = "";
    private String password = "";
    boolean isExisting = false;
    int failedAttempts = 0;
    boolean isAdministrator=false;

    /**
     * Create an unsaved user object using the given name as display name
     * @param username name shown as full name
     */
    public User(String username) {
        // Only fullname is set, so username stays empty.
        this.fullname = username;
    }

    /**
     * Create user object from username. Load from DB if user is found
     * @param username
     * @param conn
     */
    public User(String username, Connection conn) {
        ResultSet rs = null;
        this.username = username;
        try {
            PreparedStatement ps = conn.prepareStatement(NamedQuery.userActiveSelect);
            ps.setString(1, username);
            rs = ps.executeQuery();
            // Only the first row is read. With no row, every field keeps its default.
            if (rs.next()) {
                this.UserID = rs.getInt("UserID");
                this.email = rs.getString("EMAIL");
                this.fullname = rs.getString("Name");
                this.password = rs.getString("PASSWORD");
                this.LDAPNAME = rs.getString("LDAPNAME");
                this.failedAttempts = rs.getInt("LoginCountFailed");
                this.isExisting = true;
                this.isAdministrator = rs.getBoolean("IsAdministrator");
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            DbClose.close(rs);
        }
    }

    /**
     * Get UserID for object
     * @return
     */
    public int getUserID() {
        return this.UserID;
    }

    /**
     * Check if current user is an LDAP user
     * @return
     */
    public boolean isLDAP() {
        // Both null and empty LDAPNAME mean the user is not an LDAP user.
        if (LDAPNAME == null) {
            return false;
        } else if (LDAPNAME.length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Test if a string matches the stored password. Case sensitive.
     * The user is locked when the number of failed login attempts reaches the policy limit.
     * The test is compatible with Bcrypt and MD5 digests; a legacy match is stored again in the current format
     * @see dk.p2e.blanket.form.Policy Policy for Blanket
     * @param passwordToTest String to compare with password
     * @return true if passwords match.
     */
    public boolean testPassword(String passwordToTest) {
        if (this.password.length() == 0) {
            return false; // empty password field is NEVER allowed.
        }
        // The lock is checked before any comparison, so a locked account fails even with the
        // correct password. This method never raises failedAttempts.
        if (this.failedAttempts >= Policy.securityLoginFailedAttempts) {
            return false; // user is locked due to too many failed login events.
        }
        if (SecurityEncrypt.testPassword(passwordToTest, this.password)) {
            return true; // regular password was correct
        }
        // The two legacy BCrypt forms wrap SHA256 of the input, or SHA256 of its MD5. A match is
        // stored again through updateUserPassword, which opens its own connection. The MD5 checks
        // run only when BCrypt is off.
        if (Policy.securityPasswordUseBCrypt) {
            if (BCrypt.checkpw(SecurityEncrypt.encryptPasswordSHA256(passwordToTest), this.password)) {
                this.updateUserPassword(passwordToTest); // store in current format
                return true; // BCrypt SHA256 password was correct             
            } else if (BCrypt.checkpw(SecurityEncrypt.encryptPasswordSHA256(SecurityEncrypt.encryptPasswordMD5(passwordToTest)), this.password)) {
                this.updateUserPassword(passwordToTest); // store in current format
                return true; // BCrypt MD5 SHA256 password was correct
            }
        } else if (Policy.securityPasswordAcceptMD5digest) {
            if (this.password.equals(SecurityEncrypt.encryptPasswordMD5(passwordToTest))) {
                this.updateUserPassword(passwordToTest); // store in current format
                return true;
            } else if (this.password.equals(SecurityEncrypt.encryptPasswordSHA256(SecurityEncrypt.encryptPasswordMD5(passwordToTest)))) {
                this.updateUserPassword(passwordToTest); // store in current format
                return true;
            }
        }
        // The cleartext check runs last, independent of the digest branch, and the password is not
        // stored again.
        if (Policy.securityPasswordCleartextAllowed) {
            if (this.password.equals(passwordToTest)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Update password for Java object and Database
     * @param newPassword
     */
    public void updateUserPassword(String newPassword) {
        // Uses its own live connection, not the caller's. If saving fails, the object keeps the
        // new digest while the database keeps the old value.
        Connection conn = null;
        try {
            this.password = SecurityEncrypt.encryptPassword(newPassword);
            conn = DbConnection.getConnectionLive();
            this.saveToDb(conn);
        } catch (Exception ex) {
            return;
        } finally {
            DbClose.close(conn);
        }
    }

    /**
     * Set password for user in Java object
     * @param password New password (plain text or MD5/SHA256 digest)
     */
    public void setPassword(String password) {
        // This is securityPasswordCleartext, a different flag from
        // securityPasswordCleartextAllowed in testPassword.
        if (Policy.securityPasswordCleartext) {
            this.password = password;
        } else {
            this.password = SecurityEncrypt.encryptPassword(password);
        }
    }

    /**
     * Set properties for user in Java object
     * @param values Name-value hashtable
     */
    public void setProperties(Hashtable values) {
        // Values must be strings. A missing key leaves the field null, and a null LDAPNAME makes
        // isLDAP false.
        this.LDAPNAME = (String) values.get("ldap");
        this.email = (String) values.get("mail");
        this.fullname = (String) values.get("name");
    }

    /**
     * Save changes to database. If the user is not yet stored, a Create command will be issued
     * @param conn OpenConnection based on SharedDbConnection
     * @return new UserID
     * @throws Exception
     */
    public int saveToDb(Connection conn) throws Exception {
        PreparedStatement ps = null;
        try {
            // Only an insert writes username and LDAPNAME. An update writes just name, password
            // and email.
            if (!this.isExisting) {
                ps = conn.prepareStatement(NamedQuery.userCreate);
                ps.setString(1, username);
                ps.setString(2, password);
                ps.setString(3, email);
                ps.setString(4, fullname);
                ps.setString(5, LDAPNAME);
                Systemout.println("Creating new user:" + this);
            } else {
                ps = conn.prepareStatement(NamedQuery.userUpdate);
                ps.setString(1, fullname);
                ps.setString(2, password);
                ps.setString(3, email);
                ps.setInt(4, this.UserID);
                Systemout.println("Updating user:" + this);
            }
            ps.execute();
            if (!this.isExisting) {
                // The new ID is read on the same connection right after the insert. Setting
                // isExisting makes a second save an update.
                this.UserID = (int) DbConnection.dLookupLastRecordID("user", conn);
                this.isExisting = true;
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            DbClose.close(ps);
        }
        return this.UserID;
    }

    /**
     * A printable string representation of the user object like [3]    Jane Doe
     * @return String representation
     */
    @Override
    public String toString() {
        // UserID 3, fullname Name, username user and an empty email give "[3]\tName\tuser\t".
        String infoLDAP = "";
        if (this.isLDAP()) {
            infoLDAP = "\t[" + this.LDAPNAME + "]";
        }
        return "[" + UserID + "]\t" + fullname + "\t" + username + "\t" + email + infoLDAP;
    }
}
