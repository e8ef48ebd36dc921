package dk.lanlarex.lucene.index;

import dk.p2e.blanket.form.Policy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

/**
 * A row of the data store table. scope, ID, SagID, DataID and FieldID together identify a row for
 * replace and mark operations.
 */
public class DataProcessStoreEntry {
	public DataProcessStoreEntry() {
		// Table name is the unqualified default, resolved against the connection's current schema.
		schema = Policy.applicationName.toLowerCase(); 
		dpsTable = dpsTableName;
	}
	
	public DataProcessStoreEntry(String scope, int FileID, int SagID, int FieldID, int DataID) {
		this();
		
		this.scope = scope;
		this.ID = FileID;
		this.SagID = SagID;
		this.FieldID = FieldID;
		this.DataID = DataID;
		
		this.title   = new StringBuilder(""); 
        this.content = new StringBuilder("");
        this.modifiedAt = new Date();
        this.modifiedBy = 0;
	}
	
	public DataProcessStoreEntry(FileProcessQueueEntry fpqe) {
		// File entries address the table inside the file's schema, while schema itself drops the
		// live suffix, e.g. "salesLive" stays as is but "saleslive" becomes "sales".
		dpsTable = fpqe.schema + "." + dpsTableName;
		schema   = stripLivePostfix(fpqe.schema);
	}
	
	/**
	 * Strips the live postfix from a schema name
	 * @param s
	 * @return
	 */
	private static String stripLivePostfix(String s) {
		if(s.equals("tslive")) return "lanlarex";
		if(s.endsWith("live")) return s.substring(0, s.length()-4);
		return s;
	}
	
	int UID = 0;
	String schema; // store the schema, if we need to later
	String scope; // define which system the data is originating from, if we later stick it into a common index for general search within a company
	int ID; // couple with dpsTable
	int SagID; // couple and overide security on show data instances
	int DataID; // couple to work on the data table
	int FieldID = 0; // couple up the field
	StringBuilder title;
	StringBuilder content;
	Date modifiedAt;
	int  modifiedBy;
	boolean isDeleted = false;
	
	static final String dpsTableName = "lucenedatastore";
	/**
	 * Per entry, so the file constructor changes the table used by that entry only.
	 */
	String dpsTable = dpsTableName; // lowercase, possibly with schema in front
	
	/**
	 * Helper that replaces any existing record with this one - delete then insert
	 * @param conn
	 */
	public void insertRecord(Connection conn) throws Exception {

		// Delete then insert; without a transaction both statements run separately and a failed
		// insert leaves the old row removed.
		String clean  = "DELETE FROM " + dpsTable + " WHERE scope=? and ID=? and SagID=? and DataID=? and FieldID=?"; 
		PreparedStatement psC = conn.prepareStatement(clean);
		psC.setString(1, this.scope);
		psC.setInt(2, this.ID);
		psC.setInt(3, this.SagID);
		psC.setInt(4, this.DataID);
		psC.setInt(5, this.FieldID);
		psC.execute();
		
		// New rows always start unprocessed so the queue picks them up again.
		String insert = "INSERT INTO " + dpsTable + " (scope,ID,SagID,DataID,FieldID,title,content,modifiedAt,modifiedBy,IsDeleted,IsProcessed) VALUES (?,?,?,?,?,?,?,?,?,?,0)";
		PreparedStatement ps = conn.prepareStatement(insert);

		ps.setString(1, this.scope);
		ps.setInt(2, this.ID);
		ps.setInt(3, this.SagID);
		ps.setInt(4, this.DataID);
		ps.setInt(5, this.FieldID);
		ps.setString(6, this.title.toString());
		ps.setString(7, this.content.toString());
		ps.setTimestamp(8, new Timestamp(this.modifiedAt.getTime()));
		ps.setInt(9, this.modifiedBy);
		ps.setBoolean(10, this.isDeleted);
		
		ps.execute();
	}

	/**
	 * Marks up the queued item as processed - to avoid processing overlapping records
	 * @param conn
	 * @throws Exception
	 */
	public void markProcessed(Connection conn) throws Exception {
		String update = "UPDATE " + dpsTable + " SET IsProcessed=1 WHERE scope=? and ID=? and SagID=? and DataID=? and FieldID=?";
		PreparedStatement psC = conn.prepareStatement(update);
		psC.setString(1, this.scope);
		psC.setInt(2, this.ID);
		psC.setInt(3, this.SagID);
		psC.setInt(4, this.DataID);
		psC.setInt(5, this.FieldID);
		psC.execute();
	}
	
	/**
	 * Returns a list of the items which aren't marked as processed into the Lucene index
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	public static ArrayList<DataProcessStoreEntry> getBlobList(Connection conn) throws SQLException {
		String select = "SELECT * FROM " + dpsTableName + " WHERE IsProcessed=0";
		ResultSet rs = conn.createStatement().executeQuery(select);
		ArrayList<DataProcessStoreEntry> result = new ArrayList<DataProcessStoreEntry>();
		while(rs.next()) {
			DataProcessStoreEntry item = new DataProcessStoreEntry();
			item.UID = rs.getInt("UID");
			item.ID = rs.getInt("ID");
			item.SagID = rs.getInt("SagID");
			item.DataID = rs.getInt("DataID");
			item.FieldID = rs.getInt("FieldID");
			item.scope = rs.getString("scope");
			item.title = new StringBuilder(rs.getString("title"));
			item.content = new StringBuilder(rs.getString("content"));
			// getDate drops the time of day from the stored timestamp.
			item.modifiedAt = rs.getDate("modifiedAt");
			item.modifiedBy = rs.getInt("modifiedBy");
			item.isDeleted = rs.getBoolean("IsDeleted");
			
			result.add(item);
		}
		
		return result;
	}
}
