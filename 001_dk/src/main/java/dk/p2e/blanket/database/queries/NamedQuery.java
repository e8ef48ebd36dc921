/*
 * Holds SQL statement texts as static strings. Each is built once, when the class loads, by
 * joining table names from DbNames and timestamp or age expressions from DbConnection into
 * parameterised statements. The ? placeholders are bound in the order they appear in each string.
 * The statements cover integration and service run logs, user accounts, logins and group
 * membership, password hashing, a mail queue, policies, notifications, LDAP staging tables, form
 * definitions, stored forms and server heartbeats. Some strings reuse others, such as the password
 * conditions, so a referenced field has to be declared above the one that uses it.
 */
package dk.p2e.blanket.database.queries;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;

/**
 * Database queries.
 */
public class NamedQuery {
    /**
     * Three placeholders: IntegrationID, success flag and message; Runtime comes from the database
     * timestamp expression, not from a parameter.
     */
    public static String integrationLogResults = "INSERT INTO " + DbNames.INTEGRATIONLOG + " (IntegrationID,Runtime,Succes,Message) VALUES (?," + DbConnection.DB_TIMESTAMP + ",?,?)";
    /**
     * Goes with the log insert above: it stamps LastRuntime for one integration, so a run leaves
     * both a log row and a new last-run time.
     */
    public static String integrationUpdateLastRuntime = "UPDATE " + DbNames.INTEGRATION + " SET LastRuntime=" + DbConnection.DB_TIMESTAMP + " WHERE IntegrationID=?";

    /**
     * Same shape as the integration pair, keyed by ServiceID.
     */
    public static String serviceLogResults = "INSERT INTO " + DbNames.SERVICELOG + " (ServiceID,Runtime,Succes,Message) VALUES (?," + DbConnection.DB_TIMESTAMP + ",?,?)";
    public static String serviceUpdateLastRuntime = "UPDATE " + DbNames.SERVICE + " SET LastRuntime=" + DbConnection.DB_TIMESTAMP + " WHERE ServiceID=?";

    /**
     * Five placeholders in column order: username, password, email, name, LDAP name.
     */
    public static String userCreate = "INSERT INTO " + DbNames.USER + " (USERNAME,PASSWORD,EMAIL,Name,LDAPNAME) VALUES (?,?,?,?,?)";
    /**
     * Placeholder order differs from userCreate: name, password, email, then the UserID to match.
     */
    public static String userUpdate = "UPDATE " + DbNames.USER + " SET Name=?,PASSWORD=?,EMAIL=? WHERE UserID=?";
    /**
     * Matches the exact USERNAME and returns only users that are active and not deleted, so a
     * deactivated account yields no row.
     */
    public static String userActiveSelect = "SELECT * FROM " + DbNames.USER + " WHERE USERNAME = ? AND IsActive = 1 AND IsDeleted = 0";
    /**
     * A user counts as online when the last login is later than the last logout and, with MySQL
     * DATEDIFF returning 0, falls on the same calendar day as now; a login from yesterday with no
     * logout is left out.
     */
    public static String userOnline = "SELECT UserID, Name FROM " + DbNames.USER + " WHERE LastLogin > LastLogout AND DATEDIFF( LastLogin, NOW() ) = 0";
    /**
     * Six placeholders; IsActive is written as the literal 1, so a cloned user starts active.
     */
    public static String userClone = "INSERT INTO " + DbNames.USER + " (Name,EMAIL,USERNAME,PASSWORD,ExclusiveGroup,LocalLanguage,IsActive) VALUES (?,?,?,?,?,?,1)";
    /**
     * Copies one group membership for the clone, so it runs once per group, with the creator as
     * the third value.
     */
    public static String userCloneGroup = "INSERT INTO usergroupmember (UserID,GroupID,CreatedBy) VALUES (?,?,?)";
    public static String insertLoginEntry = "INSERT " + DbNames.USERLOGIN + " (UserID,IP) VALUES (?,?)";
    /**
     * Adds one to the failure counter inside the database, so concurrent failures each count;
     * updateLoginSuccess sets it back to 0.
     */
    public static String updateLoginFailure = "UPDATE " + DbNames.USER + " SET LoginCountFailed = LoginCountFailed + 1 WHERE UserID=?";
    public static String updateLoginSuccess = "UPDATE " + DbNames.USER + " SET LastLogin=" + DbConnection.DB_TIMESTAMP + ", LoginCountFailed=0 WHERE UserID=?";
    public static String updateLogout = "UPDATE " + DbNames.USER + " SET LastLogout=" + DbConnection.DB_TIMESTAMP + " WHERE UserID=?";
    public static String strongPasswordT = "UPDATE " + DbNames.USER + " SET PasswordStrong=1 WHERE UserID=?";
    public static String strongPasswordF = "UPDATE " + DbNames.USER + " SET PasswordStrong=0 WHERE UserID=?";
    /**
     * DISTINCT keeps a group from showing twice when a user has more than one membership row for
     * it; deleted groups are filtered out.
     */
    public static String selectUserGroupSQL = "SELECT DISTINCT usergroup.* FROM usergroup JOIN usergroupmember ON usergroup.GroupID = usergroupmember.GroupID WHERE UserID=? AND usergroup.IsDeleted=0";
    /**
     * CreatedAt comes from the database timestamp, so the placeholders are UserID, GroupID and
     * CreatedBy.
     */
    public static String groupMemberInsert = "INSERT INTO " + DbNames.USERGRUPPE + " (UserID,GroupID,CreatedAt,CreatedBy) VALUES (?,?," + DbConnection.DB_TIMESTAMP + ",?)";
    public static String groupMemberRemove = "DELETE FROM " + DbNames.USERGRUPPE + " WHERE UserID=? AND GroupID=?";

    // AUTOMATIC USER MANAGEMENT
    public static String updateDeactivateInactiveUser = "UPDATE " + DbNames.USER + " SET IsActive=0 WHERE IsDeleted=0 AND (LastLogin IS NULL OR " + DbConnection.ageDayExpression("LastLogin") + " > ?)";
    /**
     * Copies one usergroupmember row, chosen by its ID, into usergrouphistory with a deletion time
     * and the DeletedBy placeholder. With no column list, the selected values must match the
     * column order of the history table. It has to run before the membership row is deleted, or
     * nothing is copied.
     */
    public static String usergrouphistoryCreate = "INSERT INTO usergrouphistory SELECT null, UserID, GroupID, CreatedAt, CreatedBy, " + DbConnection.DB_TIMESTAMP + " as DeletedAt, ? as DeletedBy FROM usergroupmember WHERE ID=?";

    /**
     * The placeholders are the new password and the email; the email is compared
     * case-insensitively, so every row sharing that email is updated.
     */
    public static String userPasswordResetNew = "UPDATE " + DbNames.USER + " SET PASSWORD = ?, PasswordIsNew=1, PasswordStrong=1, PasswordChange=" + DbConnection.DB_TIMESTAMP + " WHERE LOWER(EMAIL) = LOWER(?)";
    /**
     * Unlike the variant above, it only touches active, non-deleted users and also clears
     * LoginCountFailed.
     */
    public static String userPasswordResetOld = "UPDATE " + DbNames.USER + " SET PASSWORD = ?, PasswordIsNew=1, PasswordStrong=1, PasswordChange=" + DbConnection.DB_TIMESTAMP + ", LoginCountFailed = 0 WHERE IsActive=1 AND IsDeleted=0 AND LOWER(EMAIL) = LOWER(?)";

    /**
     * Queues a mail with a fail count of 0 and sent left null; mailSent later fills sent by id,
     * and mailFail adds one to fail on each failed attempt.
     */
    public static String mailSave = "INSERT INTO " + DbNames.QUEUEMAIL + " (mail,subj,body,sourceSagID,sourceDataID,failedStatusID,time,fail,sent) VALUES (?,?,?,?,?,?," + DbConnection.DB_TIMESTAMP + ",0,null)";
    /**
     * Same as mailSave, but it records sent at insert time.
     */
    public static String mailSaveAndSend = "INSERT INTO " + DbNames.QUEUEMAIL + " (mail,subj,body,sourceSagID,sourceDataID,failedStatusID,time,fail,sent) VALUES (?,?,?,?,?,?," + DbConnection.DB_TIMESTAMP + ",0," + DbConnection.DB_TIMESTAMP + ")";
    public static String mailSent = "UPDATE " + DbNames.QUEUEMAIL + " SET sent=" + DbConnection.DB_TIMESTAMP + " WHERE id = ?";
    public static String mailFail = "UPDATE " + DbNames.QUEUEMAIL + " SET fail=fail+1 WHERE id = ?";
    public static String policySelect = "SELECT * FROM " + DbNames.POLICY;
    /**
     * The first placeholder is the new name and the last is the name to match, so one call can
     * also rename a policy.
     */
    public static String policyUpdate = "UPDATE " + DbNames.POLICY + " SET PolicyName=?, PolicyValue=?, DataType=? WHERE PolicyName=?";
    public static String policyInsert = "INSERT INTO " + DbNames.POLICY + " (PolicyName,PolicyValue,DataType,DisplayName) VALUES (?,?,?,?)";
    public static String wrapperPopulate = "UPDATE " + DbNames.WRAPPER + " SET Header = ?, Footer = ? WHERE WrapperID = ?";
    public static String permissionCreate = "INSERT INTO " + DbNames.FORMPERMISSION + " (SagID,StatusID,GroupID,BlockID,AllowRead,AllowWrite) VALUES (?,?,?,?,?,?)";
    public static String templateCreate = "INSERT INTO " + DbNames.FORMTEMPLATE + " (SagID,Name,TextContent,FormatID) VALUES (?,?,?,?)";
    public static String templateUpdate = "UPDATE form SET DefaultTemplateID = ? WHERE SagID = ?";
    public static String notificationCreate = "INSERT INTO " + DbNames.NOTIFICATION + " (ItemResume,MessageTitle,MessageBody,UserID,SagID,DataID,IsSent) VALUES (?,?,?,?,?,?,?)";
    public static String notificationSent = "UPDATE " + DbNames.NOTIFICATION + " SET IsSent=1, SentAt=" + DbConnection.DB_TIMESTAMP + " WHERE ID=?";
    public static String notificationUserTimestampRefresh = "UPDATE " + DbNames.USER + " SET NotifyTimestamp=" + DbConnection.DB_TIMESTAMP + " WHERE UserID=?";
    /**
     * Removes only sent notifications whose age, which DbConnection.ageDayExpression computes from
     * SentAt against the database timestamp, is greater than the bound value.
     */
    public static String notificationDelete = "DELETE FROM " + DbNames.NOTIFICATION + " WHERE IsSent=1 AND " + DbConnection.ageDayExpression(DbConnection.DB_TIMESTAMP,"SentAt") + " > ?";
    public static String viewCreate = "INSERT INTO " + DbNames.VIEW + " (SagID, UserID, ViewTitle, ViewLink) VALUES (?,?,?,?)";
    public static String viewDelete = "DELETE FROM " + DbNames.VIEW + " WHERE ViewID=? AND UserID=?";

    public static String eventCreate = "INSERT INTO " + DbNames.EVENT + " (EventDomainID,EventSeverityID,Message,Timestamp,DebugClass,DebugException,ActiveUserID) VALUES (?,?,?,?,?,?,?)";
    /**
     * TRUNCATE empties the whole table, unlike ldapUserDelete, which keeps rows whose IsImported
     * is not 0.
     */
    public static String ldapGroupDelete = "TRUNCATE TABLE ldapgroup";
    public static String ldapGroupCreate = "INSERT INTO ldapgroup (Groupname,LDAPNAME) VALUES (?,?)";
    public static String ldapUserDelete = "DELETE FROM ldapuser WHERE IsImported=0";
    public static String ldapUserCreate = "INSERT INTO ldapuser (Name,EMAIL,USERNAME,LDAPNAME) VALUES (?,?,?,?)";
    /**
     * Creates the dbVersion policy row with value 0; versionDatabaseUpdate overwrites that value
     * and matches nothing if the row was never created.
     */
    public static String versionDatabaseCreate = "INSERT " + DbNames.POLICY + " (PolicyName,PolicyValue) VALUES ('" + "dbVersion" + "',0)";
    public static String versionDatabaseUpdate = "UPDATE " + DbNames.POLICY + " SET PolicyValue=? WHERE PolicyName='" + "dbVersion" + "'";
    public static String lookupCreate = "INSERT INTO " + DbNames.FORMFELTLOOKUP + " (SagID,FeltID,Value,SortOrder) VALUES (?,?,?,?)";

    // Persistent store of webform
    public static String persistenceCreate = "INSERT INTO persistence (PersistenceTypeID,Description,SaveDate,XmlContent,OldReferenceID)  VALUES (?,?," + DbConnection.DB_TIMESTAMP + ",?,?)";
    // Persistent store as template
    public static String persistenceCreateTemplate = "INSERT INTO persistence (PersistenceTypeID,PersistenceScopeID,Description,SaveDate,XmlContent,IsBackup,RepositoryDescription)  VALUES (?,0,?," + DbConnection.DB_TIMESTAMP + ",?,0,?)";
    public static String formDelete = "DELETE FROM " + DbNames.FORM + " WHERE SagID=?";
    public static String formfieldCreate = "INSERT INTO " + DbNames.FORMFELT + " (SagID,FeltNavn,FeltSystemNavn,FeltTypeID,StateID,BlockID,SortOrder) VALUES (?,?,?,?,?,?,?)";
    /**
     * A correlated subquery gives each field of the form the InitialStateID of its field type; a
     * field whose type has no systemdatatype row gets NULL.
     */
    public static String formfieldStateSet = "UPDATE formfield SET StateID = (SELECT InitialStateID FROM systemdatatype WHERE formfield.FeltTypeID = systemdatatype.FeltTypeID ) WHERE SagID=?";
    public static String integrationDelete = "DELETE FROM " + DbNames.INTEGRATION + " WHERE IntegrationID=?";

    // USER RELATED QUERIES THAT WORKS WITH SHA2 PASSWORD ENCRYPTION
    public static String userUnencryptedPassword = "LENGTH(PASSWORD) <> 64 AND LENGTH(PASSWORD) <> 0";
    /**
     * Hashes each stored password whose length is not 64 (the length of a SHA-256 hex digest) with
     * SHA2 over the password plus the bound suffix. Empty passwords are left alone, and hashed
     * ones fail the length check, so a second run does not hash them again.
     */
    public static String userAllEncryptPassword = "UPDATE " + DbNames.USER + " SET PASSWORD = SHA2( CONCAT(PASSWORD,?), 256 ) WHERE " + userUnencryptedPassword;

    // USER RELATED QUERIES THAT WORKS WITH BCRYPT PASSWORD ENCRYPTION
    public static String userUnencryptedPassword2 = "LEFT(PASSWORD,4) <> '$2a$'";
    /**
     * Selects the rows whose password lacks the four-character prefix, so each password can be
     * hashed outside the database and written back with the update below.
     */
    public static String userAllEncryptPassword2_select = "SELECT UserID, PASSWORD FROM " + DbNames.USER + " WHERE " + userUnencryptedPassword2;
    /**
     * Repeats the prefix test in its WHERE, so a row already converted between the select and this
     * update is not overwritten; the placeholders are the new value and the UserID.
     */
    public static String userAllEncryptPassword2_update = "UPDATE " + DbNames.USER + " SET PASSWORD = ? WHERE " + userUnencryptedPassword2 + " AND UserID = ?";

    public static String userUpdatePassword = "UPDATE " + DbNames.USER + " SET PASSWORD = SHA2( CONCAT(PASSWORD,?), 256 ) WHERE " + userUnencryptedPassword;
    /**
     * Refreshes the heartbeat row of one named server; serverTimestampCreate inserts that row and
     * serverTimestampDelete removes it.
     */
    public static String serverTimestampUpdate = "UPDATE " + DbNames.SERVER + " SET Timestamp = NOW() WHERE Name=?";
    public static String serverTimestampCreate = "INSERT " + DbNames.SERVER + " (Timestamp,Name) VALUES (" + DbConnection.DB_TIMESTAMP + ",?)";
    public static String serverTimestampDelete = "DELETE FROM " + DbNames.SERVER + " WHERE Name=?";
    public static String mediaUpdate = "UPDATE " + DbNames.MEDIA + " SET FileName = ?, FileContent = ? WHERE MediaID = ?";
    public static String statusActionUpdateTime = "UPDATE " + DbNames.FORMSTATUSACTION + " SET LastRunTime = " + DbConnection.DB_TIMESTAMP + " WHERE StatusActionID=?";
    public static String questionResponseInsert = "INSERT INTO questionresponse (SagID,DataID,FeltID,QuestionID) VALUES (?,?,?,?)";
    /**
     * Placeholders are AnswerID and Points, then the four keys QuestionID, SagID, DataID and
     * FeltID, which must match a row made by the insert above.
     */
    public static String questionResponseUpdate = "UPDATE questionresponse SET AnswerID=?, Points=? WHERE QuestionID=? AND SagID=? AND DataID=? AND FeltID=?";
}
