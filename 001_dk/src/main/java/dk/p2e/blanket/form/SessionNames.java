package dk.p2e.blanket.form;

/**
 * All session names used for HTTPSession.
 */

public class SessionNames {

   /** The current users UserID **/
   public static String SESSION_USERID = "UserID";
   
   /** The current users security **/
   public static String SESSION_SECURITY = "UserSecurity";
   
   /** The current users last query. **/
   public static String SESSION_LASTQUERY = "lastQueryParts";
   
   /** Last list query. Stored to allow user to return to the list after login **/
   public static String SESSION_LASTPARAMETERS = "queryBeforeLogin";

   /** The current users last tasklist query. **/
   public static String SESSION_TASKQUERY = "taskQueryParts";
   
   /** The current users last filelist query. **/
   public static String SESSION_FILEQUERY = "fileQueryParts";
   
   /** The current users last namelist query. **/
   public static String SESSION_NAMEQUERY = "nameQueryParts";

   /** The current users last maillist query. **/
   public static String SESSION_MAILQUERY = "mailQueryParts";
   
   /** Cache content for captcha. **/
   public static String SESSION_CAPTCHA = "captcha";   
   
   /** The current users group, if login by single sign-on. **/
   public static String SESSION_SSO_GROUPID = "GroupID";
   
   /** The current users clear login, if login by single sign-on. **/
   public static String SESSION_SSO_USERNAME = "UserLogin";
   
   /** Session prefix for storing persistent parameter values: persistentParameterValue_<PPARAM> **/
   public static String SESSION_PERSISTENT_PREFIX = "persistentParameterValue_";
   
   
   /** Session prefix for storing user profile values: userPropertyValue_<FIELD> (see constants below) **/
   public static String SESSION_PROPERTY_PREFIX = "userPropertyValue_";
   /** Session user profile field, standing for First and Last name **/
   public static String SESSION_PROPERTY_FNAME = "fname";
   /** Session user profile field, standing for Email **/
   public static String SESSION_PROPERTY_EMAIL = "email";
   /** Session user profile field, standing for UID **/
   public static String SESSION_PROPERTY_UID = "uid";
   /** Session user profile field, standing for CPR **/
   public static String SESSION_PROPERTY_CPR = "cpr";
   /** Session user profile field, standing for CVR **/
   public static String SESSION_PROPERTY_CVR = "cvr";
   
   
   /** Username loginfo key for the authenticated user **/
   public static String LOGINFO_AUTHENTICATED_USERNAME = "username";
   
   /** Session tracking indicator, stored during session **/
   public static String LOGINFO_SESSION_TRACKING_TOKEN = "sessionTracker";
   
}
