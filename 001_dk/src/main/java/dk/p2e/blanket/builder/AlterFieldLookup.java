package dk.p2e.blanket.builder;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.ApplicationCache;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * This classes contains helper methods for changing a field between the
 * text and the lookup field types.
 */
public class AlterFieldLookup {
	
/**
 * Convert a field from type text to lookup. 
 * 
 * The result is inserting a new lookup value for every distinct value
 * in the data table, then replacing the values of all records with the
 * lookup IDs and changing the field type. 
 * 
 * Unless the designer test environment is disabled, the lookup values are
 * then copied to the test database and the process is repeated there. 
 *  
 * @param SagID
 * @param FieldId
 */
public static void changeTextToLookup(int SagID, int FieldId) {
	Connection conn = DbConnection.getConnectionLive();
	ApplicationCache cache = ServerRessources.getCache(true);
	// The data table name is the data prefix followed by the form's system name from the cached
	// definition.
	String tablename = DbNames.DATA_PREFIX+cache.getDefinition(SagID,conn).FORMSYSTEMNAME;
	String fieldname = DbConnection.dLookup("FeltSystemNavn",DbNames.FORMFELT,"FeltID="+FieldId,conn);
	try {
		// Lookup rows must exist before the data rows are rewritten, since the update reads
		// LookupID from them.
		createlookupValuesLive(SagID, tablename, FieldId, fieldname, conn); 
		changeTextToLookup("",SagID,tablename,FieldId,fieldname,conn);
		if (!Policy.disableDesignerTestEnvironment) {
			// The test copy reads live lookup rows for this field, so it must run after the live
			// insert and before the test table is rewritten.
			copylookupValuesLiveToTest(SagID,FieldId,conn);
			// The test data table is matched on the text values, and the lookup IDs it picks up
			// are the ones from its own copied rows, which need not equal the live IDs.
			changeTextToLookup(DbConnection.getNameTestDb()+".",SagID,tablename,FieldId,fieldname,conn);
		}
	} catch (SQLException ex) {
		// A failure is printed and rethrown unchecked; the live conversion may be left half done
		// while the test schema is untouched.
		ex.printStackTrace();
		throw new RuntimeException(ex);
	} finally {
	  DbClose.close(conn);
	}

}

/**
 * Runs against live when dbPrefix is empty, or against the test schema when it is the test
 * database name plus a dot.
 */
private static void changeTextToLookup(String dbPrefix, int SagID, String tablename, int FieldId, String fieldname, Connection conn) throws SQLException {
		String sqlUpdateFieldValues = "UPDATE "+dbPrefix+tablename+" SET "+fieldname+"=" +
				"(SELECT LookupID FROM "+dbPrefix+DbNames.FORMFELTLOOKUP+" WHERE Value="+dbPrefix+tablename+"."+fieldname+" AND FeltID="+FieldId+")";
		String sqlAlterFieldDataType = "ALTER TABLE "+dbPrefix+tablename+" CHANGE "+fieldname+" "+fieldname+" int(11) DEFAULT null";
		String sqlChangeFieldType = "UPDATE "+dbPrefix+DbNames.FORMFELT+" SET FeltTypeID="+61+" WHERE FeltID="+FieldId;
		// Values must be swapped for lookup IDs while the column still holds text, because the
		// subquery matches on the old text. A text value with no lookup row becomes null.
		DbConnection.execute(sqlUpdateFieldValues, conn);
		// The column becomes int(11) only after every cell holds an integer ID or null.
		DbConnection.execute(sqlAlterFieldDataType, conn);
		DbConnection.execute(sqlChangeFieldType, conn);
}

private static void createlookupValuesLive(int SagID, String tablename, int FieldId, String fieldname, Connection conn) throws SQLException {
		String sqlInsertLookupValues = "INSERT INTO "+DbNames.FORMFELTLOOKUP+" (SagID,FeltID,Value) " +
							 "SELECT DISTINCT "+SagID+" AS SagID, "+FieldId+" AS FieldID, "+fieldname+" FROM "+tablename;
		DbConnection.execute(sqlInsertLookupValues, conn);
	}

private static void copylookupValuesLiveToTest(int SagID, int FieldId, Connection conn) throws SQLException {
		String sqlCopyLookupValues = "INSERT INTO "+DbConnection.getNameTestDb()+"."+DbNames.FORMFELTLOOKUP+" (SagID,FeltID,Value) " +
							 "SELECT SagID,FeltID,Value FROM "+DbNames.FORMFELTLOOKUP+" WHERE FeltID="+FieldId;
		DbConnection.execute(sqlCopyLookupValues, conn);
	}


/**
 * Convert from a lookup field to a simple text field.
 *  
 *  Changing from lookup to text is simpler as the textual value is already
 *  known for each record, and no data manipulation like copying records
 *  to the test database is needed.
 *  
 *  First the column of the data table is changed to text, and its content
 *  is changed to the text values from the lookup table. Then the field type
 *  is changed in the field table and the lookup values are deleted. 
 * 
 *  Unless the designer test environment is disabled, the same changes are
 *  then made in the testing database. 
 *  
 * @param SagID
 * @param FieldId
 */
public static void changeLookupToText(int SagID, int FieldId) {
	Connection conn = DbConnection.getConnectionLive();
	try {
		changeLookupToText("",SagID,FieldId,conn);
		if (!Policy.disableDesignerTestEnvironment) {
			changeLookupToText(DbConnection.getNameTestDb()+".",SagID,FieldId,conn);
		}
		// This connection is closed here and again in finally. Any SQLException is rethrown
		// unchecked.
		conn.close();
	} catch (SQLException ex) {
		throw new RuntimeException(ex);
	} finally {
	  DbClose.close(conn);
	}

}

/**
 * Internal worker method to change the data table and field definition from
 * lookup to text field type.
 * 
 * @param dbPrefix - used to swap to test database (if used)
 * @param SagID
 * @param FieldId
 * @param conn - existing connection
 * @throws SQLException
 */
private static void changeLookupToText(String dbPrefix, int SagID, int FieldId, Connection conn) throws SQLException {
		// Table and field names are always read through the live connection, even when dbPrefix
		// points at the test schema.
		ApplicationCache cache = ServerRessources.getCache(true);
		String tablename = DbNames.DATA_PREFIX+cache.getDefinition(SagID,conn).FORMSYSTEMNAME;
		String fieldname = DbConnection.dLookup("FeltSystemNavn",DbNames.FORMFELT,"FeltID="+FieldId,conn);
		// The column is widened to varchar first so that it can hold the text. The integer IDs
		// stay in it as strings until the next update.
		String sqlAlterFieldDataType = "ALTER TABLE "+dbPrefix+tablename+" CHANGE "+fieldname+" "+fieldname+" varchar(255) DEFAULT null";
		String sqlUpdateFieldValues = "UPDATE "+dbPrefix+tablename+" SET "+fieldname+"=" +
									  "(SELECT Value FROM "+dbPrefix+DbNames.FORMFELTLOOKUP+" WHERE LookupID="+dbPrefix+tablename+"."+fieldname+")";
		String sqlChangeFieldType = "UPDATE "+dbPrefix+DbNames.FORMFELT+" SET FeltTypeID="+30+" WHERE FeltID="+FieldId;
		String sqlDeleteLookupValues = "DELETE FROM "+dbPrefix+DbNames.FORMFELTLOOKUP+" WHERE FeltID="+FieldId;
		DbConnection.execute(sqlAlterFieldDataType, conn);
		// The comparison of LookupID against the column that now holds the IDs as strings turns
		// each ID back into its value. IDs with no lookup row become null.
		DbConnection.execute(sqlUpdateFieldValues, conn);
		DbConnection.execute(sqlChangeFieldType, conn);
		// Lookup rows are deleted last, because the update above still reads from them.
		DbConnection.execute(sqlDeleteLookupValues, conn);
	}

}
