package dk.p2e.blanket.form.synchronize.fieldcopy;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.ResultSet;

public class FieldReplication {

	Table field = new TableField();
	Table choice = new TableFieldChoice();
	Table lookup = new TableFieldLookup();
	Table category = new TableFieldCategory();
	
	/**
	 * Loops through source fieldIDs and calles copyfield on each
	 * 
	 * @return the number of fields copied to target
	 */
	public int copyFieldList(int targetSagID, int sourceSagID, String listSourceFieldSpaceSeperated) {
		// Splitting on single spaces means a double space yields an empty entry, passed to the
		// parser like any other token.
		String[] s = listSourceFieldSpaceSeperated.split(" ");
		int[] listSourceFieldID = new int[s.length];
		for (int i=0; i<s.length; i++) {
			listSourceFieldID[i] = Parser.getInteger(s[i]);
		}
		return copyFieldList(targetSagID, sourceSagID, listSourceFieldID);
	}
	
	/**
	 * Loops through source fieldIDs and calles copyfield on each
	 * 
	 * @return the number of fields copied to target
	 */
	public int copyFieldList(int targetSagID, int sourceSagID, int[] listSourceFieldID) {
		// Counts only fields copied without an exception; failures are logged and the loop
		// continues.
		int fieldCount = 0;
		Connection conn = null;
		try {
			conn = DbConnection.getConnectionLive();
			for (int i=0; i<listSourceFieldID.length; i++) {
				try {
					copyFieldInner(targetSagID, sourceSagID, listSourceFieldID[i], conn);
					fieldCount++;
				} catch (Exception e) {
					EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, "Field copy error: "+e.getMessage(), null, e);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(conn);
		}
		return fieldCount;
	}
	
	/**
	 * Controlsession and calls inner function doing copy through sql join 
	 */
	public void copyField(int targetSagID, int sourceSagID, int sourceFieldID) {
		Connection conn = null;
		try {
			conn = DbConnection.getConnectionLive();
			copyFieldInner(targetSagID, sourceSagID, sourceFieldID, conn);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(conn);
		}
	}
	
	/**
	 * Copy the field definition and its related choice/lookup/category records
	 * NOTE: fieldSystemName must be unique in target definition
	 *
	 * @param sourceFieldID ONLY THIS FIELD WILL BE COPIED
	 * @throws Exception if the field system name already exists in the target
	 */
	public void copyFieldInner(int targetSagID, int sourceSagID, int sourceFieldID, Connection conn) throws Exception {
		
		// if the system name exists on target, the field cannot be copied
		String sqlCheckName = " formfield as target" +
				" JOIN formfield as source" +
				" ON " +
				" source.SagID="+sourceSagID+" AND" +
				" target.SagID="+targetSagID+" AND" +
				" source.FeltSystemNavn = target.FeltSystemNavn AND " +
				" source.FeltID="+sourceFieldID;
		
		// Counts target fields in the target solution that share a system name with the source
		// field; any match stops the copy.
		int duplicates = DbConnection.dLookupInt("COUNT(*)", sqlCheckName, "1=1", conn);
		
		// safe to copy
 		if (duplicates==0) {
 			
			// CREATE target field referenced to source field
			DbConnection.executeUpdate(getCopyStatementAll(targetSagID, 0, sourceFieldID, field), conn);

			// retreive new field id
			int targetFieldID = (int)DbConnection.dLookupLastRecordID(field.getTablename(), conn);
		
			// CREATE related field choice/lookup/cat items referenced to source items
			DbConnection.executeUpdate(getCopyStatementAll(targetSagID, targetFieldID, sourceFieldID, choice), conn);
			// Choice, lookup and category rows are copied only after the new field ID is known,
			// because they reference it.
			DbConnection.executeUpdate(getCopyStatementAll(targetSagID, targetFieldID, sourceFieldID, lookup), conn);
			DbConnection.executeUpdate(getCopyStatementAll(targetSagID, targetFieldID, sourceFieldID, category), conn);
		
		} else {
			throw new Exception("FieldID "+sourceFieldID+" is a duplicate");
		} 	
	}
	
	
	
	/**
	 * Loops through target fieldIDs and calles refreshfield on each
	 * 
	 * @return the number of fields refreshed to target
	 */
	public int refreshFieldList(int sourceFieldID, String listTargetFieldSpaceSeperated) {
		String[] s = listTargetFieldSpaceSeperated.split(" ");
		int[] listTargetFieldID = new int[s.length];
		for (int i=0; i<s.length; i++) {
			listTargetFieldID[i] = Parser.getInteger(s[i]);
		}
		return refreshFieldList(sourceFieldID, listTargetFieldID);
	}
	
	/**
	 * Loops through target fieldIDs and calles refreshfield on each
	 * Given source must exist.
	 * 
	 * @return the number of fields refreshed to target
	 */
	public int refreshFieldList(int sourceFieldID, int[] listTargetFieldID) {
		int fieldCount = 0;
		Connection conn = null;
		try {
			conn = DbConnection.getConnectionLive();
			for (int i=0; i<listTargetFieldID.length; i++) {
				try {
					int targetFeltID = listTargetFieldID[i];
					
					// Refreshing a field from itself is rejected and counted as a failure.
					if (sourceFieldID == targetFeltID) {
						throw new Exception("Same source ["+sourceFieldID+"] and target ["+targetFeltID+"]");
					}
					
					// The target solution is read from the target field, so callers supply field
					// IDs only.
					int targetSagID = DbConnection.dLookupInt ("SagID", DbNames.FORMFELT, "FeltID="+targetFeltID, conn);
					
					refreshFieldInner(targetSagID, targetFeltID, sourceFieldID, conn);
					fieldCount++;
					EventHandler.addEventINFO(EventHandler.DOMAIN_SYNCHRONIZE, "Field target ["+targetFeltID+"] updated from source ["+sourceFieldID+"]");
				} catch (Exception e) {
					EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, "Field refresh error: "+e.getMessage(), null, e);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(conn);
		}
		return fieldCount;
	}
	
	/**
	 * Controlsession and calls inner function doing updates based on sql join
	 */
	public void refreshField(int targetSagID, int targetFieldID, int sourceFieldID) {
		Connection conn = null;
		try {
			conn = DbConnection.getConnectionLive();
			refreshFieldInner(targetSagID, targetFieldID, sourceFieldID, conn);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(conn);
		}
	}
	
	/**
	 * Updates the target field and its choice/lookup/category records from the source field; errors are logged
	 */
	private void refreshFieldInner(int targetSagID, int targetFieldID, int sourceFieldID, Connection conn) throws Exception {
		
		// modify field
		String sql = getRefreshStatement(targetFieldID, targetSagID, targetFieldID, sourceFieldID, field);
		
		try {
			// Failures here are logged and not rethrown, so the refresh list method still counts
			// this field as refreshed.
			DbConnection.executeUpdate(sql, conn);
			
			// modify related field choice/lookup/cat items
			refreshFieldSubtable(targetSagID, targetFieldID, sourceFieldID, choice, conn);
			refreshFieldSubtable(targetSagID, targetFieldID, sourceFieldID, lookup, conn);
			refreshFieldSubtable(targetSagID, targetFieldID, sourceFieldID, category, conn);

		} catch (Exception e) {
			EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE, "Field refresh error: "+sql, null, e);
		} 	
	}
	
	public void refreshFieldSubtable(int targetSagID, int targetFieldID, int sourceFieldID, Table t, Connection conn) throws Exception {
		
		ResultSet rs = null;
		
		try {
			// Lists the source sub-records as primary key and UUID, the same column order read
			// below.
			rs = conn.createStatement().executeQuery(t.getSelectRelatedId(sourceFieldID));
			
			while (rs.next()) {
				
				// handle a single record at target based on source RecordID
				// conditions: get target ID matching source UUID, if 0 we must create new target, else modify existing
				int sourceRecordId = rs.getInt(1);
				String sourceUUID = rs.getString(2);
				
				// Sub-records are matched by UUID under the target field, so the UUID must be
				// copied for later refreshes to match.
				String recordWhere = t.getFieldForeignKey()+"="+targetFieldID+" AND UUID='"+sourceUUID+"'";
				
				// retreive related target
				int targetRecordId = DbConnection.dLookupInt (
					t.getPrimaryKey(), 
					t.getTablename(),
					recordWhere,
					conn);
				
				String sql="";
				
				// decide wether it is a copy (possible target does not exist yet)
				if (targetRecordId>0) {
					sql = getRefreshStatement(targetRecordId, targetSagID, targetFieldID, sourceRecordId, t);
				} else {
					// No target record with this UUID, so the single source record is inserted
					// instead of updated.
					sql = getCopyStatement(targetSagID, targetFieldID, sourceFieldID, sourceUUID, t);
				}
				
				// perform insert/edit a that sub-item
				DbConnection.executeUpdate(sql, conn);
			}
			
		} catch (Exception e) {
			throw e;
		} finally {
			DbClose.close(rs);
		}
		
	}
	
	
	/**
	 * Copy a SINGLE record (by UUID) given target field related to a source field (by id).
	 * Same sql as getCopyStatementAll, restricted with added AND UUID='uuid'.
 	 */
	private String getCopyStatement(int targetSagID, int targetFieldID, int sourceFieldID, String sourceUUID, Table t) {
		
		// Appends a UUID condition to the WHERE clause, so the base statement must end in its
		// WHERE condition.
		StringBuilder s = new StringBuilder (getCopyStatementAll(targetSagID, targetFieldID, sourceFieldID, t));
		s.append(" AND ")
		.append("UUID='")
		.append(sourceUUID)
		.append("'");
		
		return s.toString();
	}
	
	/**
	 * Copy all records related to source field to target field
	 * 
	 * INSERT INTO table (columns..) SELECT targetFieldId, columns FROM table WHERE FeltID = sourceFieldId
 	 */
	private String getCopyStatementAll(int targetSagID, int targetFieldID, int sourceFieldID, Table t) {
		
		StringBuilder s = new StringBuilder();
		s.append("INSERT INTO ")
		.append(t.getTablename())
		.append(" (");
		
		// ON INSERT INTO
		// related foreign key
		if (targetFieldID>0) {
			s.append(t.getFieldForeignKey())
			.append(",");
		} else {
			s.append("BlockID").append(",");
			s.append("StateID").append(",");
		}
		s.append("SagID");
		
		for (int i=0; i<t.getAttributesToSynchronize().length; i++) {
			s.append(", ").append(t.getAttributesToSynchronize()[i]);
		}
		
		s.append(")");

		// ON SELECT FROM
		s.append(" SELECT ")
		.append("");
		
		if (targetFieldID>0) {
			s.append(targetFieldID).append(" as FeltID,"); // FeltID is the related foreign key
		} else {
			// on copy of formfield, add a block of the target solution and state 2
			s.append("(SELECT BlockID FROM formfieldblock WHERE SagID="+targetSagID+" LIMIT 1) as BlockID, "); 
			s.append("'2' as StateID").append(",");
		}
		s.append(targetSagID).append(" as SagID");
		
		for (int i=0; i<t.getAttributesToSynchronize().length; i++) {
			s.append(", ").append(t.getAttributesToSynchronize()[i]);
		}
		
		// ABOVE FROM SAME DATABASE (source)
		s.append(" FROM ").append(t.getTablename());
		
		// ABOVE WHERE
		s.append(" WHERE ")
		.append(t.getFieldForeignKey())
		.append("=")
		.append(sourceFieldID);	
				
		return s.toString();
		
	}
	
	/**
	 * Edit a record on target to obtain same values as the source record.
	 * 
	 * UPDATE table as target, table as source  
	 * SET target.FeltID=targetFieldID, target.attribute = source.attribute, ...
	 * WHERE target.primaryKey=targetRecordID AND source.primaryKey=sourceRecordID
	 *             
	 *@param targetRecordID 	  Target RecordID is for the record to modify (primary key)
	 *@param sourceRecordID 	  Source RecordID is for the record supplying the new values (primary key)
	 */
	private String getRefreshStatement(int targetRecordID, int targetSagID, int targetFieldID, int sourceRecordID, Table t) {
		
		StringBuilder s = new StringBuilder();
		s.append("UPDATE ")
		.append(t.getTablename())
		.append(" as target, ")
		.append(t.getTablename())
		.append(" as source ");
		
		// SET related foreign key and all attributes
		s.append(" SET ");
		
		// The foreign key is reset as well, so a matched record stays on the target field.
		s.append("\n target.").append(t.getFieldForeignKey()).append("=").append(targetFieldID);
		
		for (int i=0; i<t.getAttributesToSynchronize().length; i++) {
			s.append("\n, target.").append(t.getAttributesToSynchronize()[i])
			.append(" = source.").append(t.getAttributesToSynchronize()[i]);
		}
		
		// WHERE clause
		s.append("\n WHERE ");
		
		s.append("\n target.").append(t.getPrimaryKey()).append("=").append(targetRecordID);
		
		s.append("\n AND ");
		
		// Source and target are rows of one table, matched by primary key in the same database.
		s.append("\n source.").append(t.getPrimaryKey()).append("=").append(sourceRecordID);	
		
		return s.toString();
		
	}
	
	
	public static void main(String[] args) {
		
		// ensure no pool
		Policy.connectionPoolActive = false;
		
		// set on the fly
		DbConnection.setConnectionInformation(1, "localhost","exampledb", "exampledbtest", "dbuser", "password-placeholder");
		
		try {
			FieldReplication f = new FieldReplication();
			
			// Refreshes field 23953 from source field 23946.
			f.refreshFieldList(23946, "23953");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	
}
