package dk.p2e.blanket.builder;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.queries.NamedQuery;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.StringTokenizer;

/**
 * Collection of methods for creating new lookup value in the database.
 * A lookup field contains a reference to a known text value, that is
 * stored in a seperate table. 
 */

public class CreateLookupValueHandler {
		
    /**
	 * Creates new lookup values for a field from a list of values separated by newline.
	 * The new values are sorted after the existing active values of the field.
	 * 
	 * @param conn
	 * @param SagID
	 * @param FeltID
	 * @param valueList - values separated by newline
	 * @return number of new lookup values
	 */
	public static int createNewStatusFromList(Connection conn, int SagID, int FeltID, String valueList) {
		int newElements=0;
		int SortOrder;
		String sortMaxWhere = "SagID="+SagID+" AND FeltID = "+FeltID+" AND IsActive=1";
		// New values continue after the highest active sort order. With a max of 5 and three
		// values, they get 6, 7 and 8.
		SortOrder = DbConnection.dLookupInt("MAX(SortOrder)", DbNames.FORMFELTLOOKUP, sortMaxWhere, conn);
		StringTokenizer st = new StringTokenizer(valueList,"\n");
		while (st.hasMoreElements()) {
			String value = (String)st.nextElement();
			value = value.replaceAll("[\\r\\f]","").trim();
			if (value.length()>0) {
				newElements++;
				// Only non-blank lines advance the counter, so the sort orders stay contiguous.
				createNewLookupValue(conn,SagID,FeltID,value,SortOrder+newElements);
			}
		}
		return newElements;
	}
	
	/**
	 * Create a new lookup value for a field.
	 * 
	 * @param conn
	 * @param SagID
	 * @param FeltID - the ID of the field the new value is created for
	 * @param value - the new value to create
	 * @param SortOrder - the sort order of the value
	 */
	public static void createNewLookupValue(Connection conn, int SagID, int FeltID, String value, int SortOrder) {
		 PreparedStatement ps = null;
		 try {
           ps = conn.prepareStatement(NamedQuery.lookupCreate);
		   ps.setInt(1, SagID);
		   ps.setInt(2, FeltID);
		   ps.setString(3, value);
		   ps.setInt(4,SortOrder);
           ps.execute();
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			DbClose.close(ps);
		}
	}	
}
