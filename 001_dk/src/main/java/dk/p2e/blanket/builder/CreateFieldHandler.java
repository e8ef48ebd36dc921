package dk.p2e.blanket.builder;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.DbStructureNaming;
import dk.p2e.blanket.database.queries.NamedQuery;
import dk.p2e.blanket.form.Policy;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;

/**
 * Collection of methods to create new fields on the server side, 
 * as part of designing the form properties. 
 * 
 * New fields can be created in the last block of the form, or as
 * members of new blocks of fields. 
 * 
 * The system fields can be updated to their reserved names.
 */

public class CreateFieldHandler {

	/**
	 * Field type 30 is the same ID that changeLookupToText writes when a field is turned into
	 * text.
	 */
	public static final int DEFAULT_DATATYPE = 30;
	public static final String DEFAULT_SQLTYPE = "text"; 
	
	/**
	 * Creates a new block of fields from the given list, of display names separated by newline
	 * 
	 * @param conn
	 * @param SagID
	 * @param fieldList - field display names separated by newline
	 * @return number of new fields
	 */
	public static int createNewFieldFromList(Connection conn, int SagID, String fieldList) {
		StringTokenizer st = new StringTokenizer(fieldList,"\n");
		int fieldCount = 0;
		int newBlockID = 0;
		// A block is created only when the list has at least one token. A list of blank lines
		// still creates an empty block.
		if (st.hasMoreElements()) {
			newBlockID = createNewBlock(conn,SagID);
		}
		while (st.hasMoreElements()) {
			String fieldDisplayName = (String)st.nextElement();
			// This strips carriage returns left by CRLF input. Blank lines are skipped, so sort
			// orders run 1..n over the kept names.
			fieldDisplayName = fieldDisplayName.replaceAll("[\\r\\f]","").trim();
			if (fieldDisplayName.length()>0) {
			  fieldCount++;
			  createNewField(conn,SagID,fieldDisplayName,DEFAULT_DATATYPE,newBlockID,fieldCount);
			}
		}
		return fieldCount;
	}
	
	/**
	 * Create a new record in the field block table.
	 *   
	 * @param conn
	 * @param SagID
	 * @return the ID of the new block
	 */
	public static int createNewBlock(Connection conn, int SagID) {
		String createSql = "INSERT INTO "+DbNames.FORMFELTBLOK+" (SagID,BlockName) VALUES ('"+SagID+"','Default')";
		int newBlockID = 0;
		Statement st = null;
		try {
		  st = conn.createStatement();
		  st.execute(createSql);
		  // The new block ID comes from a separate last-record lookup and not from generated keys.
		  // If it fails, the method returns 0.
		  newBlockID = DbConnection.dLookupLastRecordID(DbNames.FORMFELTBLOK, "BlockID", conn);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		  DbClose.close(st);
		}
		return newBlockID;
	}
	
	/**
	 * Creates a new field in the last block of the form, with sort order 0.
	 * 
	 * @param conn
	 * @param SagID
	 * @param fieldDisplayName
	 * @param fieldTypeID
	 */
	public static void createNewField(Connection conn, int SagID, String fieldDisplayName,int fieldTypeID) {
		// The field goes into the form's highest BlockID.
		int BlockID = DbConnection.dLookupInt("MAX(BlockID)", DbNames.FORMFELTBLOK,  "SagID="+SagID, conn);
		createNewField(conn,SagID,fieldDisplayName,fieldTypeID,BlockID,0);
	}
		
	/**
	 * Creates a new field of the given field type ID, display name, block ID
	 * and sort order.
	 * 
	 * @param conn
	 * @param SagID
	 * @param fieldDisplayName
	 * @param fieldTypeID
	 * @param BlockID
	 * @param sortOrder
	 */
	public static void createNewField(Connection conn, int SagID, String fieldDisplayName, int fieldTypeID, int BlockID, int sortOrder) {
		// Reserved system types get a fixed name. All other types get a name built from the
		// display name and made unique.
		String fieldSystemName = checkReservedFieldName(fieldTypeID);
		if (fieldSystemName==null) {
			fieldSystemName = getNextValidFieldName(conn,SagID,fieldDisplayName);
		}
		int initialStateID = DbConnection.dLookupInt("InitialStateID", "systemdatatype", "FeltTypeID="+fieldTypeID, conn);
		PreparedStatement ps = null;
		try {
         ps = conn.prepareStatement(NamedQuery.formfieldCreate);
		 
		 ps.setInt(1,SagID);
		 ps.setString(2, fieldDisplayName);
		 ps.setString(3, fieldSystemName);
		 ps.setInt(4, fieldTypeID);
		 ps.setInt(5, initialStateID);
		 ps.setInt(6, BlockID);
		 ps.setInt(7, sortOrder);
         ps.execute();
	} catch (SQLException ex) {
		ex.printStackTrace();
	} finally {
		DbClose.close(ps);
	}
		
	}  	

	/**
	 * Sets the state of the fields of the form, then updates the system field names
	 * (for status set by, modified by, status set at, modified at etc...) to ensure
	 * the computer friendly names of the fields used by the database are still 'reserved'.
	 * 
	 * @param conn
	 * @param SagID
	 */
	public static void updateFieldState(Connection conn, int SagID) {
		try {
		DbConnection.executePreparedUpdate(NamedQuery.formfieldStateSet, SagID, conn);
		} catch (Exception e) {
			
		}
		updateFieldSystemNames(conn,SagID);
	}
	
	/**
	 * These are the field type IDs that checkReservedFieldName maps to fixed names.
	 */
	static String systemFieldList = "1020,1010,1021,1011,1022,1012,1023,1013,1004,1001,1050";
	/**
	 * Correct fieldnames (computer friendly names) for field types
	 * that should always have the same name in order for the system to work.
	 *  
	 * @param conn
	 * @param SagID
	 */
	public static void updateFieldSystemNames(Connection conn, int SagID) {
		ResultSet rs = null;
		try {
			String sql = "SELECT FeltID, FeltTypeID, FeltSystemNavn FROM "+DbNames.FORMFELT+" WHERE SagID="+SagID+" AND FeltTypeID IN ("+systemFieldList+")";
			rs = conn.createStatement().executeQuery(sql);
			while(rs.next()) {
				String name = rs.getString("FeltSystemNavn");
				// Only all-uppercase names are rewritten, such as the FIELDn names from the
				// template editor. Names already in mixed case are left alone.
				if (name.equals(name.toUpperCase())) {
					name = checkReservedFieldName(rs.getInt("FeltTypeID"));
					String update = "UPDATE "+DbNames.FORMFELT+" SET FeltSystemNavn='"+name+"'"+" WHERE FeltID="+rs.getInt("FeltID");
				 	DbConnection.executeUpdate(update,conn);
				}
			}
		} catch (Exception e) {
			
		} finally {
		   DbClose.close(rs);	
		}
	}
	
	/**
	 * Runs {@link #updateFieldState} without the connection pool ({@link Policy#connectionPoolActive}).
	 * @param args
	 */
	public static void main(String[] args) {
		Policy.connectionPoolActive=false;
		DbConnection.setConnectionInformation(1, "localhost", "exampledb", "exampledbtest", "USERNAME_PLACEHOLDER", "PASSWORD_PLACEHOLDER");
		updateFieldState(DbConnection.getConnectionLive(),135);
		return;
	}
	
	/**
	 * Returns null for any type that has no reserved name.
	 */
	public static String checkReservedFieldName(int fieldTypeID) {
		String fieldSystemName = null;
	   switch (fieldTypeID) {
	   case 1001 :
	  	 fieldSystemName = "Revision";
	  	 break;
	   case 1004 :
	  	 fieldSystemName = "StatusID";
	  	 break;
	   case 1010 :
	  	 fieldSystemName = "CreatedAt";
	  	 break;
	   case 1011 :
	  	 fieldSystemName = "ModifiedAt";
	  	 break;
	   case 1012 :
	  	 fieldSystemName = "CompletedAt";
	  	 break;
	   case 1013 :
	  	 fieldSystemName = "StatusSetAt";
	  	 break;
	   case 1020 :
	  	 fieldSystemName = "CreatedBy";
	  	 break;
	   case 1021 :
	  	 fieldSystemName = "ModifiedBy";
	  	 break;
	   case 1022 :
	  	 fieldSystemName = "CompletedBy";
	  	 break;
	   case 1023 :
	  	 fieldSystemName = "StatusSetBy";
	  	 break;
	   case 1050 :
		  fieldSystemName = "ExclusiveGroupID";
		  break;
	   default :
		   break;
	   }
	   return fieldSystemName;
	}
	
	public static String getNextValidFieldName(Connection conn, int SagID, String fieldDisplayName) {
 	  	// The name is first made suitable for the database. Any collision then gets a numeric
 	  	// suffix: if "Name" and "Name1" exist, the result is "Name2".
 	  	fieldDisplayName = DbStructureNaming.fixDatabaseFieldName(fieldDisplayName);
 	  	if (!fieldNameExists(conn,SagID, fieldDisplayName)) {
 	  	   return fieldDisplayName;	
 	  	} else {
 	  	  boolean nameExists = true;
 	  	  int addNumber = 0; 
 	  	  while (nameExists) {
 	  		addNumber++;
 	  		nameExists = fieldNameExists(conn, SagID, fieldDisplayName+addNumber);
 	  	  }
 	  	  fieldDisplayName = fieldDisplayName+addNumber;
 	  	}
 	 return fieldDisplayName; 	
 	}
	public static boolean fieldNameExists(Connection conn, int SagID, String fieldDisplayName) {
		String sql = "SELECT COUNT(FeltSystemNavn) FROM "+DbNames.FORMFELT+" WHERE SagID="+SagID+" AND FeltSystemNavn=?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean result = false;
		try {
  	     ps = conn.prepareStatement(sql);
  	     ps.setString(1, fieldDisplayName);
  	     rs = ps.executeQuery();
  	     rs.next();
  	     // On a query error this returns false, which would let a duplicate name through.
  	     if (rs.getInt(1)>0) {
  	   	   result = true;
  	     }
		} catch (SQLException ex) {
			
		} finally {
		  DbClose.close(rs);
		  DbClose.close(ps);
		}
		return result;
	}
}
