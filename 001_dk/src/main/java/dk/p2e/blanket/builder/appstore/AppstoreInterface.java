/*
 * Fetches and installs packages from a remote store whose URLs come from Policy. installPackage
 * downloads first and then deploys. downloadPackage fetches the manifest and payload through
 * TsarSession and persists them locally. deployPackage finds that persisted record by package UUID
 * on the design connection and builds a solution from it. getAppstoreStartUrl_service builds the
 * store link with a return URL that points back at this server's install service.
 */
package dk.p2e.blanket.builder.appstore;

import dk.p2e.blanket.builder.persist.Persist;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.server.ServletURL;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.sql.Connection;

public class AppstoreInterface {

  
  public static void installPackage(String UUID) throws Exception{
    downloadPackage(UUID);
    deployPackage(UUID);
  }
  
  public static String getAppstoreStartUrl_service(){
    String page = Policy.tsarBaseURL + Policy.tsarPackagesPage;
    String returnUrl = ServletURL.getServerServiceUrl() + "?" + HttpNames.SERVICE_PACKAGEINSTALL + "=";
    // The return URL ends in "<name>=", leaving room for the store to append a package UUID.
    return page + returnUrl;
  }

  
  public static void downloadPackage(String UUID) throws Exception{
    String packageUrl = Policy.tsarBaseURL + Policy.tsarManifestPage + UUID;
    Systemout.printstructure("Prepare download " + packageUrl);
    TsarSession ts = new TsarSession();
    ts.setDownloadUrl(Policy.tsarBaseURL + Policy.tsarManifestPage, Policy.tsarBaseURL + Policy.tsarPayloadPage, "");
    ts.getPackage(UUID);
    ts.persistPackage(UUID);
    Systemout.printstructure("Complete download " + packageUrl);
    EventHandler.addEventINFO(EventHandler.DOMAIN_SYNCHRONIZE, "Downloaded package " + UUID);
  }
  
  public static void deployPackage(String UUID) {
    Connection conn = null;
    try{
      Systemout.printstructure("Prepare install " + UUID);
      conn = DbConnection.getConnectionDesign();
      
      String existing = DbConnection.dLookupSafe("PersistenceID", "persistence", "PackageUUID=?", UUID, conn);
      // A missing lookup yields 0, so deployment is skipped without an error and the installed
      // event is still logged.
      int PersistenceID = existing == null ? 0 : Parser.getInteger(existing);
      if(PersistenceID > 0)
        Persist.createSolution(PersistenceID, conn);
      Systemout.printstructure("Complete install " + UUID);
    }catch(Exception e){
      // Wrapping lets the method declare no checked exceptions; callers catching Exception still
      // see the failure.
      throw new RuntimeException(e);
    }finally{
      DbClose.close(conn);
    }
    // Only reached when the try block completed without an exception.
    EventHandler.addEventINFO(EventHandler.DOMAIN_SYNCHRONIZE, "Installed package " + UUID);
  }
  
  public static void main(String[] args) {

  }
}
