/*
 * Copies one form's tables from the live database into the test database, dropping and recreating
 * each test table before filling it. copyTables looks up the form's table name, turns a record
 * count into a DataID threshold with copyGetMaxDataID, then calls copyTableAndData for the main
 * table, its postfixed companion tables and one subtable per field of type 100, all over one live
 * connection. It returns a text log; a failure is recorded as a critical event and ends the log
 * early, and the connection is closed in every case.
 */
package dk.p2e.blanket.form;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class takes care of synchronization work between MASTER and TEST, copying live data into the test database.
 */
public class SynchronizeData {


	/**
	 * Method synchronizes live to test: A part of the live data is copied into the test datastorage.
	 * @param SagID that is supposed to get new content of data into the test-database
	 * @param recordCount number of records to include in the test data; only the last n records are copied (0 or less copies all)
	 * @param copyLargeTables when true the event tables (measures, accesslogs, statuslogs and files) are limited like the main table; otherwise they are copied in full
	 */
	public static String copyTables(int SagID, int recordCount, boolean copyLargeTables) {
	   StringBuilder result = new StringBuilder();
	   Connection conn = DbConnection.getConnectionLive();
	   try {
	      String tablename = DbNames.DATA_PREFIX + DbConnection.dLookup("SagSystemNavn", "form", "SagID="+SagID, conn);
	      int recordMax;
	      if(recordCount>0) {
	         result.append("\nCopy live data to test ("+recordCount+" records)");
	         recordMax = copyGetMaxDataID(tablename, recordCount, conn);
	      }
	      else {
	         result.append("\nCopy live data to test (ALL records)");
	         // A threshold of 0 makes copyTableAndData add no WHERE clause, so every row is
	         // copied.
	         recordMax = 0;
	      }
	      
	      Systemout.println("# Data copy START: Tables '"+tablename+"' using DataID > "+recordMax+" #");
	      
	      // A value of -1 also adds no filter, so with copyLargeTables false the measure, access
	      // log, status log and files tables are copied whole; with it true they get the same
	      // threshold as the other tables.
	      int largeMax = -1;
	      if(copyLargeTables) largeMax=recordMax;
	      
	      // The shared id table is passed 0 and is therefore copied in full.
	      result.append( copyTableAndData(DbNames.SHAREID,"DataID",0,conn) );
	      result.append( copyTableAndData(tablename+"","DataID",recordMax,conn) );
	      result.append( copyTableAndData(tablename+DbNames.MEASURE_POSTFIX,"ID",largeMax,conn) );
	      result.append( copyTableAndData(tablename+DbNames.ACCESSLOG_POSTFIX,"ID",largeMax,conn) );
	      result.append( copyTableAndData(tablename+DbNames.STATUSLOG_POSTFIX,"ID",largeMax,conn) );
	      result.append( copyTableAndData(tablename+DbNames.SIGNER_POSTFIX,"ID",recordMax,conn) );
	      result.append( copyTableAndData(tablename+DbNames.COMMENT_POSTFIX,"ID",recordMax,conn) );
	      result.append( copyTableAndData(tablename+DbNames.MULTIRELATION_POSTFIX,"ID",recordMax,conn) );
	      result.append( copyTableAndData(tablename+DbNames.FILES_POSTFIX,"ID",largeMax,conn) );
	      result.append( copyTableAndData(tablename+DbNames.CONTACTS_POSTFIX,"ID",recordMax,conn) );
	      result.append( copyTableAndData(tablename+DbNames.TASKLIST_POSTFIX,"ID",recordMax,conn) );
	      
	      // Each field of type 100 has its own subtable, copied with the main threshold.
	      String sql = "SELECT FeltSystemNavn FROM "+DbNames.FORMFELT+" WHERE FeltTypeID=100 AND SagID="+SagID;
	      String nestedTable = "";
	      ResultSet rs = null;
	      try{ 
	         rs = conn.createStatement().executeQuery(sql);
	         while (rs.next()){
	            nestedTable = tablename+DbNames.SUBTABLE_PREFIX+rs.getString(1); 
   	         result.append( copyTableAndData(nestedTable,"ID",recordMax,conn) );
	         }
	      
	      }catch(SQLException ex){
	           // The SQL error is rethrown with the table name as its message and the original
	           // stack, so the outer log shows which table failed.
	           Exception e = new Exception("table:"+nestedTable);
	           e.setStackTrace(ex.getStackTrace());
	           throw e;
	       }finally{
	         DbClose.close(rs);
	       }
	 
	      
	      EventHandler.addEventINFO(EventHandler.DOMAIN_SYNCHRONIZE,"Testdata copy complete: "+tablename);
	      result.append("\n\nLive data copied succesfully\n\n");
	   }
	   catch (Exception e) {
	      // The exception is not passed on; the returned text keeps the copies logged before the
	      // failure and lacks the success line.
	      EventHandler.addEvent(EventHandler.DOMAIN_SYNCHRONIZE, EventHandler.SEVERITY_CRITICAL, "Data copy failed: "+e.getMessage(), null, e);
	   }
	   finally {
	      DbClose.close(conn);
	   }
	   return result.toString(); 
	}
	
   /**
    * Returns the DataID at offset recordMax in descending DataID order: with DataIDs 1 to 10 and
    * recordMax 3, the query skips 10, 9 and 8 and returns 7, and the copy then takes DataID >= 7.
    * When the table has no more rows than recordMax, 0 is returned and the whole table is copied.
    */
   private static int copyGetMaxDataID(String tablename, int recordMax, Connection conn) throws Exception {
      int result = DbConnection.dLookupInt("COUNT(*)",tablename,"",conn);
      if(result>recordMax) {
         ResultSet rs = null;
         try {	
            String sqlMaxID = "SELECT DataID FROM "+tablename+" ORDER BY DataID DESC LIMIT "+recordMax+", 1";
            rs = conn.createStatement().executeQuery(sqlMaxID);
            if(rs.next()) {
               result = rs.getInt(1);
               return result;
            }
         }
         catch(SQLException ex) {
            ex.printStackTrace();
            throw ex;
         }
         finally {
            DbClose.close(rs);
         }
      }
      return 0;
	}
	
	private static String copyTableAndData(String tablename, String NameID, int recordMax, Connection conn) throws Exception {
	    ResultSet rs = null;
	    Statement st = null;
	    String result = "";
	    try{ 
	       // A table missing from live is skipped and adds nothing to the log.
	       String sqlExists = "SHOW TABLES LIKE '"+tablename+"'";
	       rs = conn.createStatement().executeQuery(sqlExists); 
	       if(rs.next()){
	          // The test copy is addressed by qualifying the table name with the test database
	          // name, over the same live connection.
	          String newTable = DbConnection.getNameTestDb()+"."+tablename;
	          String sqlDelete = "DROP TABLE IF EXISTS "+newTable+";"; 
	          st = conn.createStatement();
	          st.execute(sqlDelete);
	          // The filter always uses the DataID column, for companion tables as well as the main
	          // one.
	          String recordLimit = recordMax > 0 ? " WHERE DataID >= "+recordMax : "";
	          // The copy keeps the table's definition (keys, AUTO_INCREMENT), then takes the rows.
	          String sqlCopyTable = "CREATE TABLE "+newTable+" LIKE "+tablename+";";
	          st = conn.createStatement();
	          st.execute(sqlCopyTable);
	          String sqlCopyData = "INSERT INTO "+newTable+" SELECT * FROM "+tablename+ recordLimit+";";
	          st = conn.createStatement();
	          st.execute(sqlCopyData);
	          result = "\n- Copied table '"+tablename+"'";
	       }
	    }catch(SQLException ex){
	          Exception e = new Exception("table:"+tablename);
	          e.setStackTrace(ex.getStackTrace());
	           throw e;
	    }finally{
	       DbClose.close(rs);
	       DbClose.close(st);
	    }
	    return result; 
	}	
}
