/*
 * Stores one uploaded file in a database table. It can run on its own thread through run(), which
 * opens and closes a live connection. It can also be driven through execute(), using a connection
 * the caller owns. Resizable graphics are saved together with a generated thumbnail. Depending on
 * Policy, they are saved either as a resized copy or as the original. Other files are saved
 * without a thumbnail. The generated and temporary files are deleted after the save.
 */
package dk.p2e.blanket.form.handler.threads;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbStorage;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;
import dk.p2e.util.GraphicHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.sql.Connection;

import org.apache.commons.fileupload.FileItem;

public class UploadFileTask extends Thread{
	FileItem fileItem;
	/**
	 * This is the temporary copy on disk. It is deleted after a successful save, or by run() when
	 * execute throws.
	 */
	File fileCopy;
	/**
	 * This path opens the temporary copy for reading and is the source for thumbnail and resize
	 * generation.
	 */
	String fileCopyName;
	String tableName;
	int SagID;
	int DataID;					
	int FieldID;
	int UserID;
	
	public UploadFileTask(FileItem fileItem, File fileCopy, String fileCopyName, String tableName, int SagID, int DataID, int FieldID, int UserID){
		this.fileItem = fileItem;
		this.fileCopy = fileCopy;
		this.fileCopyName = fileCopyName;
		this.tableName = tableName;
		this.SagID = SagID;
		this.DataID = DataID;
		this.FieldID = FieldID;
		this.UserID = UserID;
	}
	
	public void run(){
		// Exceptions are logged and the temp copy removed; the connection is still closed.
		Connection conn = DbConnection.getConnectionLive();
		try{
			execute(conn);
		} catch (Exception e){
			e.printStackTrace();
			// Only the temporary copy is removed here. Any thumbnail or resized file already
			// generated is left untouched.
			fileCopy.delete();
		} finally {
			DbClose.close(conn);
		}
	}
	
	/**
	 * Exceptions propagate, so each caller chooses its own handling: run() logs and deletes, while
	 * the handler logs and continues.
	 */
	public void execute(Connection conn) throws FileNotFoundException, Exception{
		// The decision uses the original upload name, not the temporary copy's name.
		boolean isReziableGraphic = GraphicHandler.isSizeable(fileItem.getName());				
		if (isReziableGraphic){
			// Make thumbnail
			String thumbnail = GraphicHandler.generateThumbnail(fileCopyName, Policy.uploadPictureSizeThumbnail);
			InputStream thumbStream = new FileInputStream(thumbnail);			
			long fileSize = 0;
			String sizedImage = null;
			InputStream fileStream = null;
			if (Policy.uploadPictureResize){
				// Make resized picture
				sizedImage = GraphicHandler.generateThumbnail(fileCopyName, Policy.uploadPictureSizeMaximum);
				fileStream = new FileInputStream(sizedImage);
				// When resizing, the stored size is the resized file's length on disk, not the
				// uploaded size.
				fileSize = new File(sizedImage).length();
			}
			else{
				fileStream = new FileInputStream(fileCopyName);
				// Without resizing, the original bytes are stored and the size comes from the
				// upload itself.
				fileSize = fileItem.getSize();					
			}
			// Save to db						
			DbStorage.saveFileToDb(conn, tableName, fileItem.getName(), fileSize, fileStream, thumbStream, SagID, DataID, FieldID, UserID, true);
			
			// Remove temp files
			new File(thumbnail).delete();
			// This is guarded because sizedImage stays null unless the resize branch ran.
			if (Policy.uploadPictureResize){
				new File(sizedImage).delete();
			}
		}					
		else{
			// Save file to db
			InputStream fileStream = new FileInputStream(fileCopyName);
			// Non-graphic files are stored with a null thumbnail stream and their uploaded size.
			DbStorage.saveFileToDb(conn, tableName, fileItem.getName(), fileItem.getSize(), fileStream, null, SagID, DataID, FieldID, UserID, true);				
		}
		
		// Delete temp file
		fileCopy.delete();
	}
}
