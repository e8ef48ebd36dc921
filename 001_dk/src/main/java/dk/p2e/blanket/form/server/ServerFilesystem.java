package dk.p2e.blanket.form.server;

import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

/**
 *
 * Class that provides static tools for setting up the server's folders on the filesystem.
 * 
 *
 */
public class ServerFilesystem {

  static String folderRoot = "";
  
  public static final String folderAppllicationNameToken = "@applicationName@";
  
  /**
   *  Checks all folders specified in policies, creates them if needed (and possible).
   */
  public static void ensureAllFolders(){
    // With no root configured, the root policy field is filled with a default under the temp
    // directory.
    if(Parser.isEmpty(Policy.folderRoot)){
      folderRoot = "";
      ensurePolicyFolder("folderRoot", getDefaultRoot());
    }
    // Runs after the default is set, so folderRoot takes the new value; separators are turned into
    // the local form.
    folderRoot=cleanPath(Policy.folderRoot);
    ensurePolicyFolder("folderUpload","ServletUpload");
    ensurePolicyFolder("folderUploadTemp","ServletUpload"+System.getProperty("file.separator")+"Temp");
    ensurePolicyFolder("folderImportFile","ServletUpload"+System.getProperty("file.separator")+"Import");
    ensurePolicyFolder("folderIntegrationMail","MailIntegration");
    ensurePolicyFolder("folderIntegrationXML","XmlIntegration");
    ensurePolicyFolder("folderIntegrationCSV","CsvIntegration");
    ensurePolicyFolder("folderTemplateLoad","Template"+System.getProperty("file.separator")+"Load");
    ensurePolicyFolder("folderTemplateSave","Template"+System.getProperty("file.separator")+"Save");
   }
  
  private static String getDefaultRoot(){
    // String concatenation never gives null, so the fixed-path branch below is never taken.
    final String defaultTemp = new File(System.getProperty("java.io.tmpdir"), folderAppllicationNameToken).getPath();
    if(defaultTemp ==null) return "/mnt/sda/files/"+folderAppllicationNameToken;
    else return defaultTemp;
  }
  
  private static String cleanPath(String value){
    // Turns every slash into the local separator, e.g. "a/b\\c" becomes "a\\b\\c" on Windows.
    if(System.getProperty("file.separator").equals("\\")){
      value=value.replace("/",System.getProperty("file.separator"));
    }
    if(System.getProperty("file.separator").equals("/")){
      value=value.replace("\\",System.getProperty("file.separator"));
    }
    return value;
  }

  /**
   *  Checks individual folder specified in policy, creates it if needed (and possible).
   */
  private static void ensurePolicyFolder(final String policyName, String defaultSubFolder){   
    try{
      Policy p = new Policy();    
      Class pc = p.getClass();
      // The policy folder settings are looked up as public fields by name
      Field f = p.getClass().getField(policyName);
      // Policy settings are static fields, so the instance passed to get and set is not used by
      // reflection.
      String value = (String)f.get(p); 
      value=cleanPath(value);
      if(Parser.isEmpty(value)){
        value=folderRoot+System.getProperty("file.separator")+defaultSubFolder;
        f.set(pc,value);
      }else{
        // Paths without a leading separator are made relative to the root, e.g. "Mail" becomes
        // root + "/Mail". An absolute path such as a Windows drive path "C:\\x" is kept as it is.
        if(!value.startsWith(System.getProperty("file.separator")) && !new File(value).isAbsolute()){
          value=folderRoot+System.getProperty("file.separator")+value; // relative to the root folder
          f.set(pc,value);
        }
      }
      
      // The token is replaced only after the root prefix is added, so a token inside the root is
      // also replaced.
      if(value.contains(folderAppllicationNameToken)){
        value = value.replace(folderAppllicationNameToken,Policy.applicationName);
        f.set(pc,value);
      }
      
      // Drops one trailing separator but keeps "/" as it is.
      if(value.endsWith(System.getProperty("file.separator"))&&value.length()>1){
        value = value.substring(0, value.length()-1);
        f.set(pc,value);
      }
      
      // til sidste laver vi den folder vi har sat op
      ensureFileStructure(value);

    }catch (Exception e) {
      // A missing field or a non-string value lands here; the policy keeps what was set so far.
      Systemout.println("Error handling Policy attribute: "+policyName);
    }
  }

  private static void ensureFileStructure(final String path) {
    try{
      final File dir = new File (path);
      if (!dir.exists()){
        Systemout.printfile("Creating folder: "+path);
        boolean result = true;
        // When folder creation is off, result stays true, so the missing folder is only logged.
        if(createFolders){
          result = dir.mkdirs();
        }
        if (!result) {
          Systemout.printfile("ERROR creating folder: "+path);
          throw new Exception("Unknown error !");
        }
      } else {
        Systemout.printfile("Verified folder: "+path);
      }
    } catch (Exception e) {
      // The failure is logged as an event and not rethrown, so startup continues.
      EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE,"ERROR creating folder: "+path,null,e);
    }
  }

  private static boolean createFolders = true;

  /**
   * Copies the files of a folder into the application's WEB-INF/lib folder, skipping files already present.
   * @param sourcePath The source folder; a leading "@" is replaced by the server path.
   */
  public static void addJarFilesToLibFolder(String sourcePath) {
    try{
      if(sourcePath.startsWith("@")){
        // Replaces every "@" in the path, not just the leading one.
        sourcePath = sourcePath.replace("@", ServerInstance.getPath());
      }
      File sourceLocation = new File(sourcePath);
      String libFolder = ServerInstance.getPath()+System.getProperty("file.separator")+"WEB-INF"+System.getProperty("file.separator")+"lib";
      File targetLocation = new File(libFolder);
      if(sourceLocation.isDirectory()){
        File[] files = sourceLocation.listFiles();
        // listFiles can return null on an I/O error, which lands in the catch below.
        for (File file : files) {
          copyFile(file, targetLocation);
        }
      }
    }catch(Exception e){
      EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE,"Jar file overload failed",null,e);
    }
  }

  private static void copyFile(File file, File targetLocation) {
    try{
      String newJarPath = targetLocation+System.getProperty("file.separator")+file.getName();
      // Existing jars are never overwritten, so an updated jar with the same name is not deployed.
      if(!(new File(newJarPath)).exists()){
        InputStream in = new FileInputStream(file);
        OutputStream out = new FileOutputStream(newJarPath);
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
          out.write(buf, 0, len);
        }
        // The streams are not closed when a read or write fails.
        in.close();
        out.close();
        EventHandler.addEventINFO(EventHandler.DOMAIN_SYNCHRONIZE,"Deployed library "+file.getName());
      }
    }catch(Exception e){
      e.printStackTrace();
    }
  }

  public static void main(String[] args) {
    Policy.folderRoot = "/mnt/sda/files/"+folderAppllicationNameToken;
    ServerInstance.ensureAllFolders();
    System.out.println(Policy.folderRoot);
    System.out.println(Policy.folderImportFile);
    System.out.println(Policy.folderTemplateLoad);
    System.out.println(Policy.folderTemplateSave);
    System.out.println(Policy.folderIntegrationCSV);
    System.out.println(Policy.folderIntegrationXML);
  }
  
}
