/*
 * Renders HTML for installing a package and handles the submitted form. Each form carries a random
 * challenge kept in a shared set. getInstallResult accepts only a challenge that is present and
 * removes it, so each rendered form can start one install. Results come back as list items, and
 * processing stops at the first failed step.
 */
package dk.p2e.blanket.builder.appstore;

import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.AeSimpleMD5;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class InstallPackageDialog {

  
  private static final SecureRandom RANDOM = new SecureRandom();
  
  /**
   * Backed by a concurrent map so forms can be rendered and submitted on different threads.
   */
  private static final Set<String> CHALLENGES = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
  
  private static String getChallenge() {
    // 130 random bits written in base 32, then hashed with MD5.
    String challenge = AeSimpleMD5.SafeMD5(new BigInteger(130, RANDOM).toString(32));
    CHALLENGES.add(challenge);
    return challenge;
  }
  
  public static StringBuilder getAppstoreLinkAndForm(){
    StringBuilder s = new StringBuilder();
    s.append(getAppstoreLink());
    s.append("<br/><br/>");
    s.append(getAcceptForm("Enter UUID manually"));
    return s;
  }

  // link that opens the application store in a new window
  
  public static String getAppstoreLink(){
    return "<a class='codeunitButton' target='_blank' href='" +
           AppstoreInterface.getAppstoreStartUrl_service() +
           "'><span>Open TSAR application store</span></a>";
  }
  
  // this one takes packageUUID as input
  
  public static StringBuilder getAcceptForm(String packageID){
    StringBuilder s = new StringBuilder();
    s.append("<form method='get'>").
      append("Package UUID: ").
      append("<input name='").append(HttpNames.SERVICE_PACKAGEINSTALL).append("' size='36' value='").append(escapeAttribute(packageID)).append("'>").
      append("<input name='").append(HttpNames.LOGIN_SSOCHALLENGE).append("' type='hidden' value='").append(getChallenge()).append("'>").
      append("<input type='submit' value='install'>").
      append("</form>");
    return s;
  }
  
  // escapes a value for use inside an HTML attribute
  private static String escapeAttribute(String value){
    if(value == null) return null;
    // The ampersand is replaced first so the entities added afterward are not escaped again; "a'b"
    // becomes "a&#39;b".
    return value.replace("&", "&amp;").replace("'", "&#39;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
  }
  
  public static StringBuilder getInstallResult(String packageID, String challenge){
    if(challenge == null) return getAcceptForm(packageID);
    // Removal fails for an unknown or already used challenge, and a fresh form is returned instead
    // of installing.
    if(!CHALLENGES.remove(challenge)) return getAcceptForm(packageID);
    StringBuilder s = new StringBuilder();
    try {
      AppstoreInterface.downloadPackage(packageID);
      s.append("<li>Package downloaded");
    } catch (Exception e) {
      s.append("<li>Package download FAILED");
      // Returning here skips deployment of a package that did not download.
      return s;
    }
    try {
      AppstoreInterface.deployPackage(packageID);
      s.append("<li>Package installed");
    } catch (Exception e) {
      s.append("<li>Package install FAILED");
      return s;
    }
    
    return s;
  }
  
}
