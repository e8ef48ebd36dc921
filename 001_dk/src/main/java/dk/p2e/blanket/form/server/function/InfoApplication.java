/*
 * Produces the text and HTML fragments for the administrators' application information. These are
 * a status report and a usage report built from the live database, a comparison of the live and
 * test schemas against their create scripts, and listings of the configured import, integration
 * and attachment folders. The database-backed methods open and close their own connections and
 * catch their exceptions instead of throwing.
 */
package dk.p2e.blanket.form.server.function;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.update.CreateScriptParser;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.server.LicenseCalculator;
import dk.p2e.blanket.services.AdminStatusEmail;
import dk.p2e.util.DbClose;

import java.io.File;
import java.sql.Connection;

import javax.servlet.ServletContext;

public class InfoApplication {

	public static String getServerStatus() {
		Connection conn=null;
		String message="";
		try {
			conn = DbConnection.getConnectionLive();
			message = AdminStatusEmail.getStatusMessage(conn);
		} catch (Exception e) {
			// The error text replaces the report, so callers always get a string back.
			message="Error generating report: "+e.getMessage();
		} finally {
			DbClose.close(conn);
		}
		return message;
	}
	/*
	 * Read number of installations and number of users + active users
	 *  from the database.
	 */
	public static String getUsageInformationReport() {
		Connection conn=null;
		try {
			conn = DbConnection.getConnectionLive();
			LicenseCalculator l = new LicenseCalculator(conn);
			// The finally block still closes the connection after this return.
			return l.getInfo();
		} catch (Exception e) {
			e.printStackTrace();
			return "Usage report failed: "+e.getMessage();
		} finally {
			DbClose.close(conn);
		}
	}
	
	/*
	 * Prints a list of required changes to databases
	 */
	public static StringBuilder listRequiredDbChanges(ServletContext sc) {
		StringBuilder details = new StringBuilder();
		
		CreateScriptParser live = new CreateScriptParser();
		// Read the TS_Live create file
		String pathLive = sc.getRealPath("/sql/ts_live_create.sql");
		Connection liveDb = DbConnection.getConnectionLive();
		try {
			// Exceptions are swallowed, so a failure leaves out the live section while the test
			// section below is still tried.
			String contentLive = live.getChangesNeeded(pathLive,liveDb);
			details.append("<h3>Live database</h3>");
			// Newlines become <br/> so the script's line breaks show in HTML.
			details.append("<hr>"+contentLive.replace("\n", "<br/>")+"<hr>");
		} catch (Exception e) {
		} finally {
			DbClose.close(liveDb);
		}
		
		// Read the TS_Test create file
		CreateScriptParser test = new CreateScriptParser();
		String pathTest = sc.getRealPath("/sql/ts_test_create.sql");
		Connection testDb = DbConnection.getConnectionTest();
		try {
			String contentTest = test.getChangesNeeded(pathTest,testDb);
			details.append("<h3>Test database</h3>");
			details.append("<hr>"+contentTest.replace("\n", "<br/>")+"<hr>");
		} catch (Exception e) {
		} finally {
			DbClose.close(testDb);
		}		
		
		return details;
	}

	/*
	 * Prints a list of files in important system folders
	 */
	public static StringBuilder listSystemFolders() {
		StringBuilder details = new StringBuilder();		
		// Each folder gets a heading followed by its files.
		details.append(listFolderFiles(Policy.folderImportFile));
		details.append(listFolderFiles(Policy.folderIntegrationCSV));
		details.append(listFolderFiles(Policy.folderIntegrationMail));
		details.append(listFolderFiles(Policy.folderIntegrationXML));
		details.append(listFolderFiles(Policy.attatchmentSaveFolder));
		return details;
	}
	
	private static String listFolderFiles(String path) {
		StringBuilder s = new StringBuilder();
		s.append("<h3>").append(path).append("</h3>");
		File folder = new File(path);
		File[] files = folder.listFiles();
		// listFiles() returns null when the folder does not exist or cannot be read
		if (files == null) {
			return s.toString();
		}
		for (final File fileEntry : files) {
		        // Subfolders are skipped; only files are listed, by name.
		        if (!fileEntry.isDirectory()) {
		            s.append("<li>").append(fileEntry.getName());
		        } 
		    }
		return s.toString();		
	}	

}
