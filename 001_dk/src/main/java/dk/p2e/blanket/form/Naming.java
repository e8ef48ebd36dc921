/*
 * Defines configuration property keys, each formed from the prefix "Install." or "Policy."
 * followed by a setting name; for example, PROPERTY_INSTALL_ACTIVE is "Install.Active".
 */
package dk.p2e.blanket.form;

public class Naming {

    private static final String seperator = ".";

    /*
     * CONFIGURATION
     */
    // Install related settings
    public static final String PREFIX_INSTALL = "Install.";
    public static final String PREFIX_POLICY = "Policy.";

    public static final String PROPERTY_INSTALL_ACTIVE = PREFIX_INSTALL + "Active";
    public static final String PROPERTY_INSTALL_SERVER_HOSTNAME = PREFIX_INSTALL + "ServerHostname";
    public static final String PROPERTY_INSTALL_DB_HOSTNAME = PREFIX_INSTALL + "DatabaseHostname";
    public static final String PROPERTY_INSTALL_DB_USERNAME = PREFIX_INSTALL + "DatabaseUsername";
    public static final String PROPERTY_INSTALL_DB_PASSWORD = PREFIX_INSTALL + "DatabasePassword";
    public static final String PROPERTY_INSTALL_ADMIN_EMAIL = PREFIX_INSTALL + "AdminEmail";
    public static final String PROPERTY_INSTALL_ADMIN_PASSWORD = PREFIX_INSTALL + "AdminPassword";

    /**
     * Builds a policy key from a setting name: "Timeout" gives "Policy.Timeout", and null gives
     * "Policy.null" through string concatenation.
     */
    public static String getFullnamePolicy(String subpart) {
        return PREFIX_POLICY + subpart;
    }
}
