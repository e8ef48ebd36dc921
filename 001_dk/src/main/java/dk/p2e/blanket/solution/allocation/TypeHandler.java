/*
 * Keeps one shared, lazily built catalogue of report types and premium type groups (igroups) in
 * static collections, so every caller sees the same lists. The lookup and list accessors are
 * synchronized on the class and first call ensureTypes. ensureTypes fills the collections with
 * four built-in entries and then appends the visible rows of data_premiumtypegroup. reloadTypes
 * clears everything and rebuilds it. Report types are found by id through a map, and getDbTypeFrom
 * and getDbTypeTo turn a scope number into an inclusive range of database types.
 */
package dk.p2e.blanket.solution.allocation;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Report types and premium type groups: built-in defaults plus the groups defined in the database.
 */

public class TypeHandler {

	/**
	 * Scope ids match the ids of the built-in report types; 0 means every database type.
	 */
	public static final int REPORT_SCOPE_ALL		= 0;
	public static final int REPORT_SCOPE_PDBI		= 1;
	public static final int REPORT_SCOPE_LIABILITY	= 3;
	public static final int REPORT_SCOPE_MARINE		= 4;
	public static final int REPORT_SCOPE_CUSTOM		= 5;
	
	/**
	 * Bounds of the PD/BI scope: it spans igroups 1 (PD) and 2 (BI).
	 */
	public static final int PDBI_RANGE_FROM		= 1;
	public static final int PDBI_RANGE_TO		= 2;
	
	public static synchronized String getGroupDisplayName(int type) {
		ensureTypes();
		// Unknown ids yield an error text instead of null, so callers can print the result
		// directly.
		if (reportTypesObjects.containsKey(type)) {
			return reportTypesObjects.get(type).name;
		}
		else {
			return "ERROR TYPE " + type + " NOT FOUND";
		}
	}

	public static synchronized StringBuilder getReportSelectorLinks() {
		ensureTypes();
		StringBuilder s = new StringBuilder();
		for (int i=0;i< reportTypes.size(); i++) {
			// Each report type becomes one button group holding its selector and its export link,
			// in list order.
			s.append("<div class='btn-group' role='group'>");
			s.append(reportTypes.get(i).getSelector());
			s.append(reportTypes.get(i).getSelectorExport());
			s.append("</div>");
		}
		return s;
	}
	public static synchronized String[] getIGroupIdList() {
		ensureTypes();
		// igroupTypes and igroupNames are filled in step, so index i of this array matches index i
		// of getIGroupNameList.
		String keys[] = new String[igroupTypes.size()];
		for (int i=0;i<igroupTypes.size();i++) {
			keys[i]=""+igroupTypes.get(i);
		}
		return keys;
	}
	public static synchronized String[] getIGroupNameList() {
		ensureTypes();
		String name[] = new String[igroupNames.size()];
		for (int i=0;i<igroupNames.size();i++) {
			name[i]=""+igroupNames.get(i);
		}
		return name;
	}
	
	public static synchronized String[] getReportIdList() {
		ensureTypes();
		String keys[] = new String[reportTypes.size()];
		for (int i=0;i<reportTypes.size();i++) {
			keys[i]=""+reportTypes.get(i).id;
		}
		return keys;
	}
	
	public static synchronized String[] getReportNameList() {
		ensureTypes();
		String name[] = new String[reportTypes.size()];
		for (int i=0;i<reportTypes.size();i++) {
			name[i]=""+reportTypes.get(i).name;
		}
		return name;
	}
	
	private static synchronized int getMaxDbType() {
		ensureTypes();
		return maxTypeID;
	}
	
	// Type 0 covers all db types, type 1 covers the PD/BI range
	public static int getDbTypeFrom(int type) {
		// Example: type 3 gives 3, a single type; type 0 gives 0; type 1, or any value below 2
		// other than 0, gives 1, so type 1 covers the range 1 to 2.
		if (type>PDBI_RANGE_FROM) {
			return type;
		}
		else if (type==REPORT_SCOPE_ALL) {
			return 0;
		}
		return PDBI_RANGE_FROM;
	}
	
	public static int getDbTypeTo(int type) {
		if (type>PDBI_RANGE_FROM) {
			return type;
		}
		else if (type==REPORT_SCOPE_ALL) {
			// Scope All ends at the highest igroup id seen, which is at least 4 because of the
			// defaults.
			return getMaxDbType();
		}
		return PDBI_RANGE_TO;
	}
	
	// ADVANCED using db-information
	
	static Vector<TypeHandlerReportObject> reportTypes = new Vector<TypeHandlerReportObject>();
	static Hashtable<Integer,TypeHandlerReportObject> reportTypesObjects = new Hashtable<Integer,TypeHandlerReportObject>();
	static ArrayList<Integer> igroupTypes = new ArrayList<Integer>();
	static ArrayList<String>  igroupNames = new ArrayList<String>();

	/**
	 * Highest igroup id loaded, used as the upper bound for scope All.
	 */
	static int maxTypeID;
	
	static synchronized void ensureTypes() {
		// An empty list is the only not-loaded signal. Because the defaults are always added, a
		// failed query is not retried until reloadTypes clears the lists.
		if (reportTypes.isEmpty()) {
			// defaults
			reportTypes.add(new TypeHandlerReportObject(REPORT_SCOPE_ALL      ,"All premiums","Global insurances total premiums"));
			reportTypes.add(new TypeHandlerReportObject(REPORT_SCOPE_PDBI     ,"PD/BI","Property Damage & Business Interruption Insurance"));
			reportTypes.add(new TypeHandlerReportObject(REPORT_SCOPE_LIABILITY,"Liability","General & Products Liability Insurance"));
			reportTypes.add(new TypeHandlerReportObject(REPORT_SCOPE_MARINE   ,"Marine","Marine Cargo Insurance"));
			igroupTypes.add(1);igroupNames.add("PD");
			igroupTypes.add(2);igroupNames.add("BI");
			igroupTypes.add(3);igroupNames.add("Liability");
			igroupTypes.add(4);igroupNames.add("Marine");
			maxTypeID = 4;
			
			StringBuilder igroupList = new StringBuilder("");
			igroupList.append(" SELECT * \n");
			igroupList.append(" FROM data_premiumtypegroup\n");
			igroupList.append(" WHERE data_premiumtypegroup.StatusID NOT IN (SELECT StatusID FROM formstatus WHERE IsHidden=1)\n");
			igroupList.append(" ORDER BY 1\n");

			Connection conn = null;
			ResultSet rs=null;
			try {
				conn = DbConnection.getConnectionLive();
				rs = conn.createStatement().executeQuery(igroupList.toString());
				while (rs.next()) {
					int IgroupID = rs.getInt("IGROUP");
					TypeHandlerReportObject custom = new TypeHandlerReportObject( IgroupID,rs.getString("NAME"),rs.getString("REPORTHEADER"));
					reportTypes.add(custom);
					igroupTypes.add(rs.getInt("IGROUP"));
					igroupNames.add(rs.getString("NAME"));
					maxTypeID=Math.max(maxTypeID, IgroupID);
				}
			} catch (Exception e) {
				// on failure only the defaults are available
			} finally {
				DbClose.close(conn, rs);
			}
			
			// The map is built after all rows are in. A database row whose id equals a default's
			// id replaces the default in the map, while both stay in the list.
			for (int i=0;i<reportTypes.size();i++) {
				TypeHandlerReportObject o = reportTypes.get(i);
				reportTypesObjects.put(o.id,o);
			}
		}
	}
	
	static synchronized void reloadTypes() {
		// All collections must be cleared: if reportTypes stayed filled, ensureTypes would skip
		// the rebuild. maxTypeID is reset inside ensureTypes.
		reportTypes.clear();
		reportTypesObjects.clear();
		igroupTypes.clear();
		igroupNames.clear();
		ensureTypes();
	}

	public static synchronized String getReportHeader(int type){
		ensureTypes();
		if (reportTypesObjects.containsKey(type)) {
			return reportTypesObjects.get(type).nameFull;
		}
		else {
			return "ERROR TYPE " + type + " NOT FOUND";
		}
	}

}
