package dk.lanlarex.lucene.index;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;

import org.apache.commons.lang.SystemUtils;

/**
 * Queue of file table rows waiting to be converted to text and passed into the data store.
 */
public class FileProcessQueue {
	
	/**
	 * Returns whether file indexing is enabled by policy
	 * @param                conn
	 * @param                SagID
	 * @return               true or false
	 */
	public static boolean doFileIndexing(Connection conn, int SagID) {
		// this returns true or false based on policy settings
		return Policy.fulltextIndexFile;
	}
	
	
	/**
	 * This routines registers data into the file queue processer
	 * @param                conn schema or dbconnector
	 * @param                fileTableName
	 * @param                fileTableID
	 */
	public static void addFileRegister(Connection conn, String fileTableName, int fileTableID) {
		try {
			FileProcessQueueEntry item = new FileProcessQueueEntry();
			item.schema = DbConnection.getDbSchemaLive();
			item.table  = fileTableName;
			item.FileID = fileTableID;
			item.insertRecord(conn);
			
			// process the queue right away unless files are batch processed
			if(!Policy.fulltextBatchProcessFiles ) ServiceIndexFileQueue.executeStandalone();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This is used to register the files into the lucene data store
	 * @param conn
	 * @return
	 * @throws Exception
	 */
	public static int processFileRegisterList(Connection conn) throws Exception {
		ArrayList<FileProcessQueueEntry> list = FileProcessQueueEntry.getFileRegisterList(conn);
		
		// iterator execution and integration
		for(int i=0;i<list.size();i++) {
			FileProcessQueueEntry item = list.get(i);
			
			// download and index the content 
			String file = null;
			try {
				file = item.downloadFile(conn); // this writes the file to a temp file
			} catch(Exception e) {
				e.printStackTrace();
			}
			// we don't want to know if there have been errors - as we shouldn't hang because of these

			StringBuilder txtVersion;
			try {
				if(file!=null) {
					// Converts to a short 8.3 path, presumably so the text extractor can open
					// names with spaces or non-ASCII characters.
					if(SystemUtils.IS_OS_WINDOWS) file = getMSDOSName(file);
					
					try {
						txtVersion = new StringBuilder(TextTransformer.getTextFromFile(file));
						new File(file).delete();
					} catch(Exception e) {
						// A read error is stored as the indexed text so the item still completes
						// instead of blocking the queue.
						txtVersion = new StringBuilder ("Error reading this file: " + e.getMessage());
					}
				} else { 
					txtVersion = new StringBuilder("");
				}
				
				// now for integrate the file information into our data store queue
				DataProcessStore.addBlobFile(item, txtVersion, conn);
			} catch(Exception e){
				e.printStackTrace();
			}

			// mark the original file index item as processed!
			item.markProcessed(conn);
		}
		// returns the number of items processed from the list
		return list.size();
	}
	
	public static String getMSDOSName(String fileName) throws IOException, InterruptedException {
		String path = getAbsolutePath(fileName);
		// Uses cmd's %~fsI expansion to print the short form of the absolute path.
		String command = "cmd /c for %I in (\"" + path + "\") do @echo %~fsI";
		Process process = Runtime.getRuntime().exec(command);
		process.waitFor();
		byte[] data = new byte[64 * 1024];
		int size = process.getInputStream().read(data);
		// Reads a single chunk of up to 64 KB; empty output yields null.
		if (size <= 0) return null;
		return new String(data, 0, size).replaceAll("\\r\\n", "");
	}

	public static String getAbsolutePath(String fileName) throws IOException {
		File file = new File(fileName);
		String path = file.getAbsolutePath();
		if (!file.exists()) file = new File(path);
		path = file.getCanonicalPath();
		// Directories get a trailing separator so the path reads as a folder.
		if (file.isDirectory() && !path.endsWith(File.separator)) path += File.separator;
		return path;
	}

}
