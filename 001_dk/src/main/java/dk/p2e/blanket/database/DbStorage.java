/*
 * Static helpers that write rows into a form's per-form tables on a connection supplied by the
 * caller. Time measurements are added to one row per case, data row and status, inserted on first
 * use. Mail and file rows store text columns inline and binary content through statement
 * parameters. A file save numbers the row as the next version, flags older versions deleted and,
 * when indexing is on for the case, adds the affected rows to the file register. Statements are
 * closed here, but the connection stays open for the caller.
 */
package dk.p2e.blanket.database;

import dk.p2e.blanket.form.ApplicationCache;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.lanlarex.lucene.index.FileProcessQueue;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Utility for places where data needs to be stored in the db.
 */
public class DbStorage
{
	/**
	 * Add to the current registration of time allocation track in the database.
	 *
	 * @param db   Database connection .Will not be closed
	 * @param SagID  SagID
	 * @param DataID DataID
	 * @param amountActive   Amount to increment Active timetrack
	 * @param amountTotal    Amount to increment Total timetrack
	 * @return            True implies the measurement persisted to the database
	 */
	public static boolean saveMeasureToDb(Connection db, int SagID, int DataID, int amountActive, int amountTotal)
	{
		// The table name is built from the form definition of the case: DATA_PREFIX plus its
		// FORMSYSTEMNAME.
		ApplicationCache cache = ServerRessources.getCache(true);
		String tablename = DbNames.DATA_PREFIX + cache.getDefinition(SagID, db).FORMSYSTEMNAME;
		// The data row's current status is looked up so that time is summed separately for each
		// status.
		int StatusID = DbConnection.getStatusID(db, tablename, DataID);
				
		return  saveMeasureToDb(db, tablename, StatusID, SagID, DataID, amountActive, amountTotal);

	}
	
	/**
	 * Overload for callers that already know the table and status. The measure table is the data
	 * table name plus MEASURE_POSTFIX, keyed on SagID, DataID and StatusID.
	 */
	public static boolean saveMeasureToDb(Connection db, String tablename, int StatusID, int SagID, int DataID, 
			int amountActive, int amountTotal)
	{
		String tablenameMeasure = tablename + DbNames.MEASURE_POSTFIX;
		String where = "SagID=" + SagID + " AND DataID=" + DataID + " AND StatusID=" + StatusID;

		// A positive ID means a row already exists for this key, so the amounts are added to it
		// instead of starting a new row.
		int CurrentID = Parser.getInteger(DbConnection.dLookup("ID", tablenameMeasure, where, db));
		String sql = "";
		if (CurrentID > 0) {
			// The increment is done in SQL on the stored values. For example, TimeActive 30 plus
			// amountActive 5 becomes 35.
			sql = "UPDATE " + tablenameMeasure + " SET " +
				  "TimeActive=TimeActive+" + amountActive + ", " +
				  "TimeTotal=TimeTotal+" + amountTotal + " " +
				  "WHERE " + where ;
		} else {
			// The first measurement for a key starts both totals at the given amounts.
			sql = "INSERT " + tablenameMeasure + " (SagID,DataID,StatusID,TimeActive,TimeTotal) " + 
				  "VALUES (" + SagID + "," + DataID + "," + StatusID + "," + amountActive + "," + amountTotal + ")";
		}
		
		// Stays false unless the statement runs. A SQL failure is logged and reported only through
		// this return value.
		boolean result = false;

		Statement st = null;
		try {
			st = db.createStatement();
			st.execute(sql);
			result = true;
		} catch (SQLException ex) {
			EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Failed to persist time registrations", null, ex);
		} finally {
			DbClose.close(st);
		}
		return result;
	}
	
	/**
	 * The mail text fields are escaped into the SQL, and the content stream is the only bound
	 * parameter. Returns the ID of the last record in the table. A SQLException is printed and
	 * replaced by a plain Exception.
	 */
	public static long saveMailToDb(Connection db, String tablename, InputStream file, int FeltID, int DataID, String mailFrom, String mailToCC, String mailSubj, String mailDate, String mailBody, String mailFile) throws Exception 
	{
		
		String sql = "INSERT INTO " + tablename + " " +
			"(MailFrom,MailToCC,MailSubj,MailDate,MailBody,MailFile,FeltID,DataID,Content) " +
			"VALUES ('" + DbConnection.escapeSQL(mailFrom) + "','" + DbConnection.escapeSQL(mailToCC) + "','" + DbConnection.escapeSQL(mailSubj) + "','" +
                DbConnection.escapeSQL(mailDate) + "','" + DbConnection.escapeSQL(mailBody) + "','" + DbConnection.escapeSQL(mailFile) + "'," + FeltID + "," + DataID + "," +
			"?)";
		PreparedStatement ps = null;
		ResultSet rs = null;
				
		try {
			ps = db.prepareStatement(sql);
			// The length comes from available(), which gives the full size for in-memory streams.
			ps.setBinaryStream(1, file, file.available());
			ps.execute();
                        return DbConnection.dLookupLastRecordID(tablename,"ID",db);            

		} catch (SQLException ex) {
			ex.printStackTrace();
			throw new Exception("Error saving");
		} finally {
			DbClose.close(ps);
			DbClose.close(rs);
		}


		
	}
	/**
	 * Keeps the part from the last separator on, separator included. For example, "a/b.txt" gives
	 * "/b.txt". Forward slashes are checked before backslashes.
	 */
	private static String stripPathFromFileName(String filenameRaw)
	{			
		if (filenameRaw.contains("/")) {
			return filenameRaw.substring(filenameRaw.lastIndexOf("/"));
		} else if (filenameRaw.contains("\\")) {
			return filenameRaw.substring(filenameRaw.lastIndexOf("\\"));
		}
		return filenameRaw;
	}
	
	public static void saveFileToDb(Connection db, String tablename, String filenameRaw, long size, InputStream file, InputStream thumbnail,
									int SagID, int DataID, int FieldID, int UserID, boolean isEndorsed) throws Exception
	{
		// Only the name after the last backslash is stored. For example, "C:\docs\a.pdf" gives
		// "a.pdf".
		String filename = stripFilenameFromPath(filenameRaw);
		int endorsed = isEndorsed ? 1 : 0;
		filenameRaw = stripPathFromFileName(filenameRaw);
		//check for previous versions		
		String duplicateWhere = "FileName='" + DbConnection.escapeSQL(filename) + "' AND " +
			"DataID=" + DataID + " AND " +
			 "FeltID=" + FieldID;

		// Rows with the same name, data row and field are counted whether or not they are flagged
		// deleted. Two earlier uploads give version 3.
		int version = 1 + DbConnection.dLookupInt("COUNT(*)", tablename, duplicateWhere, db);
		String sql = "";
		// The thumbnail decides the column list and whether the statement has one or two
		// parameters.
		if (thumbnail != null) {
			sql += "INSERT INTO " + tablename + " " +
					"(FileDate,FileName,FileVersion,FileSize,SagID,DataID,FeltID,UserID,IsEndorsed,FileContent,FileThumbnail) " +
					"VALUES (" + DbConnection.DB_TIMESTAMP + ",'" + DbConnection.escapeSQL(filename) + "'," + version + "," + size + "," + SagID + "," + DataID + "," + FieldID + "," + UserID + "," + endorsed + ",?,?)";
		} else {			

			sql += "INSERT INTO " + tablename + " " +
					"(FileDate,FileName,FileVersion,FileSize,SagID,DataID,FeltID,UserID,IsEndorsed,FileContent) " +
					"VALUES (" + DbConnection.DB_TIMESTAMP + ",'" + DbConnection.escapeSQL(filename) + "'," + version + "," + size + "," + SagID + "," + DataID + "," + FieldID + "," + UserID + "," + endorsed + ",?)";
		}
		PreparedStatement ps = null;
				
		try {
			ps = db.prepareStatement(sql);
			ps.setBinaryStream(1, file, file.available());
			if (thumbnail != null) ps.setBinaryStream(2, thumbnail, thumbnail.available());
			ps.execute();
			//close the old file if more than one version
			if (version > 1) {
				String deleteOldSql = "UPDATE " + tablename + " SET IsDeleted=1 WHERE " +
					duplicateWhere + " AND FileVersion < " + version;
				DbConnection.executeUpdate(deleteOldSql, db); 
			}
			// Add latest version to file register.
			if (FileProcessQueue.doFileIndexing(db, SagID)) { 		
				long newFileID = DbConnection.dLookupInt("ID", tablename, 
						duplicateWhere + " AND FileVersion = " + version, db);

				FileProcessQueue.addFileRegister(db, tablename, (int) newFileID);
				// Add previous version to the file register as well
				if (version > 1) {
					long oldFileID = DbConnection.dLookupInt("ID", tablename, 
							 duplicateWhere + " AND FileVersion = " + (version - 1), db);
					FileProcessQueue.addFileRegister(db, tablename, (int) oldFileID);
				}
			}
		} catch (SQLException ex) {
			EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Failed to save file to database", null, ex);
			// The error is logged and rethrown, so the caller still sees the failure.
			throw ex;
		} finally {
			DbClose.close(ps);
		}

	}
	
	/**
	 * Only backslashes count as separators, and a backslash at index 0 is ignored. For example,
	 * "\a.txt" is returned unchanged.
	 */
	public static String stripFilenameFromPath(String path) {
		if (path.indexOf("\\")>0) {
			return path.substring(path.lastIndexOf("\\")+1);
		} else {
			return path;
		}
	}
	
	/**
	 * Flags matching active rows as deleted; unlike saveFileToDb, the key also includes SagID.
	 * When indexing is on, one row ID matched by the same key, without the IsDeleted filter, is
	 * registered.
	 */
	public static void deleteFlagFileInDb(Connection db, String tablename, String filenameRaw, int SagID, int DataID, int FieldID) 
			throws Exception {
		String filename = stripFilenameFromPath(filenameRaw);		
		String sqlWhere = "SagID=" + SagID + " AND " + "DataID=" + DataID + " AND " + "FeltID=" + FieldID + " AND " + "FileName='" + DbConnection.escapeSQL(filename) + "'"; 
		String sql = "UPDATE " +  tablename + " SET IsDeleted=1 WHERE " + sqlWhere + " AND IsDeleted=0";
		try {
			db.createStatement().executeUpdate(sql);
			// Register the deleted file in the file register
			if (FileProcessQueue.doFileIndexing(db, SagID)) {
				int ID = DbConnection.dLookupInt("ID", tablename, sqlWhere, db);
				FileProcessQueue.addFileRegister(db, tablename, ID);		
			}
		} catch (SQLException ex) {
			EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Failed to delete mark file in database", null, ex);
			throw ex;
		}
	}

	/**
	 * Inserts a placeholder row with version 1, size 0 and IsEndorsed 1, and no content columns.
	 * Earlier versions are not counted.
	 */
	public static void createEmptyFileInDb(Connection db, String tablename, String filenameRaw, 
								int SagID, int DataID, int FieldID, int UserID) throws Exception
	{
		String filename = stripFilenameFromPath(filenameRaw);
		filenameRaw = stripPathFromFileName(filenameRaw);

		String sql = "";
		sql += "INSERT INTO " + tablename + " " +
				"(FileDate,FileName,FileVersion,FileSize,SagID,DataID,FeltID,UserID,IsEndorsed) " +
				"VALUES (" + DbConnection.DB_TIMESTAMP + ",'" + DbConnection.escapeSQL(filename) + "'," + 
				 "1," +								//version 
				 "0," + 								//size
				 SagID + "," + DataID + "," + FieldID + "," + UserID + "," +
				 "1" +								//IsEndorsed
				 ")";
		
		try {
			db.createStatement().executeUpdate(sql);
		} catch (SQLException ex) {
			EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Failed to save file to database", null, ex);
			throw ex;
		}
	}
	
	/**
	 * Returns the highest ID among non-deleted rows with this name, data row, field and user whose
	 * FileDate is under 60 minutes old. The age expression comes from DbConnection for the
	 * database in use.
	 */
	public static int getNewlyUpdatedFileID(Connection db, String tablename, String filenameRaw, 
			int SagID, int DataID, int FieldID, int UserID) throws Exception {
		final long MINUTES = 60;
		String filename = stripFilenameFromPath(filenameRaw);
		String duplicateWhere = "FileName='" + DbConnection.escapeSQL(filename) + "' AND " +
				"DataID=" + DataID + " AND " + "FeltID=" + FieldID + " AND " + "UserID=" + UserID + " AND " +
				DbConnection.ageMinutesExpression("FileDate") + " < " + MINUTES  + " AND IsDeleted=0"; 			
		return DbConnection.dLookupInt("MAX(ID)", tablename, duplicateWhere, db);
	}
	
	/**
	 * Overwrites the content, size and date of an existing row in place, without creating a new
	 * version.
	 */
	public static void refreshFileInDb(Connection db, String tablename, int FileID, int size, InputStream file ) throws Exception 
	{		
		String sql = 
			"UPDATE " + tablename + " SET " + 
			"FileDate = " + DbConnection.DB_TIMESTAMP + "," + 
			"FileSize = " + size + "," + 
			"FileContent = ? " +
			"WHERE ID=" + FileID ;
		 
		PreparedStatement ps = null;
				
		try {
			ps = db.prepareStatement(sql);
			ps.setBinaryStream(1, file, file.available());
			ps.execute();
		} catch (SQLException ex) {
			EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Failed to save file to database", null, ex);
			throw ex;
		} finally {
			DbClose.close(ps);
		}
	}
}
