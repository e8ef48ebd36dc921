package dk.p2e.blanket.form;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.handler.UserHandler;
import dk.p2e.blanket.form.objects.BookmarkList;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.form.objects.GroupHandler;
import dk.p2e.blanket.form.objects.InterfaceToken;
import dk.p2e.blanket.form.objects.QueryList;
import dk.p2e.blanket.form.objects.user.FlagContainer;
import dk.p2e.blanket.form.objects.user.SessionValues;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.blanket.security.SecurityHelper;
import dk.p2e.blanket.security.User;
import dk.p2e.util.AeSimpleMD5;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import cn.apiclub.captcha.Captcha;

/** This class holds information about the current user's group memberships
 *  and which solutions s/he is acting on. Using an instance of this class
 *  the correct state of current solution fields can be calculated.
 *  These states depends on the selected solution and the current state.
 *  A Security object is instantiated and then saved on the user's session.
 */


public final class Security implements Serializable {

    public final static int TYPE_NORMAL = 1;
    public final static int TYPE_SYSTEM = 2;
    public final static int TYPE_IMPERSONATE = 3;


    private int UserID;
    private boolean isSystemUser = false;
    private boolean isAdministrator = false; // has the user administrator privileges?
    private boolean isUserEditor = false; // has the user the privilege to edit users?
    private boolean isDataHandler = false; // is the user allowed to modify data?
    private boolean isAnalyst = false; // is the user allowed to modify solutions?
    private boolean isImpersonation = false; // used to do work for other users
    private boolean isAnonoumous = false;

    private int ExclusiveGroupID = 0;
    private String sqlGroupList = "(0)"; // IN clause to list all relevant groups
    private String sqlGroupListExclusive = "(0)"; // IN clause to list all relevant exclusive groups
    private HashSet groupList = new HashSet(); // data structure for checking group membership
    private HashSet<Integer>groupListExclusive = new HashSet(); // data structure for checking exclusive group membership
    private int LanguageID = 0;// used for multi language support
    public boolean passwordUpToDate = true;// password up to date?
    public boolean passwordIsStrong = true;// password is strong enough?
    public boolean acceptUsageTerms = true;// user has accepted usage terms?
    public BookmarkList bookmarks = new BookmarkList(); // user's custom set of bookmarks
    public QueryList queries = new QueryList(); // a list of reusable queries
    public boolean flagSessionTermination = false; // flag telling all user request should cause a session clean-up


    Security(int UserID, int Type) {
        this.UserID = UserID;
        switch (Type) {
            case TYPE_SYSTEM:
                isSystemUser = true;
                break;
            case TYPE_IMPERSONATE:
                isImpersonation = true;
                break;
            default:
                break;
        }
        // parseUser opens its own connection and throws an Error when the database stays
        // unreachable or, under policy, when the exclusive group is missing, so construction can
        // fail.
        parseUser(UserID);
        // only normal logins keep administrator and analyst privileges
        if (Type != TYPE_NORMAL) {
            isAdministrator = false;
            isAnalyst = false;
        }
    }


    /** WebDAV Session with access to BLANKET by specific token **/

    private String webdavToken = null; // the session access token

    public String getWebdavToken() {// get or create access token
        if (webdavToken == null) {
            // A 130-bit random number is written in base 32 and hashed, giving a token that is
            // created once per session on first request.
            webdavToken = AeSimpleMD5.SafeMD5(new BigInteger(130, new SecureRandom()).toString(32));
        }
        return webdavToken;
    }

    public void setWebdavToken(String token) {// set access token
        // The token can be set only while none exists; once created or set, later calls are
        // ignored.
        if (webdavToken == null) {
            webdavToken = token;
        }
    }


    public int getUserID() {
        return UserID;
    }


    public int getLanguageID() {
        return LanguageID;
    }


    public void setLanguageID(int lang) {
        LanguageID = lang;
    }


    /** retrieve the whole user membership **/

    public String getGroupListSql() {
        return sqlGroupList;
    }


    /** check for presence of an exclusive group and return a pointer for restricting queries
     *  an attempt to change the exclusive group
     *  can only be done once (can be disabled by server policy)
     */

    public int getExclusiveGroupID() {
        return ExclusiveGroupID;

    }


    /**
     * a user can only have one exclusive group
     * 
     * @param GroupID
     */
    public void setExclusiveGroupID(int GroupID) throws UnsupportedOperationException {

        // The change is permitted only when the policy allows setting exclusive groups and either
        // none is set yet (0) or the policy also allows changing it; any other case throws.
        if (Policy.securityExclusiveGroupSet && (ExclusiveGroupID == 0 || Policy.securityExclusiveGroupChange)) {
            // This flag is recomputed from the loaded group list on every loadGroupList call, so a
            // value set here lasts only until permissions are reloaded.
            hasExclusiveGroup = true;
            ExclusiveGroupID = GroupID;
        } else {
            throw new UnsupportedOperationException("Operation not permitted by server policy");
        }
    }


    public String getExclusiveGroupListSql() {
        return sqlGroupListExclusive;
    }
    private boolean hasExclusiveGroup = false;


    public boolean hasExclusiveGroup() {
        return hasExclusiveGroup;
    }


    /**
     * user is a system administrator - has ability to manage any and all solutions and users
     * @return 
     */
    public boolean isAdministrator() {
        return isAdministrator;
    }


    /**
     * user can edit other users
     * 
     * @return 
     */
    public boolean isUserEditor() {
        return isUserEditor;
    }


    /**
     * user can manage other data outside their visibility group
     * 
     * @return 
     */
    public boolean isDataHandler() {
        return isDataHandler;
    }


    /**
     * user can design new solutions
     * 
     * @return 
     */
    public boolean isAnalyst() {
        return isAnalyst;
    }


    /** this user is a system process
     * 
     * @return 
     */
    public boolean isSystemUser() {
        return isSystemUser;
    }


    /** this user is an admin pretending to be a specific user
     * 
     * @return 
     */
    public boolean isImpersonation() {
        return isImpersonation;
    }
    boolean impersonationPersistent = false;


    public boolean doEndImpersonationSession() {
        // A persistent impersonation is never ended automatically, whatever isImpersonation says.
        if (impersonationPersistent) {
            return false;
        }
        return isImpersonation;
    }


    public void setImpersonationPersistent(boolean value) {
        impersonationPersistent = value;
    }


    /** this user is restricted to export and view, 
     *  all other functions are automatically disabled for this user.
     * 
     * @return 
     */
    public boolean isDataReadOnly() {
        return isDataReadOnly;
    }


    /** this user has no real login **/
    public boolean isAnonoumous() {
        return isAnonoumous;
    }


    public boolean isNormalUser() {
        return !isImpersonation && !isSystemUser && !isAnonoumous;
    }


    /** permissions (edit/browse, read, view) must be reloaded each time a
     *  new solution is selected or a new state is entered (this means after a record has been saved)
     *  Fields are not part of permissions - permissions are loaded for all
     *  fields AND blocks on a solution/state basis.
     */

    public void updatePermissions(Connection conn) {
        loadAllPermissions(conn);
    }


    /**
     * little helper to decide how some parts of the interface is viewed
     */
    boolean isAdvanced = Policy.menuLevelAdvancedDefault;
    String layoutName = Policy.menuLayoutDefault;


    public String getStylingClasses() {
        StringBuilder options = new StringBuilder();

        options.append(" ").append(getLayoutName());

        if (!isAdvanced) {
            options.append(" ").append(StyleNames.MENU_SIMPLE_MODE);
        }
        if (isAnonoumous) {
            options.append(" ").append(StyleNames.USER_ANONOUMOUS);
        }
        if (isAdministrator) {
            options.append(" ").append(StyleNames.USER_ADMINISTRATOR);
        }
        if (ExclusiveGroupID > 0) {
            options.append(" ").append(StyleNames.EXGROUP_PREFIX).append(ExclusiveGroupID);
        }

        return options.toString();
    }


    public String getLayoutName() {
        return layoutName;
    }


    public void setLayoutName(String name) {
        layoutName = name;
    }


    public void setOptionLevel(boolean isAdvanced) {
        this.isAdvanced = isAdvanced;
    }





    /* DYNAMIC SESSION VALUES */
    public SessionValues sessionValues = new SessionValues();


    /* SESSION RELATED CAPTCHA */
    private Captcha captchaSession;
    private boolean captchaEnabled;


    public void createCaptcha() {
        captchaEnabled = true;
    }


    public void setCaptchaSession(Captcha captcha) {
        captchaSession = captcha;
    }


    public boolean validateCaptcha(String test) {
        // Without a stored captcha every test fails, even when createCaptcha has enabled the
        // captcha mode.
        if (captchaSession != null) {
            // A correct answer consumes the captcha, so the same challenge cannot be validated
            // twice; a wrong answer leaves it in place for another try.
            if (captchaSession.isCorrect(test)) {
                captchaEnabled = false;
                captchaSession = null;
                return true;
            }
        }

        return false;
    }


    public boolean isCaptchSession() {
        return captchaEnabled;
    }


    /*************************
     * INTERFACE
     *************************/
    private String interfaceName;
    private InterfaceToken interfaceToken;


    public void setInterface(String name, InterfaceToken token) {
        interfaceName = name;
        interfaceToken = token;
    }


    public boolean checkInterfaceTokenRevision() {
        // All interface token methods dereference interfaceToken, so they require setInterface to
        // have been called with a non-null token.
        return !interfaceToken.allowAnyRevision();
    }


    public boolean checkInterfaceToken(int SagID, int DataID, int Revision, int Command) {

        boolean grantAccess = interfaceToken.validateOperation(SagID, DataID, Revision, Command);
        // The main token is tried first; child tokens are consulted only when it refuses the
        // operation.
        if (!grantAccess) {
            grantAccess = checkSubInterfaceToken(SagID, DataID, Revision, Command);
        }

        return grantAccess;
    }


    public void updateInterfaceTokenReference(int DataID) {
        interfaceToken.setNewDataID(DataID);
    }


    public String getInterfaceName() {
        return interfaceName;
    }


    public InterfaceToken getInterfaceToken() {
        return interfaceToken;
    }


    public int getInterfaceChangeStatusID() {
        return interfaceToken.getChangeStatusID();
    }


    public boolean isInterface() {
        if (interfaceName == null) {
            return false;
        }
        return true;
    }


    /*************************
     * INTERFACE RELATED CHILD TOKENS
     *************************/
    private Vector<InterfaceToken> subInterfaceTokens = new Vector();


    /** add an interface token to the security object.
     *  This interface token gives access to the specified record
     * 
     * @param SagID
     * @param DataID 
     */
    public void addSubInterfaceToken(int SagID, int DataID) {
        // Child tokens are created with a fixed third argument of 2 and accumulate for the life of
        // the session; duplicates are not checked.
        subInterfaceTokens.add(new InterfaceToken(SagID, DataID, Command.COMMAND_EDIT));
    }


    /** check list of interface tokens attached to this security object.
     * 
     * @param SagID
     * @param DataID
     * @param Revision
     * @param Command
     * @return 
     */
    private boolean checkSubInterfaceToken(int SagID, int DataID, int Revision, int Command) {
        for (int i = 0; i < subInterfaceTokens.size(); i++) {
            if (subInterfaceTokens.get(i).validateOperation(SagID, DataID, Revision, Command)) {
                return true;
            }
        }

        return false;

    }


    /** check if this Security interface token can authorize access to first layer of child records
     * 
     * @return 
     */
    public boolean allowSubInterfaceTokens() {
        return interfaceToken.allowChildRecords();
    }


    /*************************
     * FIXED METHODS
     *************************/
    /**
     * user IS logging in - the low-level task of comparing a login
     * is authenticated to a user on a database table.
     *
     * @param login = user name
     * @param password = clear text password
     * @return the identified userID or 0 if no match.
     * @throws Exception
     */
    public static int loginUser(String login, String password, String ip, boolean isLive) throws Exception {
        return loginUser(login, password, ip, isLive, false);
    }


    public static int loginUser(String login) throws Exception {
        // This overload and the next pass an empty password with ssoConfirmed set to true, so
        // authentication relies on the SSO confirmation, and the password strength check is
        // skipped.
        return loginUser(login, "", "", true, true);
    }


    public static int loginUser(String login, String ip) throws Exception {
        return loginUser(login, "", ip, true, true);
    }


    /**
     * user IS logging in and sends a user/password combination.
     * This user reference is then validated and the matching userID
     * is returned.
     *
     * @param login = user name given
     * @param password = clear text password
     * @return the identified userID or 0 if no match.
     * @throws Exception
     */
    private static int loginUser(String login, String password, String ip, boolean isLive, boolean ssoConfirmed) throws Exception {
        int UserID = 0;
        Connection conn = null;

        try {
            conn = getValidConnection(isLive);

            SecurityHelper authenticator = new SecurityHelper(conn);
            User user = authenticator.login(login, password, ip, ssoConfirmed);
            if (user != null) {
                UserID = user.getUserID();
                // Password strength is recorded only for password logins and only when both policy
                // switches are enabled.
                if (!ssoConfirmed && Policy.passwordRequirements && Policy.passwordReqCheckOnLogon) {
                    boolean isStrong = SecurityPassword.meetsRequirements(login, password);
                    UserHandler.updatePasswordStrength(UserID, isStrong, conn);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // getValidConnection throws an Error instead of returning null, and an Error is not
            // caught above, so it propagates to the caller.
            conn.close();
        }

        return UserID;
    }


    private static Connection getValidConnection(boolean isLive) {
        Connection conn = null;
        int retries = 0;

        // Up to 10 attempts are made, each opening and testing a fresh connection; there is no
        // delay between attempts.
        while (conn == null && retries < 10) {
            conn = getTestedConnection(isLive);
            retries++;
        }
        if (conn != null) {
            return conn;
        }

        // An Error rather than an Exception is thrown, so callers that catch Exception do not
        // absorb a lost database.
        throw new Error("Error connecting to the database");
    }


    private static Connection getTestedConnection(boolean isLive) {
        Connection conn = null;
        try {
            conn = DbConnection.getConnection(isLive);
            /**
             * test that the connection is usable
             */
            conn.createStatement().executeQuery("SELECT 1");
            return conn;
        } catch (Exception e) {
            Systemout.printsecurity("Connection error: " + e.getMessage());
            DbClose.close(conn);
            return null;
        }

    }
    long sessionTimestamp = System.currentTimeMillis();


    public int getSessionAgeMinutes() {
        // The cast applies to the difference before division, so a very long age would overflow
        // int; for example 150000 ms since the last hit gives 2 minutes.
        return (int) (System.currentTimeMillis() - sessionTimestamp) / (60 * 1000);
    }
    int pageHits = 0;
    int webdavHits = 0;


    public boolean doWelcome() {
        // True only before the first counted page hit, since incrementPageHits is the only place
        // pageHits grows.
        return pageHits == 0;
    }


    public int getPageHits() {
        return pageHits;
    }


    public void incrementPageHits() {
        pageHits++;
        sessionTimestamp = System.currentTimeMillis();
    }


    public void incrementWebdavHits() {
        webdavHits++;
        sessionTimestamp = System.currentTimeMillis();
    }


    private static String parseUser =
            "SELECT *, DATEDIFF(NOW(),PasswordChange) as PasswordAge FROM "
            + "user" + " WHERE UserID=?";
    boolean flagNewPassword = false;


    public boolean flagPasswordChange() {
        return (flagPasswordNew() || flagPasswordExpire() || flagPasswordIsWeak()) && isNormalUser();
    }


    public boolean flagPasswordNew() {
        return flagNewPassword;
    }


    public boolean flagPasswordExpire() {
        // With the default of 0 days remaining, an expiry policy flags the password until
        // parseUser has computed the real value.
        return passwordDaysRemaining < Policy.passwordExpiryWarning && Policy.passwordExpiry;
    }


    public boolean flagPasswordIsWeak() {
        return !passwordIsStrong && Policy.passwordRequirements;
    }
    public int passwordDaysRemaining = 0;
    private boolean isDataReadOnly = false;


    public void parseUser(int UserID) {
        Connection conn = null;
        try {
            conn = getValidConnection(true);
            ResultSet rs = null;
            try {
                PreparedStatement ps = conn.prepareStatement(parseUser);
                ps.setInt(1, UserID);
                rs = ps.executeQuery();

                if (rs.next()) {

                    this.isDataReadOnly = rs.getBoolean("IsDataReadOnly");
                    this.isAdministrator = rs.getInt("IsAdministrator") > 0;
                    this.isUserEditor = rs.getBoolean("IsUserEditor");
                    this.isDataHandler = rs.getBoolean("IsDataHandler");
                    this.isAnalyst = rs.getBoolean("IsAnalyst");
                    this.isAnonoumous = rs.getBoolean("IsAnonoumous");

                    this.ExclusiveGroupID = rs.getInt("ExclusiveGroup");
                    this.LanguageID = rs.getInt("LocalLanguage");

                    // password up to date
                    if (!isAnonoumous && !isSystemUser) {

                        if (Policy.userRequireAcceptTerms) {
                            this.acceptUsageTerms = rs.getBoolean("AcceptedTerms");
                        }
                        if (Policy.passwordRequirements) {
                            passwordIsStrong = rs.getBoolean("PasswordStrong");
                        }

                        if (Policy.passwordExpiry) {
                            // compute the password age
                            int ageDays = rs.getInt("PasswordAge");
                            // set the password up to date flag
                            if (ageDays > Policy.passwordExpiryAge) {
                                passwordUpToDate = false;
                                passwordDaysRemaining = 0;
                            } else {
                                passwordUpToDate = true;
                                passwordDaysRemaining = Policy.passwordExpiryAge - ageDays;
                            }
                        }
                    }
                    /**
                     * begin user configuration values
                     */
                    // the following fields might not exist
                    try {
                        int configMenuLevel = rs.getInt("ConfigMenuLevel");
                        switch (configMenuLevel) {
                            case 0:
                                setOptionLevel(Policy.menuLevelAdvancedDefault);
                                break;
                            case 1:
                                setOptionLevel(false);
                                break;
                            case 2:
                                setOptionLevel(true);
                                break;
                        }

                        int configMenuLayout = rs.getInt("ConfigMenuLayout");
                        switch (configMenuLayout) {
                            case 0:
                                setLayoutName(Policy.menuLayoutDefault);
                                break;
                            case 1:
                                setLayoutName(StyleNames.MENU_LAYOUT_CLASSIC);
                                break;
                            case 2:
                                setLayoutName(StyleNames.MENU_LAYOUT_RIBBON);
                                break;
                            case 3:
                                setLayoutName(StyleNames.MENU_LAYOUT_BLOCK_L);
                                break;
                            case 4:
                                setLayoutName(StyleNames.MENU_LAYOUT_BLOCK_R);
                                break;
                        }

                    } catch (Exception e) {
                    }

                    // check if this password is new
                    flagNewPassword = rs.getBoolean("PasswordIsNew");

                }

            } catch (SQLException ex) {
                EventHandler.addEventERROR(EventHandler.DOMAIN_SECURITY, "Error loading user data: " + UserID, this, ex, UserID);
            } finally {
                DbClose.close(rs);
            }

            // Permissions are loaded even if the user row could not be read; the group list then
            // stays empty.
            loadAllPermissions(conn);

            if (Policy.securityEnforceExclusiveGroup) {
                // The check runs after loadAllPermissions because hasExclusiveGroup is set by
                // loadGroupList.
                checkForMissingExclusiveGroup();
            }

            // Impersonation and administrator logins are always logged, whatever the policy says.
            if (Policy.eventWriteSuccesfullLogins || isImpersonation || isAdministrator) {
                String impersonate = isImpersonation ? " [impersonate]" : "";
                String administrator = isAdministrator ? " [administrator]" : "";
                String loginMessage = "Login UserID=" + UserID + " with groups: " +
                        sqlGroupList + administrator + impersonate;
                EventHandler.addEventINFO(EventHandler.DOMAIN_SECURITY, loginMessage, UserID);
            }

            loadFlags(conn);

            if (Policy.customMain) {
                loadCustomMain(conn);
            }
        } finally {
            DbClose.close(conn);
        }
    }


    private void checkForMissingExclusiveGroup() {
        if (isNormalUser() && !hasExclusiveGroup) {
            throw new Error("Severe user membership error");
        }
    }


    private void loadAllPermissions(Connection conn) {
        // The group list must load first, since every other permission query embeds sqlGroupList.
        loadGroupList(UserID, conn);
        loadStatusList(conn);
        loadAllowedDisplayList(conn); // sets displaySolutions

        loadAllowedCreateList(conn); // sets createSolutions

        loadTaskFieldlist(conn);
        loadFileFieldlist(conn);
        loadNameFieldlist(conn);
        loadMailFieldlist(conn);
    }
    private static String loadGroupList =
            "SELECT GroupID FROM " + DbNames.USERGRUPPE + " WHERE UserID=";


    private void loadGroupList(int UserID, Connection conn) {
        // New sets are created rather than cleared, so any list handed out earlier stays
        // unchanged.
        groupList = new HashSet();
        groupListExclusive = new HashSet();
        // Cached client group names are invalidated because they are built from the group SQL
        // lists.
        clearClientUserInformation();

        if (Policy.doAdvancedGroupSecurity) {
            loadGroupListAdvanced(UserID, conn);
        } else {
            loadGroupListNormal(UserID, conn);
        }

        // correct data references
        sqlGroupList = GroupHandler.translateGroupsToSqlList(groupList);
        sqlGroupListExclusive = GroupHandler.translateExclusiveGroupsToSqlList(groupListExclusive);

        // add or remove the exclusive group
        hasExclusiveGroup = !groupListExclusive.isEmpty();

        if (Policy.propertiesParseGroups) {
            parseGroupProperties(conn);
        }
    }


    private void loadGroupListNormal(int UserID, Connection conn) {
        ResultSet rs = null;
        try {// -> groupList
            // UserID is an int, so concatenating it into the query cannot inject text.
            rs = conn.createStatement().executeQuery(loadGroupList + UserID);

            while (rs.next()) {
                int groupID = rs.getInt(1);

                groupList.add(groupID);
            }

        } catch (SQLException ex) {
            EventHandler.addEventERROR(EventHandler.DOMAIN_SECURITY, "Error loading user groups for: " + UserID, this, ex, UserID);
        } finally {
            DbClose.close(rs);
        }

        // the user's own exclusive group is the only exclusive group
        if (ExclusiveGroupID > 0) {
            // In normal mode the exclusive set holds only the user's own exclusive group, and only
            // when it is positive.
            groupListExclusive.add(ExclusiveGroupID);
        }
    }


    private void loadGroupListAdvanced(int UserID, Connection conn) {
        ResultSet rs = null;
        try {
            // get flat list of group membership
            rs = conn.createStatement().executeQuery(loadGroupList + UserID);
            while (rs.next()) {
                int groupID = rs.getInt(1);
                groupList.add(groupID);
            }

            // Sub-groups are expanded before exclusive groups are filtered, so inherited exclusive
            // groups count too.
            groupList = GroupHandler.addIncludedSubGroups(groupList);

            groupListExclusive = GroupHandler.filterExclusiveGroups(groupList);

        } catch (SQLException ex) {
            EventHandler.addEventERROR(EventHandler.DOMAIN_SECURITY, "Error loading user groups for: " + UserID, this, ex, UserID);
            // On failure the group lists keep whatever was read before the error.
            return;
        } finally {
            DbClose.close(rs);
        }
    }


    public boolean hasGroup(int GroupID) {
        return groupList.contains(GroupID);
    }


    public boolean hasGroupList(String list) {
        // Group ids are separated by single spaces; each piece is parsed to an integer, and the
        // result is true on the first match.
        String[] gList = list.split(" ");
        for (int i = 0; i < gList.length; i++) {
            int gid = Parser.getInteger(gList[i].trim());
            if (groupList.contains(gid)) {
                return true;
            }
        }
        return false;
    }


    /** returns a list of groups the current user is member of.  **/

    public Vector<Integer> getListOfGroups() {
        Vector groups = new Vector();
        // A copy is returned, so changes to the vector do not affect membership.
        groups.addAll(groupList);
        return groups;
    }
    private String clientUserInformation = null;
    FlagContainer flags;


    private void clearClientUserInformation() {
        clientUserInformation = null;
    }


    public String getClientUserInformation(Connection conn) {
        // The result is built once and reused until clearClientUserInformation is called by a
        // group reload.
        if (clientUserInformation == null) {
            ResultSet rsn = null;
            StringBuilder groupListN = new StringBuilder("[");
            try {
                rsn = conn.createStatement().executeQuery("SELECT Groupname FROM "
                        + "usergroup" + " WHERE GroupID IN " + sqlGroupList);
                while (rsn.next()) {
                    // Each name is quoted and followed by a comma, so the list ends with a
                    // trailing comma before the closing bracket.
                    groupListN.append("'").append(rsn.getString(1)).append("',");
                }
            } catch (Exception e) {
            } finally {
                DbClose.close(rsn);
            }
            groupListN.append("]");

            ResultSet rse = null;
            StringBuilder groupListE = new StringBuilder("[");
            try {
                rse = conn.createStatement().executeQuery("SELECT Groupname FROM "
                        + "usergroup" + " WHERE GroupID IN " + sqlGroupListExclusive);
                while (rse.next()) {
                    groupListE.append("'").append(rse.getString(1)).append("',");
                }
            } catch (Exception e) {
            } finally {
                DbClose.close(rse);
            }
            groupListE.append("]");

            clientUserInformation = ScriptElements.getUserInformation(this,
                    groupListN.toString(), groupListE.toString());
        }

        return clientUserInformation;
    }


    /** load the user specific content flags, if enabled 
     */
    public void loadFlags(Connection conn) {

        if (Policy.doPersonalFlagsOnItems) {
            try {
                // Flags are loaded only under policy; otherwise flags stays null and getFlags
                // returns an empty string.
                flags = new FlagContainer(UserID, conn);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /** load the user specific content flags, if enabled 
     */
    public void reloadFlags() {
        try {
            Connection conn = DbConnection.getConnectionLive();
            loadFlags(conn);
            DbClose.close(conn);
        } catch (Exception e) {
        }
    }


    /** get a list of content flags for a specific coordinate 
     */
    public String getFlags(int SagID, int DataID) {
        if (flags != null) {
            if (flags.hasFlag(SagID, DataID)) {
                return flags.render(SagID, DataID);
            }
        }

        return "";
    }
    public SecurityList displaySolutions = null;
    public SecurityList createSolutions = null;
    public SecurityList taskRestrictions = null;
    public SecurityList fileRestrictions = null;
    public SecurityList nameRestrictions = null;
    public SecurityList mailRestrictions = null;
    public SecurityList statusList = null;
    public SecurityList statusListNegative = null;


    /** Load the allowed solutions.
     * @param conn JDBC connection (open)
     */
    private static String loadAllowedDisplayList =
            "SELECT DISTINCT SagID, 'allow' AS dummy, AllowRead FROM "
            + DbNames.FORMPERMISSION
            + " WHERE AllowRead = 1 AND GroupID IN ";


    private void loadAllowedDisplayList(Connection conn) {
        displaySolutions = new SecurityList(conn,
                loadAllowedDisplayList + sqlGroupList);
    }

////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////
//// // LOAD CREATIVE SOLUTION LIST //// / ////////////////////////////////
////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////

    /** load the allowed solutions to create new records.
     *  This involves identifying the initial states of all solutions in the
     *  whole system and then finding which ones can be accessed by the
     *  user.
     *
     * @param conn JDBC connection (open)
     */
    private static String loadAllowedCreateList =
            "SELECT DISTINCT "
            + "SagID , "
            + "'allow' AS dummy, "
            + "AllowRead "
            + "FROM " + DbNames.FORMPERMISSION
            + " WHERE "
            + "AllowWrite = 1 AND " // overall permission
            + "( StatusID = 0 OR StatusID IN ("// block must allow create, all blockless must allow create
            + "SELECT StatusID FROM " + DbNames.FORMSTATUS
            + " LEFT JOIN " + DbNames.FORMSTATUSFLOW + " ON ToStatusID = StatusID"
            + " WHERE IsGeneral=0 AND ToStatusID is null "// any status not used as target for other statuses, and not a general status
            + "))"
            + " AND GroupID IN ";


    private void loadAllowedCreateList(Connection conn) {
        createSolutions = new SecurityList(conn,
                loadAllowedCreateList + sqlGroupList); // no ORDER BY
    }

////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////
//// // LOAD restricted FIELDSETS //  //////////////////////////////////////
////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////
    private static String load____Fieldlist1 =
            "SELECT " + DbNames.FORMFELT + ".SagID, "
            + DbNames.FORMFELT + ".FeltID, "
            + "Min(" + DbNames.FORMPERMISSION + ".AllowRead)"
            + " FROM " + DbNames.FORMFELT
            + " Inner Join " + DbNames.FORMPERMISSION + " ON "
            + DbNames.FORMFELT + ".BlockID = " + DbNames.FORMPERMISSION + ".BlockID "
            + "OR " + DbNames.FORMPERMISSION + ".BlockID = 0"
            + " WHERE " + DbNames.FORMPERMISSION + ".GroupID IN ";

    private static String loadTaskFieldlist2 =
            " AND " + DbNames.FORMFELT + ".FeltTypeID = " + 110
            + " GROUP BY " + DbNames.FORMFELT + ".SagID, " + DbNames.FORMFELT + ".FeltID";

    private static String loadFileFieldlist2 =
            " AND " + DbNames.FORMFELT + ".FeltTypeID >= 50 AND "
            + DbNames.FORMFELT + ".FeltTypeID <= 59"
            + " GROUP BY " + DbNames.FORMFELT + ".SagID, " + DbNames.FORMFELT + ".FeltID";

    private static String loadNameFieldlist2 =
            " AND " + DbNames.FORMFELT + ".FeltTypeID = " + 130
            + " GROUP BY " + DbNames.FORMFELT + ".SagID, " + DbNames.FORMFELT + ".FeltID";

    private static String loadMailFieldlist2 =
            " AND " + DbNames.FORMFELT + ".FeltTypeID = " + 160
            + " GROUP BY " + DbNames.FORMFELT + ".SagID, " + DbNames.FORMFELT + ".FeltID";


    private void loadTaskFieldlist(Connection conn) {
        taskRestrictions = new SecurityList(conn,
                load____Fieldlist1 + sqlGroupList + loadTaskFieldlist2);
    }


    private void loadFileFieldlist(Connection conn) {
        fileRestrictions = new SecurityList(conn,
                load____Fieldlist1 + sqlGroupList + loadFileFieldlist2);
    }


    private void loadNameFieldlist(Connection conn) {
        nameRestrictions = new SecurityList(conn,
                load____Fieldlist1 + sqlGroupList + loadNameFieldlist2);
    }


    private void loadMailFieldlist(Connection conn) {
        mailRestrictions = new SecurityList(conn,
                load____Fieldlist1 + sqlGroupList + loadMailFieldlist2);
    }

////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////
//// // AdvancedSecurity  // /// ////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////

    /** a list of the allowed StatusIDs
     *
     */
    private static String loadStatusList1 =
            "SELECT DISTINCT a.SagID, a.StatusID, 1 AS AllowRead"
            + " FROM " + DbNames.FORMPERMISSION + " AS a "
            + " WHERE a.GroupID IN ";

    private static String loadStatusList2 =
            " AND a.AllowRead=1 ORDER BY a.StatusID ASC";

////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////
/*
     *
     * A negative AllowRead on a general block is used to "mask out" the listed statuses.
     *
     */

    private static String denyStatusList1 =
            "SELECT DISTINCT a.SagID, a.StatusID, 1 AS AllowRead"
            + " FROM " + DbNames.FORMPERMISSION + " AS a "
            + " WHERE a.GroupID IN ";

    private static String denyStatusList2 =
            " AND a.BlockID=0 AND a.AllowRead=-1 ORDER BY a.StatusID ASC";

    /**
     * load the security status lists for all forms
     *
     * @param conn
     */
    private void loadStatusList(Connection conn) {


        // load the allowed statuses on all solutions

        String statusListPositiveSql = loadStatusList1 + sqlGroupList + loadStatusList2;
        statusList = new SecurityList(conn, statusListPositiveSql);

        // load the negative statuses on all solutions

        String statusListNegativeSql = denyStatusList1 + sqlGroupList + denyStatusList2;
        statusListNegative = new SecurityList(conn, statusListNegativeSql);
    }

////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////
//// // DYNAMIC SQL AppendCalc  /////////////// ////////////////////////////
////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////

    /* GROUP SQL */


    /** wrapping a "where" clause for an allowed record set.
     * by using {@link #getAllowedRecordsSQL(Definition, Connection) }
     *
     * @param where a "where" clause for a query (without "WHERE" or "AND")
     * @param table the data definition parameters for the specific query
     * @param conn
     * @return An SQL clause for use in combination with a WHERE clause.
     */
    public String wrapAllowedRecordsSQL(String where, Definition table, Connection conn) {

        return "(" + where + ") " + getAllowedRecordsSQL(table, conn);
    }


    /**
     * Finds the visible records.
     *
     * @param solution the data definition of the solution
     * @param conn
     * @return A String (StringBuilder) object that does not include a WHERE
     * clause!
     */
    public String getAllowedRecordsSQL(Definition solution, Connection conn) {
        StringBuilder recordFilter = new StringBuilder();
        String tablename = DbNames.DATA_PREFIX + solution.FORMSYSTEMNAME;

        // ENFORCE DEFAULT EXCLUSIVE GROUP SECURITY FOR
        // ALL NON-SYSTEM USERS

        if (!isSystemUser && !groupList.contains(solution.FILTERIGNOREGROUP)) {

            if (solution.FILTERINHERIT) {

                // PARENT DATA SOLUTION - test if current user can see parent via external SQL
                ApplicationCache cache = ServerRessources.getCache(true);
                // The parent definition is filtered recursively with the same rules, so a chain of
                // inheriting solutions produces nested IN subqueries, one per level.
                Definition parent = cache.getDefinitionByName(solution.FILTERINHERITPARENT, conn);

                recordFilter.append(" AND ")
                        .append(tablename)
                        .append(".")
                        .append(solution.FILTERINHERITCHILD)
                        .append(" IN (")
                        .append("SELECT DataID FROM data_")
                        .append(solution.FILTERINHERITPARENT)
                        .append(" WHERE 1=1 ")
                        .append(getAllowedRecordsSQL(parent, conn))
                        .append(")");


            } else {
                /*
                 * Build SQL - if required - for four different scenarios
                 * 
                 * NORMAL USER SCENARIOS
                 * 
                 * count the active restrictions: with more than one
                 * the conditions are combined with "OR", otherwise "AND"
                 */
                int filterCount = 0;
                if (solution.FILTERMEMBERUSERS) {
                    filterCount++;
                }
                if (solution.FILTERMEMBERGROUPS) {
                    filterCount++;
                }
                if (solution.FILTEROWNERGROUP) {
                    filterCount++;
                }
                if (solution.FILTERCREATORUSER) {
                    filterCount++;
                }

                // With one active filter its condition is ANDed directly; with several, each
                // condition is prefixed with OR, the first OR is removed, and the whole group is
                // wrapped as "AND (...)" so any one filter suffices.
                boolean multiFilter = filterCount > 1;
                String filterOperator = multiFilter ? " OR " : " AND ";
                // fill the filter conditions

                StringBuilder subFilter = new StringBuilder("");
                // building the filter conditions with the correct notation
                // the filter only filter DOWN from the security filter
                // so if any of the member filters are chosen, they production
                // a valid SQL statement, part of the recordFilter

                // check to see if the records are restricted to a specific user
                if (solution.FILTERMEMBERUSERS) {
                    subFilter.append(getMemberUserFilter(tablename, filterOperator));
                }
                // check to see if the records are restricted to a specific list of groups
                if (solution.FILTERMEMBERGROUPS) {
                    subFilter.append(getMemberGroupFilter(tablename, filterOperator));
                }
                // check for group inheritance among records
                if (solution.FILTEROWNERGROUP) {
                    subFilter.append(getGroupsFilter(tablename, filterOperator));
                }
                // check for user inheritance among records
                if (solution.FILTERCREATORUSER) {
                    subFilter.append(getCreateFilter(tablename, filterOperator));
                }

                /*
                 * Package the records filter into a nested SQL statement.
                 */
                if (multiFilter) {
                    // remove first OR
                    String subOrFilter = subFilter.toString().replaceFirst(" OR ", "");
                    // multiple filters then grouped inside parenthesis AND (FILTER)
                    recordFilter.append(" AND (" + subOrFilter + ")");
                } else {
                    // if single filter, just append without parenthesis
                    recordFilter.append(subFilter.toString());
                }
            }
        }

        // record restrictions
        // provides the record status filter
        recordFilter.append(getStatusFilter(solution.FORMID, tablename, conn));
        return recordFilter.toString();
    }


    /** filters the set of visible records
     *  to the statuses the user is allowed to see
     *
     * @param SagID which solution
     * @return a where clause to add to the query
     */
    public String getStatusFilter(int SagID, String tablename, Connection conn) {
        if (statusList.allow(SagID)) {
            StringBuilder filter = new StringBuilder("");

            String listPositive = statusList.getQueryParameter(SagID);
            // A list starting with "0" stands for the general status, meaning every status is
            // allowed and no IN restriction is added.
            if (!listPositive.startsWith("0")) {
                filter.append(" AND " + tablename + ".StatusID IN (" + listPositive + ")");
            }

            String listNegative = statusListNegative.getQueryParameter(SagID);
            // Denied statuses come from general-block rows with AllowRead = -1 and are excluded
            // even when they also appear in the allowed list.
            if (!Parser.isEmpty(listNegative)) {
                filter.append(" AND " + tablename + ".StatusID NOT IN (" + listNegative + ")");
            }


            return filter.toString();
        } else if (isSystemUser) {
            // system users can do anything
            return "";
        } else {
            // makes absolutely sure that ZERO records can be seen
            return " AND 0=1";
        }
    }


    /**
     * get USER GROUP Inheritance filter
     * @param tablename
     * @param operator
     * @return
     */
    public String getGroupsFilter(String tablename, String operator) {
        if (Policy.doAdvancedGroupSecurity) {
            return getGroupsFilterAdvanced(tablename, operator);
        } else if (hasExclusiveGroup()) {
            // A record is visible when it belongs to the user's exclusive group or to no exclusive
            // group (ExclusiveGroupID 0).
            return operator + "(" + tablename + ".ExclusiveGroupID=" + this.getExclusiveGroupID()
                    + " OR " + tablename + ".ExclusiveGroupID=0 )";
        } else {
            // An empty string adds no condition, but it still counts in filterCount; with
            // multiFilter the other filters remain ORed.
            return "";
        }

    }


    /**
     * method for TREE MEMBERSHIP, layered over group structure
     * 
     * @param tablename
     * @param operator
     * @return
     */
    public String getGroupsFilterAdvanced(String tablename, String operator) {
        // Advanced mode matches against the full set of exclusive groups derived from the user's
        // group tree instead of the single ExclusiveGroupID.
        return operator + "(" + tablename + ".ExclusiveGroupID IN " + sqlGroupListExclusive + ")";
    }


    /**
     * get USER Member Inheritance filter - only show those records that user is explicitly member of
     * @param tablename
     * @param operator
     * @return
     */
    public String getMemberUserFilter(String tablename, String operator) {
        return operator + "(" + tablename + ".DataID IN (SELECT DataID FROM " + tablename
                + DbNames.MEMBER_POSTFIX + " WHERE UserID=" + this.UserID + " AND IsDeleted=0) )";
    }


    /**
     * get GROUP Member Inheritance filter - only show those records that the user's groups are explicitly member of
     * @param tablename
     * @param operator
     * @return
     */
    public String getMemberGroupFilter(String tablename, String operator) {
        return operator + "(" + tablename + ".DataID IN (SELECT DataID FROM " + tablename
                + DbNames.MEMBERGROUP_POSTFIX + " WHERE GroupID IN " + sqlGroupList + " AND IsDeleted=0) )";
    }


    /**
     * get USER Memberinheritance filter - only show those records that user has created
     * @param tablename
     * @param operator
     * @return
     */
    public String getCreateFilter(String tablename, String operator) {
        return operator + "(" + tablename + ".CreatedBy=" + UserID + " )";
    }
    // fixed part of allowed field retreaval
    /**
     * Finds allowed fields on a solution either in read or write mode.
     * Retrieves all fields with their allowed read and write settings
     */
    private static String getAllowedFieldsSQL1 =
            "SELECT DISTINCT " + DbNames.FORMFELT + ".*, "
            + "MIN(" + DbNames.FORMPERMISSION + ".AllowWrite) 'DENYWRITE', "
            + "MIN(" + DbNames.FORMPERMISSION + ".AllowRead)  'DENYREAD', "
            + "MAX(" + DbNames.FORMPERMISSION + ".AllowWrite) 'ALLOWWRITE', "
            + "MAX(" + DbNames.FORMPERMISSION + ".AllowRead)  'ALLOWREAD' "
            + " FROM " + DbNames.FORMFELT
            + " JOIN " + DbNames.FORMPERMISSION + " ON " + DbNames.FORMPERMISSION + ".GroupID IN ";

    /**
     * The read-only variant replaces the MAX(AllowWrite) expression with a constant, so ALLOWWRITE
     * is always 0 for data-read-only users while the other aggregates are kept.
     */
    private static String getAllowedFieldsReadonlySQL1 = getAllowedFieldsSQL1.
            replace("MAX(" + DbNames.FORMPERMISSION + ".AllowWrite)", "0 AS");


    /** Loads the allowed fields for the user on the specific solution .
     *  Only Field Names that have "StateID>2" are loaded. Only allowed fields are loaded
     *  (based on the client's list of groups and the current state).
     *  The selected permissions are based on setting the Maximum value of the allowed groups.
     *
     *<pre>
     * int SagID = solution used for filtering<br>
     * int StatusID = state to check the permission on <br>
     * String tablename = table from whence the fields are derived (usually data_xx)<br>
     * String where = any filter for the records loaded <br>
     * </pre>
     *
     * @param SagID solution selected for filtering
     * @param StatusID state to check permissions on
     * @param tablename data table to retrieve fields from
     * @param where special filtering conditions<br>
     * @return SQL statement to lookup fields
     */
    private static String getAllowedFieldsSQL2 =
            " AND ( " + DbNames.FORMPERMISSION + ".BlockID = " + DbNames.FORMFELT + ".BlockID OR "
            + DbNames.FORMPERMISSION + ".BlockID = 0 ) "
            + " AND ( " + DbNames.FORMPERMISSION + ".SagID = " + DbNames.FORMFELT + ".SagID ) ";

    private static String getAllowedFieldsSQL_Join1 = // select exact StatusID
            " AND ( " + DbNames.FORMPERMISSION + ".StatusID = ";

    private static String getAllowedFieldsSQL_Join2 = // select general StatusID
            " OR " + DbNames.FORMPERMISSION + ".StatusID = 0 ) ";

    private static String getAllowedFieldsSQL_LIST_FULL_JoinA =
            " AND ("//general
            + DbNames.FORMPERMISSION + ".StatusID = 0" // <- for counting purposes
            + " OR ("//at least one permission record
            + "StatusID IN ("; // <- multiple exact StatusID, at least one

    private static String getAllowedFieldsSQL_LIST_FULL_JoinZ =
            ") AND " // or deny negative
            + DbNames.FORMPERMISSION + ".AllowRead=-1"
            + ")"// end at least one permission
            + ")"// end Join Start
            ;

    private static String getAllowedFieldsSQL_LIST_PART_JoinA =
            " AND ("// either exact StatusID list member match 
            + DbNames.FORMPERMISSION + ".StatusID IN (";

    private static String getAllowedFieldsSQL_LIST_PART_JoinZ =
            ") OR ("
            + DbNames.FORMPERMISSION + ".StatusID=0" // or any general
            + " AND "
            + "formpermission.AllowRead=-1" // except negative
            + ")"// end general
            + ")"// end Join Start
            ;

    private static String getAllowedFieldsSQL3 =
            " AND " + DbNames.FORMFELT + ".StateID > " + 2
            + " " + " GROUP BY " + DbNames.FORMFELT + ".FeltID ";

    private static String getAllowedFieldsSQL4 =
            " ORDER BY " + DbNames.FORMFELT + ".SortOrder";
    private static String getAllowedFieldsSQL_defaultWhere = "WHERE " + DbNames.FORMFELT + ".SagID = ";


    public String getAllowedFieldsSQL(int SagID, int StatusID, String tabelname, String where) {

        // An empty filter defaults to the solution's own fields.
        if (where.equals("")) {
            where = getAllowedFieldsSQL_defaultWhere + SagID;
        }

        String selectPermissions =
                this.isDataReadOnly ? getAllowedFieldsReadonlySQL1 : getAllowedFieldsSQL1;

        String statusJoin = "";
        String having = "";

        if (StatusID == 0) {
            // static state

            String list = statusList.getQueryParameter(SagID);
            // no status of this solution is allowed: a list that matches none, so no field is
            if (list.equals("")) {
                list = "NULL";
            }

            int expectedStatusCount = list.split(",").length;

            // A list starting with "0" means the user holds a general (StatusID 0) read permission
            // on this solution, so every status is visible and no per-status counting is done.
            if (!list.startsWith("0")) {
                // list of state changes
                statusJoin = getAllowedFieldsSQL_LIST_PART_JoinA + list + getAllowedFieldsSQL_LIST_PART_JoinZ;
                // ensure correct permissions by counting the actual mathing statuses
                // for each formpermission line
                having = " HAVING COUNT( NULLIF(formpermission.StatusID,0) ) = " + expectedStatusCount;
            } else {
                // the full spectrum is allowed
                statusJoin = getAllowedFieldsSQL_LIST_FULL_JoinA + list + getAllowedFieldsSQL_LIST_FULL_JoinZ;
            }


        } else {
            // dynamic state
            statusJoin = getAllowedFieldsSQL_Join1 + StatusID + getAllowedFieldsSQL_Join2;
        }

        StringBuilder expression = new StringBuilder("");

        expression.append(selectPermissions);
        expression.append(sqlGroupList); // groups are not parsed in
        expression.append(getAllowedFieldsSQL2);
        expression.append(statusJoin); // a specific or general stateID
        expression.append(where); // by default the equal sign followed by a SagID
        expression.append(getAllowedFieldsSQL3); // requires a GROUP BY
        expression.append(having); // filter any statuses that is not in the list
        expression.append(getAllowedFieldsSQL4);

        return expression.toString();
    }
    // fixed part of allowed field retreaval
    /**
     * Finds whether a single field may be read.
     * Denied if any permission is negative, otherwise the maximum read setting
     */
    private static String getAllowedFieldsReadSQL1 =
            "SELECT IF( MIN(" + DbNames.FORMPERMISSION + ".AllowRead) < 0"
            + ", 0 "
            + ", MAX(" + DbNames.FORMPERMISSION + ".AllowRead) "
            + ") AS Allow "
            + " FROM " + DbNames.FORMFELT
            + " JOIN " + DbNames.FORMPERMISSION + " ON " + DbNames.FORMPERMISSION + ".GroupID IN ";
    long lastTimeStamp;
    int lastParamSagID;
    int lastParamDataID;
    int lastParamFeltID;
    boolean lastResult;


    public boolean checkAllowedField(int SagID, int DataID, int FeltID) {

        boolean result = false;
        /*
         * When doing web requests to a file, or going through stacks of
         * data records, the same field verification will be made numerous times
         * in rapid succession. We will cache the previous result
         * and return it if the three parameters match.
         */
        if (lastTimeStamp + 3000 > System.currentTimeMillis()
                && lastParamSagID == SagID
                && lastParamDataID == DataID
                && lastParamFeltID == FeltID) {
            return lastResult;
        }

        // the solution definition will determine which status is used in calculating
        Definition definition = null;
        // extra security handling for subform fields that already exist
        String subselectStatusID = "";
        // counts the record when it exists but lies outside the user's visible records
        String hiddenRecordSql = null;

        Connection conn = DbConnection.getConnectionLive();
        StringBuilder expression = new StringBuilder("");

        // obtain the StatusID based on the dataset first

        try {
            definition = ServerRessources.getCache(true).getDefinition(SagID, conn);

            String tableName = "data_" + definition.FORMSYSTEMNAME;

            // adding where clause to retrieve the status ID from the original data

            String whereSub = " DataID = " + DataID;
            // The record's status is looked up through the same visibility filter as normal
            // queries, so a record the user may not see yields no StatusID and the exact-status
            // branch finds nothing.
            String whereSubFilter = getAllowedRecordsSQL(definition, conn);
            if (!whereSubFilter.isEmpty()) {
                whereSub += whereSubFilter;
            }

            // embed the unique subselect statement in parenthesis
            subselectStatusID = "(SELECT StatusID FROM " + tableName
                    + " WHERE " + whereSub + ")";

            hiddenRecordSql = "SELECT COUNT(*) FROM " + tableName + " WHERE DataID = ?"
                    + " AND DataID NOT IN (SELECT DataID FROM " + tableName + " WHERE " + whereSub + ")";

            // begin composing the field level permissions query
            String where = getAllowedFieldsSQL_defaultWhere + SagID
                    + " AND FeltID=" + FeltID;

            String statusJoin = getAllowedFieldsSQL_Join1 + subselectStatusID + getAllowedFieldsSQL_Join2;

            // The outer IF denies the field outright when any matching permission row has
            // AllowRead below zero; otherwise the best AllowRead among the user's groups decides.
            expression.append(getAllowedFieldsReadSQL1);
            expression.append(sqlGroupList); // groups are not parsed in
            expression.append(getAllowedFieldsSQL2);
            expression.append(statusJoin);
            expression.append(where);
        } catch (Exception e) {
        }


        ResultSet rs = null;
        try {
            rs = conn.createStatement().executeQuery(expression.toString());
            if (rs.next()) {
                result = (rs.getInt(1) > 0);
            }
        } catch (Exception e) {
            Systemout.println(expression.toString());
            EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Permission check failed", null, e);
        } finally {
            DbClose.close(rs);
        }

        /* SPECIAL CASE HANDLING OF SUBRECORDS with no data
         *
         * Viewing these files is denied based on permissions constructed for
         * view records with a valid statusID. If that check fails, we
         * look for the permission to a sub record that is empty.
         *
         * This is done by testing against the "initial" statusID
         * for this form, if the permission has not already been checked.
         */
        boolean recordHidden = true;
        if (result == false) {
            PreparedStatement ps3 = null;
            ResultSet rs3 = null;
            try {
                ps3 = conn.prepareStatement(hiddenRecordSql);
                ps3.setInt(1, DataID);
                rs3 = ps3.executeQuery();
                if (rs3.next()) {
                    recordHidden = rs3.getInt(1) > 0;
                }
            } catch (Exception e) {
            } finally {
                DbClose.close(rs3);
                DbClose.close(ps3);
            }
        }
        if (result == false && !recordHidden) {

            // retry with the initial StatusID instead of the record's StatusID
            String testNewAccessSql = expression.toString().replace(
                    subselectStatusID,
                    "" + definition.INITIALSTATUSID);


            ResultSet rs2 = null;
            try {
                rs2 = conn.createStatement().executeQuery(testNewAccessSql);
                if (rs2.next()) {
                    result = (rs2.getInt(1) > 0);
                }
            } catch (Exception e) {
            } finally {
                DbClose.close(rs2);
            }
        }

        DbClose.close(conn);

        // store the test parameters and the result
        // for the next incoming request
        lastTimeStamp = System.currentTimeMillis();
        lastParamSagID = SagID;
        lastParamDataID = DataID;
        lastParamFeltID = FeltID;
        lastResult = result;

        return result;
    }

////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////
//// // SIMPLE ALLOWED FORM LIST   ////// ///////////////////////////////////
////////////////////////////////////////////////////////////////////////////
////////////////////////////////////////////////////////////////////////////
    private static String getAllowedFormsSQL_start =
            "SELECT DISTINCT " + DbNames.FORM + ".* "
            + " FROM " + DbNames.FORM
            + " JOIN " + DbNames.FORMPERMISSION
            + " ON " + "" + DbNames.FORMPERMISSION + ".GroupID IN ";

    private static String getAllowedFormsSectionSQL_start =
            "SELECT DISTINCT " + DbNames.FORM + ".*, " + DbNames.FORMSECTION + ".Section"
            + " FROM " + DbNames.FORM
            + " LEFT JOIN " + DbNames.FORMSECTION + " ON " + DbNames.FORM + ".SectionID = " + DbNames.FORMSECTION + ".SectionID"
            + " JOIN " + DbNames.FORMPERMISSION
            + " ON " + "" + DbNames.FORMPERMISSION + ".GroupID IN ";


    private static String getAllowedFormsSQL_end =
            " AND " + DbNames.FORMPERMISSION + ".SagID = " + DbNames.FORM + ".SagID"
            + " WHERE " + DbNames.FORMPERMISSION + ".AllowRead > 0 AND " + DbNames.FORM + ".IsActive=1 ";


    /** Loads a simple list of allowed forms without dependencies of any kind.
     */
    public String getAllowedFormsSQL() {
        return getAllowedFormsSQL_start + sqlGroupList + getAllowedFormsSQL_end;
    }


    public String getAllowedFormsSectionSQL() {
        return getAllowedFormsSectionSQL_start
                + sqlGroupList + getAllowedFormsSQL_end
                + " AND " + DbNames.FORMSECTION + ".DisplayGroupID IN " + sqlGroupList;
    }


    public String getAllowedAggregateFormsSQL() {
        return getAllowedFormsSQL() + " AND DoSharedList=1";
    }


    private void loadCustomMain(Connection conn) {
        this.defaultView = true;
        defaultViewCommand = Policy.customMainDefaultCommand;
    }
    boolean defaultView = false;
    String defaultViewCommand = null;


    public boolean hasCustomMain() {
        return defaultView;
    }


    public String getCustomMainCommand() {
        return defaultViewCommand;
    }
    private String userDisplayName = null;
    private String pageLoggedInAs = null;


    public String getLoggedInAs(Command command) {
        if (isAnonoumous) {
            return "";
        }

        if (pageLoggedInAs == null) {
            // The name is looked up once per session and cached with its rendered HTML.
            userDisplayName = DbConnection.dLookup("Name",
                    DbNames.USER, "UserID=" + UserID, command.getConnection());

            pageLoggedInAs = ElementContent.wrapLoggedInAs(userDisplayName, command);
        }

        return pageLoggedInAs;
    }
///////////////////////
    // USER PROPERTIES
    Hashtable<String, String> properties = new Hashtable();


    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }


    public String getProperty(String name) {
        return properties.get(name);
    }


    /**
     * adds or replaces a name property. This is useful to add system level
     * properties. If this is used for mimicking role assignement, porperties *must*
     * be added in exactly correct case, or values will just be ignored.
     * 
     * @param name name or code of flag or property
     * @param value true or any value or flag code
     */
    public void addProperty(String name, String value) {
        properties.put(name, value);
    }


    /** add a list of properties
     * 
     * @param listOfValues a string list of name=value assignements separated by newline
     */
    private void addPropertyList(String listOfValues) {
        if (!Parser.isEmpty(listOfValues)) {
            String[] lines = listOfValues.split("\n");
            for (int i = 0; i < lines.length; i++) {
                // Each line must contain "="; a line without one makes parts[1] fail, and text
                // after a second "=" is dropped.
                String[] parts = lines[i].split("=");
                addProperty(parts[0].trim(), parts[1].trim());
            }
        }
    }


    private void parseGroupProperties(Connection conn) {

        String sqlProperties = "SELECT PropertyValues FROM usergroup WHERE PropertyValues IS NOT NULL AND GroupID IN "
                + sqlGroupList + " ORDER BY GroupID";

        ResultSet rsn = null;
        try {
            rsn = conn.createStatement().executeQuery(sqlProperties);
            while (rsn.next()) {
                addPropertyList(rsn.getString(1));
            }
        } catch (Exception e) {
        } finally {
            DbClose.close(rsn);
        }
    }
}
