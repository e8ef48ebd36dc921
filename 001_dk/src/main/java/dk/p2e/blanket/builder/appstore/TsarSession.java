/*
 * Imports an app-store package in two calls: getPackage reads an XML manifest from a configured
 * service, fetches the package's XML payload as text and downloads any listed resource files into
 * a local temp folder. persistPackage then stores the title, type, scope and payload as one row in
 * the persistence table for the given UUID. The two calls share state only through this object's
 * fields, so setDownloadUrl must come first, then getPackage, then persistPackage. A repeated
 * persist for a UUID that already has a row does nothing.
 */
package dk.p2e.blanket.builder.appstore;

import org.apache.xpath.XPathAPI;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;
import dk.p2e.util.HttpContent;
import dk.p2e.util.Parser;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

public class TsarSession {

  String manifest = null;
  String title = null;
  /**
   * Type ID resolved by translateType; it is 0 when neither the manifest value nor the lookup
   * gives a positive number.
   */
  int persistenceType = 0;
  int persistenceScope = 0;
  
  String xmlPayloadUrl = null;
  String xmlPayload = null;
  /**
   * Filled by parseManifest; entries are only appended and never cleared, so a second getPackage
   * on the same object adds to the list.
   */
  Vector<TsarRessource> listOfFiles = new Vector<TsarRessource>();
  
  /**
   * Prefixes joined by plain concatenation with a package ID or a resource path, so each must end
   * where that value begins, for example with "?UUID=".
   */
  String serviceManifestDownloadUrl = "";
  String servicePayloadDownloadUrl = "";
  String serviceRessourceDownloadUrl = "";
  
  
  public void setDownloadUrl(String manifestUrl, String payloadUrl, String ressourceUrl) {
    this.serviceManifestDownloadUrl = manifestUrl;
    this.servicePayloadDownloadUrl = payloadUrl;
    this.serviceRessourceDownloadUrl = ressourceUrl;
  }
  
  /**
   * parseManifest catches and prints its own exceptions, so only payload and resource failures
   * reach the catch below.
   */
  public void getPackage(String packageID) throws Exception{
    System.out.println("Import started");
    printSeperator();
    try{
      // STEP 1: download manifest
      parseManifest(packageID);
      // STEP 2: download xml payload
      printSeperator();
      getXmlPayload();
      // STEP 3: download ressources
      printSeperator();
      getRessources();
      // STEP End: done
      printSeperator();
      System.out.print("Import complete");
    }catch(Exception e){
      System.out.print("Import failed");
      throw e;
    }
  }
  
  public void persistPackage(String UUID) throws Exception{
    Connection conn = null;
    PreparedStatement ps = null;
    try{
      conn = DbConnection.getConnectionLive();
      
      /*********
       * ONLY ALLOW ONE INSTALL
       *********/
      
      String existing = DbConnection.dLookupSafe("PersistenceID", "persistence", "PackageUUID=?", UUID, conn);
      // A null lookup means no row exists; a nonzero ID means the package is already installed, so
      // the method returns without inserting.
      int PersistenceID = existing == null ? 0 : Parser.getInteger(existing);
      if(PersistenceID != 0) return;
      
      // IsBackup, IsQuickInstall and SaveDate are fixed in the SQL; the five placeholders are
      // bound below in column order.
      String sql = "INSERT INTO persistence " +
      "(Description,PersistenceTypeID,PersistenceScopeID,XmlContent,PackageUUID,IsBackup,IsQuickInstall,SaveDate) VALUES " +
      "(?,?,?,?,?,0,1,NOW());";

      ps = conn.prepareStatement(sql);
      
      ps.setString(1, this.title);
      ps.setInt(2, this.persistenceType);
      ps.setInt(3, this.persistenceScope);
      ps.setString(4, this.xmlPayload);
      ps.setString(5, UUID);
      ps.execute();
    }catch(Exception e){
      e.printStackTrace();
      System.out.println("FAILED TO SAVE XML CONTENT");
      throw e;
    }finally{
      // The connection is released on every path, including the early return for an existing
      // install.
      DbClose.close(conn);
    }
  }
  
  private void printSeperator(){
    System.out.println("=================================================");
  }
  
  private void parseManifest(String packageID){
    try{
      DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
      // the manifest is remote content, so external entities are not resolved
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      docBuilderFactory.setExpandEntityReferences(false);

      DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

      String manifestUrl = serviceManifestDownloadUrl + packageID;
      System.out.println("Downloading manifest: " + manifestUrl);
      Document doc = docBuilder.parse(manifestUrl);
      
      // If an expected element is missing, selectSingleNode returns null and the following
      // getTextContent throws, which the outer catch handles.
      Node root = XPathAPI.selectSingleNode(doc, "packageManifest");
      
      // Set before any manifest field is read, so the payload URL is available even if parsing
      // fails later.
      this.xmlPayloadUrl = servicePayloadDownloadUrl + packageID;
      
      this.title = XPathAPI.selectSingleNode(root, "title").getTextContent();
      this.persistenceType = translateType(XPathAPI.selectSingleNode(root, "persistenceType").getTextContent());
      this.persistenceScope = translateScope(XPathAPI.selectSingleNode(root, "persistenceScope").getTextContent());

      /**
       * CHECKING RESSOURCE LIST IS OPTIONAL
       */
      try{
        // Each resource needs both mediaFilename and ressourceUrl; a missing one throws, and the
        // inner catch rethrows to the outer catch, leaving the resources read so far in the list.
        NodeIterator nl = XPathAPI.selectNodeIterator(root, "ressourceList/ressource");

        Node n;
        while ((n = nl.nextNode()) != null){
         
          String name = XPathAPI.selectSingleNode(n, "mediaFilename").getTextContent();
          String durl = XPathAPI.selectSingleNode(n, "ressourceUrl").getTextContent();
          TsarRessource tr = new TsarRessource(name, serviceRessourceDownloadUrl + durl);
          this.listOfFiles.add(tr);
        }
      }catch(Exception e){
        System.out.println("Ressources parsing FAILED");
        throw e;
      }
      
    }catch(Exception e){
      e.printStackTrace();
    }
  }
  
  /**
   * A positive numeric value is used as the ID directly, so "3" gives 3; any other text is matched
   * against TypeName, and an unknown name yields "0" and so 0.
   */
  private int translateType(String name){
    if(Parser.getInteger(name) > 0) return Parser.getInteger(name);
    return Parser.getInteger(lookupSafe("PersistenceTypeID", "persistencetype", "TypeName=?", name));
  }
  
  private int translateScope(String name){
    if(Parser.getInteger(name) > 0) return Parser.getInteger(name);
    return Parser.getInteger(lookupSafe("PersistenceScopeID", "persistencescope", "PersistenceScope=?", name));
  }

  /**
   * Opens a separate connection for each lookup and turns both a missing row and any error into
   * "0".
   */
  private String lookupSafe(String field, String table, String where, String value){
    Connection conn = null;
    try{
      conn = DbConnection.getConnectionLive();
      String result = DbConnection.dLookupSafe(field, table, where, value, conn);
      return result == null ? "0" : result;
    }catch(Exception e){
      e.printStackTrace();
      return "0";
    }finally{
      DbClose.close(conn);
    }
  }
  
  private void getXmlPayload(){
    System.out.println("Downloading definition: " + this.xmlPayloadUrl);
    this.xmlPayload = HttpContent.getHttp(xmlPayloadUrl);
    System.out.println("XmlPayload is " + xmlPayload.length() + " bytes");
  }
  
  /**
   * Downloads in list order; the first failure propagates and leaves later entries not downloaded.
   */
  private void getRessources() throws Exception{
    for(int i=0; i < this.listOfFiles.size(); i++){
      TsarRessource tr = this.listOfFiles.elementAt(i);
      getRessource(tr);
      tr.isDownloaded = true;
    }
  }

  private String getTempFolder(){
    return "c:\\Temp\\";
  }
  
  private void getRessource(TsarRessource file) throws Exception{
    System.out.print("Downloading ressource: " + file.downloadUrl);
    try{
      URL website = new URL(file.downloadUrl);
      // The target path is checked before any network stream is opened.
      String localPath = resolveLocalPath(file.mediaFilename);
      try(ReadableByteChannel rbc = Channels.newChannel(website.openStream());
          FileOutputStream fos = new FileOutputStream(localPath)){
        // A single transfer call copies at most 1 << 24 = 16,777,216 bytes.
        fos.getChannel().transferFrom(rbc, 0, 1 << 24);
      }
      file.isDownloaded = true;
      file.localFilePath = localPath;
      System.out.println(" SUCCES");
    }catch(Exception e){
      System.out.println(" FAILED");
      throw e;
    }
    
    
  }
  
  /**
   * Resolves the name against the absolute, normalized temp folder and rejects results outside it
   * or equal to it. For example, "img/a.png" becomes a file under the folder, while "../x.png" or
   * an empty name throws.
   */
  private String resolveLocalPath(String mediaFilename) throws IOException{
    Path base = Paths.get(getTempFolder()).toAbsolutePath().normalize();
    Path target = base.resolve(mediaFilename).normalize();
    if(!target.startsWith(base) || target.equals(base))
      throw new IOException("Invalid ressource filename: " + mediaFilename);
    return target.toString();
  }
  
  /**
   * Runs an import and a persist against a local database with the pool disabled; any exception is
   * swallowed.
   */
  public static void main(String[] args) {
    Policy.connectionPoolActive = false;
    DbConnection.setConnectionInformation(1, "localhost", "appdb", "appdbtest", "root", "PASSWORD_PLACEHOLDER");
    
    String uuid = "1234567890ABCDEF1234567890ABCDE";
    
    TsarSession test = new TsarSession();
    // With empty payload and resource prefixes, the payload URL becomes the bare package ID and
    // resource URLs are the manifest's own ressourceUrl values.
    test.setDownloadUrl("http://appstore.example/tsar/manifest.txt?UUID=", "", "");
   try{
      test.getPackage(uuid);
      test.persistPackage(uuid);
    }catch(Exception ex){
      
    }
  }

}
