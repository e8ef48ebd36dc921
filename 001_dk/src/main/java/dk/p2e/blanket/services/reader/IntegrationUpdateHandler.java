/*
 * Applies a list of IntegrationUpdate commands to a local table. handleUpdates translates the
 * target table name, then for each command counts matching local records by its keys and creates,
 * updates or skips it according to that count and the target's doCreate and doUpdate flags. Tables
 * whose translated name starts with DbNames.DATA_PREFIX go through the form engine with their
 * table id; other tables get direct SQL. Single-key lookups share one batched count, loaded on
 * first use and cached in the instance, so the cache belongs to the first batch this instance
 * handles.
 */
package dk.p2e.blanket.services.reader;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.DbStorage;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.view.FormViewSingleDatasave;
import dk.p2e.util.DbClose;
import dk.p2e.util.GraphicHandler;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class IntegrationUpdateHandler {

	Connection conn;
	Security security;
	Command command;
	KeyTranslator find;
	
	/**
	 * Takes command and security from ReaderAbstract's static fields, so those must be set before
	 * this constructor runs.
	 */
	public IntegrationUpdateHandler() {
		this.command = ReaderAbstract.command;
		this.security = ReaderAbstract.security;
		this.conn = command.getConnection();
		find = new KeyTranslator(conn);
	}
	
	public IntegrationUpdateHandler(Command command, Security security) {
		this.command = command;
		this.security = security;
		this.conn = command.getConnection();
		find = new KeyTranslator(conn);
	}
	
	public void handleUpdates(IntegrationTarget target, Vector operations) {
		String tableName = find.fixTableName(target.tableName);
		// Direct tables get plain INSERT or UPDATE SQL; prefixed ones need SagID from fixTableID
		// for the form engine.
		boolean isDirect = true;
		if (tableName.startsWith(DbNames.DATA_PREFIX))
			isDirect = false;
		int SagID = 0;
		if (!isDirect)
			SagID = find.fixTableID(target.tableName);
		for (int i = 0; i<operations.size(); i++) {
			IntegrationUpdate s = (IntegrationUpdate)operations.get(i);
			// A command with no keys keeps records at 0 and is therefore always treated as new.
			int records = 0;
			if (s.hasAnyKeys()) {
				records = countRecords(operations, s, tableName, conn);
			}
			// A count of 0 creates if allowed, 1 updates if allowed, -1 reports a lookup error,
			// and 2 or more reports ambiguous keys.
			if (records == 0) {
				if (target.doCreate) {
					if (isDirect)
						createDirect(tableName, s);
					else
						create(SagID, tableName, s);
				}
				else Systemout.printintegration(" > Skipped (create)");
			}
			else if (records == 1) {
				if (target.doUpdate) {
					if (isDirect)
						updateDirect(tableName, s);
					else
						update(SagID, tableName, s);
				}
				else Systemout.printintegration(" > Skipped (update)");
			}
			else if (records == -1) {
				Systemout.printintegration(" > ERROR: ENCOUNTERED LOOKUP ERRORS");
			}
			else if (records > 0) { //More than 0
				Systemout.printintegration(" > ERROR: KEY FIELD MATCHING MULTIPLE RECORDS");
			}
		}
	}
		
	/**
	 * Built once per handler from all operations, then read for every single-key command; the
	 * counts reflect the table before this batch's inserts, so two commands with the same new key
	 * value both see 0.
	 */
	Hashtable<String, Integer> counts = null;
	/**
	 * Once set, single-key lookups return -1 for the rest of this handler's life.
	 */
	boolean countLookupFailed = false;
	private int countRecords(Vector operations, IntegrationUpdate s, String tableName, Connection conn) {
		// Multi-key commands skip the cache and run one COUNT query each.
		if (s.getKeyCount() == 1) {
			if (counts == null) {
				loadCounts(operations, tableName, conn);
			}
			String key = s.getFirstRemoteKeyValue();
			// A null value returns here; an empty value, or any value after a failed load, falls
			// through to -1 below.
			if (key == null)
				return -1;
			else if (!countLookupFailed && key.length() != 0) 
				if (counts.containsKey(key))
					return counts.get(key);
				else
					return 0;
		}
		else {
			return dCount(tableName, s.getWhereClause(find), conn);
		}
		
		return -1;
	}
	
	private void loadCounts(Vector operations, String tableName, Connection conn) {
		counts = new Hashtable<String, Integer>();
		/*
		 * Build the SQL statement which will generate the counts. Assumption: All operations have the same keyset.
		 */
		StringBuilder sqlIn = new StringBuilder("''");
		// The IN list starts with '' so it is never empty; a null key value is appended as the
		// text null.
		for (int i = 0; i<operations.size(); i++) {
			IntegrationUpdate s = (IntegrationUpdate)operations.get(i);
			
			// The where will have to match the first key value
			String keyValue = s.getFirstRemoteKeyValue();
			sqlIn.append(",'").append(keyValue == null ? null : DbConnection.escapeSQL(keyValue)).append("'");
		}
		// The key column comes from the first operation only and is used for all of them;
		// operations is non-empty here because handleUpdates calls this only while iterating over
		// it.
		String localKeyField = ((IntegrationUpdate)operations.get(0)).getFirstLocalKeyName(find);
		// Example: key values A and B give WHERE key IN ('','A','B') GROUP BY 1; if only A
		// matches, twice, counts holds A=2 and countRecords then reports B as 0.
		String sql = "SELECT " +localKeyField+", count(*) FROM "+tableName+
		" WHERE "+localKeyField+" IN ("+sqlIn.toString()+") GROUP BY 1";
		ResultSet rs = null;
		try {
			rs = conn.createStatement().executeQuery(sql);
			while (rs.next()) {
				// The first field will be the key field, ie localKeyField
				// The second field will be the aggregated count()
				counts.put(rs.getString(1), rs.getInt(2));
			}
		} catch (SQLException ex) {
			// Leaves counts possibly part-filled but marks it unusable.
			countLookupFailed = true;
			ex.printStackTrace();
		}
		finally {
			DbClose.close(rs);
		}
	}
	
	public static int dCount(String table, String where, Connection conn) {
		// The where text holds only the conditions, so the WHERE keyword is added here; with no
		// keys, the count covers the whole table.
		String sql = "SELECT COUNT(*) FROM "+table+(where.trim().length() > 0 ? " WHERE "+where : "")+" LIMIT 1";
		ResultSet rs = null;
		try {
			// Returns -1 when no row comes back or the query fails, which handleUpdates reports as
			// a lookup error.
			rs = conn.createStatement().executeQuery(sql);
			if (rs.next()) {
				return Parser.getInteger(rs.getString(1));
			} else
				return -1;
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		finally {
			DbClose.close(rs);
		}
		return -1;
	}

	public void create(int SagID, String tablename, IntegrationUpdate s) {
		Systemout.printintegration(" > Building new record ("+SagID+")");
		// DataID 0 tells the command to make a new record; after insertData, command.DataID is
		// read to link any uploaded files.
		command.initialize(SagID,0);
		FormViewSingleDatasave session = new FormViewSingleDatasave();
		boolean result = session.insertData(command, security, s.getParameters());
		if (result) {
			if (s.files.size() > 0)
				uploadFiles(s, SagID, command.DataID, tablename);
			Systemout.printintegration(" > SUCCES");
		} else errorOccured(new Exception("Engine didnt like your INSERT values"));
	}
	
	private void uploadFiles(IntegrationUpdate s, int SagID, int DataID, String tablename) {
		// Store the files attached
		String tablenameFile = tablename+DbNames.FILES_POSTFIX;
		// Files attach to the local field that filesMapsTo translates to within this table id, and
		// are stored in the table named by adding DbNames.FILES_POSTFIX.
		int FieldID = find.fixFieldID(s.filesMapsTo, SagID);
		int UserID = security.getUserID();
		Vector files = s.files;
		for (int i = 0; i<files.size(); i++) {
			String filename = (String)files.get(i);
			File newFile = new File(filename);
			// Paths that do not exist are skipped without a message.
			if (newFile.exists()) {
				long size = newFile.length();
				InputStream thumbnail = null;
				String thumbnailFile = null;
				if (GraphicHandler.isSizeable(newFile.getName())) {
					// Generate the thumbnail as a separate temp file
					thumbnailFile = GraphicHandler.generateThumbnail(filename, Policy.uploadPictureSizeThumbnail);
					try {
						// If the thumbnail cannot be opened, the file is still saved with a null
						// thumbnail stream.
						thumbnail = new FileInputStream(thumbnailFile);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The source and thumbnail files are deleted only after saveFileToDb returns, so a
				// failed save leaves them on disk.
				try {
					// Read the file
					FileInputStream fis = new FileInputStream(filename);
					// Save the file, using the data we have created
					DbStorage.saveFileToDb(conn, tablenameFile, newFile.getName(), size, fis, thumbnail, SagID, DataID, FieldID, UserID, true);
					// Delete the temp file now we have the data stored in the db
					newFile.delete();
					if (thumbnailFile != null) { //Delete the thumbnail temp file as well
						File thumbnailTemp = new File(thumbnailFile);
						thumbnailTemp.delete();						
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public void update(int SagID, String tableName, IntegrationUpdate s) {
		// The record is found again through the key WHERE clause; a DataID of 0 or less means the
		// lookup found nothing usable.
		int DataID = Parser.getInteger(DbConnection.dLookup("DataID", tableName, s.getWhereClause(find), conn));
		if (DataID > 0) {
			Systemout.printintegration(" > Update record DataID = "+DataID+" ("+SagID+")");
			// The command is pointed at the existing record before updateData receives the
			// prefixed parameters.
			command.initialize(SagID,DataID);
			FormViewSingleDatasave session = new FormViewSingleDatasave();
			boolean result = session.updateData(command, security, s.getParameters());
			if (result) Systemout.printintegration(" > SUCCES");
			else errorOccured(new Exception("Engine didnt like your UPDATE values"));
		}
		else {
			errorOccured(new Exception("No data found"));
		}
	}
	
	public void createDirect(String tableName, IntegrationUpdate s) {
		Systemout.printintegration(" > Direct database insert");
		try {
			// Direct writes bypass the form engine, so no files are uploaded on this path.
			String sql = s.getInsertStatement(tableName, find);
			Systemout.printsql(sql);
			DbConnection.execute(sql, conn);
			Systemout.printintegration(" > SUCCES");
		} catch (Exception e) {
			errorOccured(e);
		}
	}
	
	public void updateDirect(String tableName, IntegrationUpdate s) {
		Systemout.printintegration(" > Direct database update");
		try {
			String sql = s.getUpdateStatement(tableName, find);
			Systemout.printsql(sql);
			DbConnection.execute(sql, conn);
			Systemout.printintegration(" > SUCCES");
		} catch (Exception e) {
			errorOccured(e);
		} 
	}
	
	public void errorOccured(Exception e) {
		// Failures are only printed; handleUpdates moves on to the next command, and nothing
		// reaches DatabaseReader's message.
		Systemout.printintegration(" > FAILED: "+e.getMessage());
	}

	/**
	 * Prints every command's toString between separator lines.
	 */
	public void debugOutput(Vector operations) {
		Systemout.printintegration("Listing all updates");
		Systemout.printintegration("----------------------");
		for (int ii = 0; ii<operations.size(); ii++) {
			IntegrationUpdate s = (IntegrationUpdate)operations.get(ii);
			Systemout.printintegration(s.toString());
		}
		Systemout.printintegration("----------------------");
	}
	
}
