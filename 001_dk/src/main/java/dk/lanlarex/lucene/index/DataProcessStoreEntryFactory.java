package dk.lanlarex.lucene.index;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.CommandFactory;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.view.FormViewSingleXML;

import java.util.Date;

public class DataProcessStoreEntryFactory {
	
	/**
	 * For data records ID and DataID are both the command's DataID and FieldID is 0, so there is
	 * one entry per data record.
	 */
	static DataProcessStoreEntry getDataRecordBlob(Command c, Security s, String title, StringBuilder xmlDocument ) {
		DataProcessStoreEntry item = new DataProcessStoreEntry();
		
		// find the correct command and supply
		item.scope = c.getDefinition().FORMSYSTEMNAME;
		item.ID = c.DataID;
		item.SagID = c.SagID;
		item.DataID = c.DataID;
		item.FieldID = 0;
		item.title = new StringBuilder(title);
		
		// When no document is supplied, the XML export is rendered as the system user, independent
		// of the caller's rights.
		if(xmlDocument==null) { // no document exist so we generate it form the XML engine
			Command commandView = CommandFactory.getXmlExportCommand(c);
			FormViewSingleXML xmlHandler = new FormViewSingleXML();
			xmlDocument = xmlHandler.showForm(commandView, SecurityFactory.getSystemUser());
		} 
		item.content = xmlDocument;

		item.modifiedAt = new Date();
		// modifiedBy is the calling user even when the content came from the system user render.
		item.modifiedBy = s.getUserID();
		
		return item;
	}

	 /**
	   * Builds a file processstoreentry based on data from an FPQ entry
	   * @param fpqe requires it's foreign table do exist
	   * @return
	   */
	  static DataProcessStoreEntry getFileRecordBlob(FileProcessQueueEntry fpqe, StringBuilder content ) {
		// Uses the file constructor, so the table name becomes schema-qualified from fpqe.schema.
		DataProcessStoreEntry item = new DataProcessStoreEntry(fpqe);
		
		item.title   = new StringBuilder(fpqe.orgFilename); 
		item.content = content;
		
		item.scope = fpqe.solution;
		item.ID      = fpqe.FileID;
		item.SagID = fpqe.SagID;
		item.DataID  = fpqe.DataID;
		item.FieldID = fpqe.FieldID;
		item.modifiedAt = fpqe.fileDate;
		item.modifiedBy = fpqe.fileUser;
		item.isDeleted  = fpqe.isDeleted;
		
		return item;
	  }
}
