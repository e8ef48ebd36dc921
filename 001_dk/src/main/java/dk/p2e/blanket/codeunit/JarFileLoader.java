package dk.p2e.blanket.codeunit;

import dk.p2e.blanket.form.Policy;
import dk.p2e.util.Systemout;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;

/** A jar file loader class that loads external classes from jar files, both by file path and by https link. <br>
 * Classes are only loaded if specified as codeunit.jar.* policies.*/
public class JarFileLoader extends URLClassLoader
{
    public JarFileLoader (URL[] urls)
    {
        super(urls);
    }

    private void addJarFile(String path) throws MalformedURLException
    {
    	String padPath = path.startsWith("/") ? "/" : "";
        String urlPath = "jar:file:/"+padPath+path+"!/";
        addURL(new URL(urlPath));
    }

    private void addJarLink(String path) throws MalformedURLException
    {
        String urlPath = "jar:"+path+"!/";
        addURL(new URL(urlPath));
    }

    /**
     * Class names requested before; a repeat request does not add the jar again and only repeats
     * the lookup.
     */
    HashSet tested = new HashSet();
    /**
     * Class names that no source could load; later requests return null at once.
     */
    HashSet errors = new HashSet();
    
    @Override
    public Class loadClass(String className)  {

        // See if class exists is already in ClassPath
        try {
            // Classes already on the application classpath take precedence over any jar.
            return Class.forName(className);
        }
        catch (Exception ex){}

        // Skip loading for already tested and invalid codeunit class files
        if (errors.contains(className)) return null;

        // Jar already tested but without any luck. We don't need to repeat tests.
        boolean retry = tested.contains(className);

        // We only retry once per jar file
        if (!retry) tested.add(className);

        // Jar file name is derived from the codeunit class name
        String jarFile = getJarFilename(className);

        // Local file loading
        if (Policy.codeunitLoadExternalFile) {
        	
        	try {
                // The jar is added only on the first request. A missing file is skipped, and the
                // lookup still runs on jars added earlier.
                if (!retry) {
                	String path = jarFileLocation + jarFile;
                	if (new File(path).exists()) {
                		addJarFile(path);
                		Systemout.println("Loading: "+path);
                	}
                }
        		// Searches every jar added so far, not only the one named after the class.
        		return super.loadClass(className);
        		
        	} catch (Exception ex) {
        		if (!retry) Systemout.println("... failed !");
        	}
        }

        // Remote linking, https only
        if (Policy.codeunitLoadExternalLink) {
	        try {
	        	// A non-https location ends up in the null result below.
	        	if (!jarLinkLocation.toLowerCase().startsWith("https:")){
	        		throw new Exception("Unencrypted connections not allowed");
	        	}
	            if (!retry) {
	            	String path = jarLinkLocation + jarFile;
	            	addJarLink(path);
	                Systemout.println("Loading: "+path);
	            }
	            return super.loadClass(className);
	        } catch (Exception ex) {
	            if (!retry) Systemout.println("... failed !");
	        }
        }

        // If we get here we failed to load the codeunit file
        errors.add(className);
        // Callers get null, not ClassNotFoundException, when loading fails.
        return null;
    }

    /**
     * Defaults read from Policy when the loader is built; the setters replace them.
     */
    String jarFileLocation = Policy.codeunitPathJarFile;
    String jarLinkLocation = Policy.codeunitPathJarLink;

    /** By default we match jar file name equal to last part of codeunit class name. */
    private String getJarFilename(String className){
    	// Only the simple name is used, so "a.b.Handler" maps to "Handler.jar", and classes
    	// sharing a simple name share a jar.
    	String[] parts = className.split("\\.");
    	return parts[parts.length-1]+".jar";
    }

    public void setJarFileLocation(String jarPath){
    	jarFileLocation = jarPath;
    }
    
    public void setJarLinkLocation(String jarPath){
    	jarLinkLocation = jarPath;
    }
    public void loadJarLibraries(String folder, String fileNameList){
    	// Names are space separated and appended to the folder as given. Existence is not checked
    	// here, and malformed entries are skipped.
    	String[] jarFileList = fileNameList.split(" ");
    	for (int i=0;i<jarFileList.length;i++){
    		String jarFilePath = folder + jarFileList[i];
    		try {
    			addJarFile(jarFilePath);
    			Systemout.println("Loaded jar: "+jarFilePath);
    		} catch (Exception e){}
    	}
    }
    public void loadJarLibrariesAll(String folderPath) {
       
        File folder = new File(folderPath);
        File[] listOfFiles = folder.listFiles(); 
        // Folder missing or not readable
        if (listOfFiles == null) return;
        for (int i = 0; i < listOfFiles.length; i++) 
		{
		  if (listOfFiles[i].isFile()) 
		  {
			  // folderPath must end with a separator, since the file name is appended directly.
			  String filename = folderPath + listOfFiles[i].getName();
			  // Matches any name ending in "jar", not only ".jar".
			  if (filename.endsWith("jar")) {
		    		try {
		    			addJarFile(filename);
		    			Systemout.println("Loaded jar: "+filename);
		    		} catch (Exception e){}
			  }
		  }
		}
    }

    // Example of loading all jar files from a folder
    public static void main(String[] args) {
    	URL[] urls = new URL[0];
        JarFileLoader jfl = new JarFileLoader(urls);
        jfl.loadJarLibrariesAll("C:/temp/");
    }    
}
