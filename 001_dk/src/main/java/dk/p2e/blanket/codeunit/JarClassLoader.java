package dk.p2e.blanket.codeunit;

import dk.p2e.blanket.form.Policy;
import dk.p2e.util.Systemout;

import java.net.URL;

public class JarClassLoader {

	/**
	 * Always empty; the loader adds its jars after construction.
	 */
	static URL[] urls = new URL[0];
	static JarFileLoader cl;
	
	/** Static method for codeunit loading from jar files */
	public static Class forName(String className) {
		// Built on first use, so the Policy settings must be in place before the first call.
		if (cl == null) refreshJarClasspath();		
		// Returns null when no classpath entry or jar has the class, so check the result before
		// newInstance.
		return cl.loadClass(className);
	}
	
	/** Reinitializes the jar classpath to avoid problems with cached jar file versions. */
	public static void refreshJarClasspath(){
		// A new loader starts with empty tested and errors sets, so classes that failed before are
		// tried again.
		cl = new JarFileLoader(urls);	
		cl.setJarFileLocation(Policy.codeunitPathJarFile);
		cl.setJarLinkLocation(Policy.codeunitPathJarLink);
		// Loading the whole folder takes precedence over the file list. With both flags off, jars
		// are added only on demand by loadClass.
		if (Policy.codeunitLoadPathJarFile){
			cl.loadJarLibrariesAll(Policy.codeunitPathJarFile);
		} else if (Policy.codeunitLoadLibraryFile){
			cl.loadJarLibraries(Policy.codeunitPathJarFile, Policy.codeunitLibraryFileList);
		}
	}

	/**
	 * Times the first and repeated load of one class, then two lookups of a class with no jar. The
	 * second miss returns early from the errors set.
	 */
	public static void main(String args[]) {

		long time = 0;
		
		String className = "dk.p2e.codeunit.TestExternal";
		
		try {
			time = System.currentTimeMillis();
			
			Class codeunit1 = JarClassLoader.forName(className);

			// new/first load time of external class file
			CodeunitFormevents test1 = (CodeunitFormevents) codeunit1.newInstance();
			Systemout.println(codeunit1 + ":" + test1.appendItemPageHead());
			Systemout.println("" + (System.currentTimeMillis() - time));
			time = System.currentTimeMillis();
			
			Class codeunit2 = JarClassLoader.forName(className);
			
			// reused/reaccess time of external class file
			CodeunitFormevents test2 = (CodeunitFormevents) codeunit2.newInstance();
			Systemout.println(codeunit2 + ":" + test2.appendItemPageHead());
			Systemout.println("" + (System.currentTimeMillis() - time));
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		/* Test behaviour on wrong codeunit class name and non-existing jar file */
		
		className = "dk.p2e.codeunit.BOOOOM";

		// New: Overhead time of wrong and non-existing jar file
		time = System.currentTimeMillis();
		try {
			Class codeunit1 = JarClassLoader.forName(className);
			CodeunitFormevents test1 = (CodeunitFormevents) codeunit1.newInstance();
			Systemout.println(codeunit1 + ":" + test1.appendItemPageHead());
		} catch (Exception ex) {			
		}
		Systemout.println("" + (System.currentTimeMillis() - time));
		
		// Known: Reused overhead time of wrong and non-existing jar file.
		time = System.currentTimeMillis();
		try {
			Class codeunit1 = JarClassLoader.forName(className);
			CodeunitFormevents test1 = (CodeunitFormevents) codeunit1.newInstance();
			System.out.println(codeunit1 + ":" + test1.appendItemPageHead());
		} catch (Exception ex) {			
		}
		Systemout.println("" + (System.currentTimeMillis() - time));
	}
}
