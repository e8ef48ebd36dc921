package dk.lanlarex.lucene.index;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;

import java.sql.Connection;
import java.util.ArrayList;

/**
 * Queues data and file text for the full-text index and feeds queued entries to the index handler.
 */
public class DataProcessStore {
	/**
	 * Returns true if data indexing policy says so
	 * @param c
	 * @return
	 */
	public static boolean doDataIndexing(Command c) {

		return Policy.fulltextIndexData;
	}
	
	/**
	 * Add a blob to the data indexing index storage
	 * @param c
	 * @param s
	 * @param resume
	 * @param xmlDocument
	 */
	public static void addBlobData(Command c, Security s, String resume, StringBuilder xmlDocument) {
		try {
			// The stored row replaces any earlier row with the same key, so re-saving a record
			// does not duplicate it.
			DataProcessStoreEntry data = DataProcessStoreEntryFactory.getDataRecordBlob(c, s, resume, xmlDocument);
			data.insertRecord(c.getConnection());
			
			// process right away unless blobs are batch processed
			if(!Policy.fulltextBatchProcessBlobs) processBlob(data, c.getConnection());
		} catch(Exception e) {
			// Failures are only printed, so saving data is never blocked by indexing.
			e.printStackTrace();
		}
	}

	
	/**
	 * Add a blob from the file indexing queue - when files are indexed
	 * @param fpqe
	 * @param payload
	 * @param conn
	 */
	public static void addBlobFile(FileProcessQueueEntry fpqe, StringBuilder payload, Connection conn){ 
		try {
			DataProcessStoreEntry data = DataProcessStoreEntryFactory.getFileRecordBlob(fpqe, payload);
			data.insertRecord(conn);

			// process right away unless blobs are batch processed
			if(!Policy.fulltextBatchProcessBlobs) processBlob(data, conn);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Processes blobs from the index list and marks them up as processed
	 * @param conn
	 * @return the number of records procesed
	 * @throws Exception
	 */
	public static int processBlobList(Connection conn) throws Exception {
		IndexInterface handler = IndexInterfaceFactory.getInterface();
		
		// Handles only entries not yet marked processed; the count returned includes entries whose
		// indexing failed.
		ArrayList<DataProcessStoreEntry> list = DataProcessStoreEntry.getBlobList(conn);
		
		for(int i=0;i<list.size();i++) {
			DataProcessStoreEntry item = list.get(i);
			processBlob(handler, item, conn);
		}
		
		return list.size();
	}

	/**
	 * Processes a single blob using the given index interface
	 * @param handler
	 * @param item
	 * @param conn
	 * @throws Exception
	 */
	public static void processBlob(IndexInterface handler, DataProcessStoreEntry item, Connection conn)  throws Exception{
		// An entry is marked processed only after the index call succeeds; on failure it stays
		// queued and is retried by the next list run.
		try {
			// either insert or delete
			if(item.isDeleted) handler.deleteIndexEntry(item); else handler.createIndexEntry(item);

			// mark it as done
			item.markProcessed(conn);
		} catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Processes a single blob - creates the correct interface handler
	 * @param item
	 * @param conn
	 * @throws Exception
	 */
	public static void processBlob(DataProcessStoreEntry item, Connection conn)  throws Exception {
		processBlob(IndexInterfaceFactory.getInterface(), item, conn);
	}
}
