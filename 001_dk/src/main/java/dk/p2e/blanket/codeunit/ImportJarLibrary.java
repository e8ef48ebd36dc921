/*
 * Downloads each jar named in a space-separated policy list from a configured base URL into the
 * local jar folder. It then rebuilds the jar class loader so the new files are used, and returns
 * an HTML summary of the names it handled.
 */
package dk.p2e.blanket.codeunit;

import dk.p2e.blanket.form.Policy;
import dk.p2e.util.HttpContent;
import dk.p2e.util.Systemout;

public class ImportJarLibrary {
	/** Import one or more jar libraries from a physical webserver, as defined by classpath configuration.  */
	public static String downloadJarFiles(){
		StringBuilder result = new StringBuilder();
		result.append("<h1>Loading jar librarys from online repository</h1>");
		// Each name is listed in the summary whether or not its download succeeded; only a success
		// is logged.
		String[] jarFileList = Policy.codeunitLibraryFileList.split(" ");
		for (int i=0;i<jarFileList.length;i++){
			String jarFile = jarFileList[i];
			downloadJar(jarFileList[i]);
			result.append("<li>").append(jarFile);
		}
		// The loader is rebuilt once, after all downloads, so that later class lookups read the
		// new files and not the previous loader's view.
		JarClassLoader.refreshJarClasspath();
		return result.toString();
	}
	
	/** Performs actual work.
	 * @param jarFileName - e.g. DsbExtension.jar*/
	private static void downloadJar(String jarFileName) {
		// Source and target are plain concatenations, so the URL and path policies need their
		// trailing separators.
		String fileSource = Policy.codeunitLibraryUrl+ jarFileName;
		String fileTarget = Policy.codeunitPathJarFile+jarFileName;
		if (HttpContent.getHttpFile(fileSource, fileTarget))
			Systemout.printcodeunit("JAR installed: "+fileSource);
	}
	
    public static void main(String[] args) {
    	Policy.codeunitPathJarFile = "C:/temp/";
    	Policy.codeunitLibraryFileList = "DsbExtension.jar";
    	Policy.codeunitLibraryUrl = "http://files.example/KFS/";
    	downloadJarFiles();
    	JarClassLoader.forName("dk.carve.lanlarex.dsb.AxelHandler");
    }
}
