/*
 * Holds one read of a remote database. The constructor picks a connection class by driver id and
 * builds its URL, addField grows the select list in mapping order, testReady probes the query, and
 * getUpdateCommands turns every returned row into an IntegrationUpdate. Result-set column
 * positions follow the order of the fields vector, with the optional update-timestamp column
 * appended last. testReady and getUpdateCommands each open their own connection and close it in
 * their finally block, and both need every field added beforehand.
 */
package dk.p2e.blanket.services.reader;

import dk.p2e.blanket.database.DbConnectionAbstract;
import dk.p2e.blanket.database.DbConnectionCSV;
import dk.p2e.blanket.database.DbConnectionDB2;
import dk.p2e.blanket.database.DbConnectionMysql;
import dk.p2e.blanket.database.DbConnectionODBC;
import dk.p2e.blanket.database.DbConnectionOracle;
import dk.p2e.blanket.database.DbConnectionPostgres;
import dk.p2e.blanket.database.DbConnectionSqlserver;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

public class DatabaseReaderSession implements ReaderSessionAbstract {
	
	int IntegrationID;
	Connection connection;
	/**
	 * Mappings in the order they were added; entry i matches result column i+1.
	 */
	Vector fields = new Vector();
	/**
	 * Built by addField, with each entry ending in ", ".
	 */
	String selectClause = "";
	boolean isReady = false;
	String fromClause = "";
	String whereClause = "";
	String fieldUpdateTimestamp = "";
	String login;
	String password;
	String urlDatabase;
	/**
	 * Set by the constructor from the integration row, then raised by getUpdateCommands to the
	 * newest timestamp read.
	 */
	String lastUpdateTimestamp = "";

	@Override
	public Vector getUpdateCommands() {
		Vector allUpdates = new Vector();
		// The timestamp field is read after the mapped fields, so the newest value can be kept
		String sql = getSelectSql(getSelectClause()+(fieldUpdateTimestamp.length() == 0 ? "" : ", "+fieldUpdateTimestamp),buildUpdateWhereClause());
		ResultSet rs = null;
		try {
			openConnection();
			rs = connection.createStatement().executeQuery(sql);
			Timestamp newest = null;
			while (rs.next()) {
				// Without a timestamp field there is no extra column, so read stays null and
				// newest is never set.
				Timestamp read = (fieldUpdateTimestamp.length() == 0 ? null : rs.getTimestamp(fields.size()+1));
				if (read != null && (newest == null || read.after(newest)))
					newest = read;
				IntegrationUpdate command = new IntegrationUpdate();
				// Run through each field value we have set, adding it to the command
				for (int columnNr = 0; columnNr<fields.size(); columnNr++) {
					IntegrationField field = (IntegrationField)fields.elementAt(columnNr);					
					// transformValue returns defaultValue for a null column, so value is null only
					// when that default is null; skipping it keeps nulls out of the command's
					// Hashtables.
					String value = field.transformValue(rs.getString(columnNr+1));
					if (value != null) {
						if (field.isValue)
							command.addValue(field.fieldNameLocal,value);
						if (field.isKey)
							command.addKey(field.fieldNameLocal,value);
					}
				}
				// A command is added for every row, even when no field produced a value.
				allUpdates.add(command);
			}
			// Kept only when every row was read, for DatabaseReader to store
			if (newest != null)
				lastUpdateTimestamp = newest.toString();
		} catch (Exception e) {
			// On failure the commands collected so far are still returned, and lastUpdateTimestamp
			// keeps its old value.
			EventHandler.addEventERROR(EventHandler.DOMAIN_INTEGRATION, "Error building updates from DB", this, e);
		}
		finally {
			DbClose.close(rs);
			try {
				closeConnection();
			} catch (Exception ee) {}
		}
		return allUpdates;
	}
	
	/**
	 * Precondition: at least one field has been added. With an empty selectClause the substring
	 * end becomes -2 and throws, which testReady reports as not ready.
	 */
	private String getSelectClause() {
		// Cut the ", " at the end
		return selectClause.substring(0, selectClause.length()-2);
	}

	@Override
	public void addField(IntegrationField field) {
		fields.add(field);		
		if (field.fieldExpression.equals("")) {
			// An empty expression still takes up a column, e.g. the third field becomes null AS
			// 'NULL3', so later fields keep their positions.
			selectClause += "null AS 'NULL"+fields.size()+"', ";
		}
		else {
			String fieldName = DbConnectionAbstract.wrapDirtyFieldnames(field.fieldExpression);
			selectClause += fieldName+", ";
		}		
	}

	/**
	 * Set by the constructor from the driver id; supplies URL building, connections and the
	 * onlySimpleCriterions check.
	 */
	DbConnectionAbstract db = null;
	
	public DatabaseReaderSession(int IntegrationID, int DriverID, String machineName, String databaseName, 
			String login, String password, String fromClause, String whereClause, String fieldUpdateTimestamp, String lastUpdateTimestamp) {
		this.IntegrationID = IntegrationID;
		this.fromClause = fromClause;
		this.whereClause = whereClause;
		// A null timestamp field is kept as "", which turns off both the incremental WHERE
		// condition and the extra select column.
		if (fieldUpdateTimestamp != null) this.fieldUpdateTimestamp = fieldUpdateTimestamp;
		this.lastUpdateTimestamp = lastUpdateTimestamp;
		this.login = login;
		this.password = password;
		
		// Driver ids 1 to 7 each select one connection class; any other id leaves db null, so the
		// URL call below throws.
		switch (DriverID) {
			case 1:
				db = new DbConnectionMysql();
				break;
			case 2:
				db = new DbConnectionOracle();
				break;
			case 3:
				db = new DbConnectionSqlserver();
				break;
			case 4:
				db = new DbConnectionDB2();
				break;
			case 5:
				db = new DbConnectionODBC();
				break;
			case 6:
				db = new DbConnectionPostgres();
				break;
			case 7:
				db = new DbConnectionCSV();
				break;
		}
		urlDatabase = db.buildDbUrl(machineName, databaseName);
	}

	@Override
	public boolean testReady() {
		try {
			openConnection();
			/*
			 * Execute the real query we run with a WHERE 1=0 value to see
			 * if our syntax is correct and therefore our fields
			 */
			String testWhere = (db.onlySimpleCriterions() ? null : "1=0");
			
			// When the driver only handles simple criteria, the probe runs without 1=0 and so
			// reads the full query; with no FROM clause it only checks that a statement can run on
			// the connection.
			String sql = ((fromClause != null) ?
					getSelectSql(getSelectClause(), testWhere) : "SELECT 1 as 'Test'");
			Systemout.printsql(sql);
			// The result is not read; the query succeeding is enough to count as ready.
			connection.createStatement().executeQuery(sql);
			return true;
		} catch (Exception e) {
			EventHandler.addEventERROR(EventHandler.DOMAIN_INTEGRATION, "DB testquery failed", this, e);
			return false;
		}
		finally {
			try {
				closeConnection();
			} catch (Exception ee) {}
		}
	}	
	
	public void openConnection() throws ClassNotFoundException, SQLException {
		// Replaces any connection already held in the field; the caller must pair this with
		// closeConnection.
		connection = db.getConnection(urlDatabase, login, password);
	}

	public void closeConnection() throws SQLException {
		connection.close();
	}

	private String buildUpdateWhereClause() {
		// Only fetch rows changed since the last update, if a timestamp field is configured
		if (fieldUpdateTimestamp.length() == 0)
			return null;
		else {
			// The remote database does the comparison against whatever text lastUpdateTimestamp
			// holds, giving e.g. changed > '<stored value>'.
			return fieldUpdateTimestamp + " > '"+lastUpdateTimestamp+"'";
		}
	}

	/**
	 * Example: select "a, b", from "t", stored where "x=1" and whereAdd "1=0" give SELECT a, b
	 * FROM t WHERE x=1 AND 1=0; a null whereAdd keeps only the stored clause, and an empty stored
	 * clause is dropped.
	 */
	private String getSelectSql(String selectClause, String whereAdd) {
		String sql = "SELECT "+selectClause+" FROM "+fromClause;
		if (whereAdd == null) {
			if (whereClause.length()>0)
				return sql+" WHERE "+whereClause;
			else return sql;
		}
		else {
			if (whereClause.length()>0) 
				return sql+" WHERE "+whereClause+" AND "+whereAdd;
			else
				return sql+" WHERE "+whereAdd;
		}
	}	
}
