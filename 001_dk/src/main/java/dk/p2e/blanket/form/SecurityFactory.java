package dk.p2e.blanket.form;

/**
 * Factory to produce user objects of individual affilation.
 */
public class SecurityFactory {

   /** System users are normal users: Standard rules apply */
   public static final int TYPE_SYSTEM = 1;
   /** Service users are administrative users: Administrative rules apply on user management */
   public static final int TYPE_SERVICE = 2;
   /** Impersonated users are single signon users */
   public static final int TYPE_ANONOUMOUS = 3;
   
   /** CMS users are external users. */
   public static final int TYPE_CMSCONTENT = 4;
   
   /** Get Security object for a user - */
   public static Security getUser( int UserID ) {
      // Every call builds a new Security object; only the system user further down is cached and
      // shared.
      return new Security(UserID,TYPE_SYSTEM);
   }
   
   /** Get Security object for an administration - */
   public static Security getServiceUser() {
      return new Security(Policy.accountServiceUserID,TYPE_SERVICE);
   }
   
   /** Get Security object for an impersonated user - */
   public static Security getImpersonateUser( int UserID ) {
      return new Security(UserID,TYPE_ANONOUMOUS);
   }
      
   
   /** Get Security object for an content-user - normal access for a external user */
   public static Security getCmsContentUser() {
      // This is typed TYPE_SYSTEM rather than TYPE_CMSCONTENT, so the external account is checked
      // under standard rules.
      return new Security(Policy.accountExternalUserID,TYPE_SYSTEM);
   }
   
   
   /** Get Security object for an anonymous user - uses impersonation for access */
   public static Security getAnonoumousUser() {
      // Pairs the service account ID with TYPE_ANONOUMOUS, so anonymous access uses the
      // impersonation type and not the administrative rules.
      return getImpersonateUser(Policy.accountServiceUserID);
   }
   
   /** Get Security object for the test user (UserID 1) */
   public static Security getTestUser() {
      return getUser(1);
   }
   
   /** Interface for background operations */
   static Security defaultSystemUser = null; 
   public static Security getSystemUser() {
      // Lazy creation has no synchronization, so concurrent first calls may each build an instance
      // and the last one assigned is the one kept.
      if(defaultSystemUser==null) defaultSystemUser = new Security(Policy.accountSystemUserID,TYPE_SERVICE);
      return defaultSystemUser;
   }
   
   /** Reset user factory. */
   public static void resetUserFactory() {
      // The next getSystemUser call rebuilds the object, picking up the current
      // Policy.accountSystemUserID.
      defaultSystemUser = null;
   }

}
