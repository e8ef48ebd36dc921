/*
 * Runs one form export on its own thread. It derives the output location, builds a view command
 * from the given command, and renders it as the system user. With no template it writes raw XML;
 * with a template it renders a file, sends that file to an ftp, mailto or file-system target, and
 * then deletes the local copy. The view command's connection is closed in the finally block,
 * whether or not the export succeeds.
 */
package dk.p2e.blanket.form.handler.threads;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.CommandFactory;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.handler.FilePostProcesser;
import dk.p2e.blanket.form.view.FormViewSingleExport;
import dk.p2e.blanket.form.view.FormViewSingleXML;

import java.io.File;
import java.util.Hashtable;

public class TemplateExportThread extends Thread{
	int exportTemplateID = 0;
	String exportLocation = "";	
	Command command = null;

	public TemplateExportThread(int exportTemplateID, String exportLocation, Command command){
		this.exportLocation = exportLocation;
		this.exportTemplateID = exportTemplateID;
		this.command = command;
	}
	
	public void run(){
		this.execute();		
	}
	
	private void execute(){
		// Adjusting live/test output
		String location = exportLocation;
		if (!command.liveMode){
			// This is a plain append, so "/exports/" becomes "/exports/test/" on Unix. A location
			// without a trailing separator, such as "/exports", becomes "/exportstest/".
			location +="test" + System.getProperty("file.separator");
		}
				
		// Get SystemUser
		Security security = SecurityFactory.getSystemUser(); 				
				
		// Prepare data for generation
		Command commandView = null;		
		try{
			commandView = CommandFactory.getShowCommandThreaded(command);
			
			// A template ID of 0 means no template was chosen, and the form is written as XML
			// instead of being rendered.
			boolean noTemplateFound = exportTemplateID == 0;
			
			if (noTemplateFound) {
				// Generate XML file
				FormViewSingleXML view = new FormViewSingleXML();
				StringBuilder outputRawXml = view.showForm(commandView, security);
				// Write XML output to location
				FilePostProcesser.writeViewXmlOutputToFile(commandView, outputRawXml, location);
			}
			else{
				// Prepare variables
				StringBuilder outputFilePath = null;
				FormViewSingleExport view = null;
				
				// Generate file using template
				commandView.setTemplateID(exportTemplateID);
				view = new FormViewSingleExport();
				// The returned builder holds the path of the rendered file on disk. It is later
				// used both for the copy step and for the delete step.
				outputFilePath = view.showForm(commandView, security, new Hashtable<>());
				
				// Copy file to ftp server, email address or file system.
				if (location.startsWith("ftp:")){
					// The prefix checks are case-sensitive and run in order: "ftp:" first, then
					// "mailto:". Any other location is treated as a file-system path.
					FilePostProcesser.copyViewFileOutputToFtpServer(view, outputFilePath, location);					
				} else if (location.startsWith("mailto:")){
					FilePostProcesser.copyViewFileOutputToEmail(view, outputFilePath, location);
				} else {
					FilePostProcesser.copyViewFileOutputToFileSystem(view, outputFilePath, location);
				}
				// The local rendered file is removed after any of the three copy targets. The
				// boolean result of delete is ignored.
				File remove = new File(outputFilePath.toString());
				remove.delete();
				
			}
		}
		catch (Exception e){
			// Failures are only printed, and the thread then ends.
			e.printStackTrace();
		} finally {
			// Closing here releases the view command's connection on both success and failure.
			commandView.closeConnection();
		}		
	}
}
