/*
 * Writes a datasource definition file for an application server. Subclasses supply the directory,
 * file name and content. writeNewDatasource builds the content, writes it into the server
 * directory and, if that throws, writes it to the working directory instead. It returns the
 * absolute path of whichever file was written.
 */
package dk.p2e.blanket.database.builder;

import java.io.File;
import java.io.PrintWriter;

public abstract class DatasourceBuilder {

	public abstract String getContextFilePath();
	public abstract String getContextFileName(String applicationName);
	public abstract String getContextFileContent(
								String applicationName, 
								String dbHost,
								String dbLiveName,
								String dbTestName,
								String dbUser,
								String dbPass);

	
	public String writeNewDatasource(
										String applicationName, 
										String dbHost,
										String dbLiveName,
										String dbTestName,
										String dbUser,
										String dbPass) throws Exception {
		
		String context = getContextFileContent(applicationName, dbHost, 
												dbLiveName, dbTestName, 
												dbUser, dbPass);
		String filepath = getContextFileName(applicationName);
		try {
			PrintWriter out = new PrintWriter(getContextFilePath() + filepath);
			out.write(context);
			out.close();
		
			return new File(getContextFilePath() + filepath).getAbsolutePath();
		} catch (Exception e) {
			// Any failure in this fallback write propagates to the caller.
			PrintWriter out = new PrintWriter(filepath);
			out.write(context);
			out.close();
			return new File(filepath).getAbsolutePath();
		}
	}
}
