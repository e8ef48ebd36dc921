/*
 * Links a parent form definition to a child form whose column childFieldKey holds parent DataIDs.
 * It builds, without running them, the SQL statements that give the descendants of a deleted item
 * their form's deleted status. The links live in static state: populateAllRelations reads the
 * relation fields once, attaches a relation to the parent's relationList for each child that
 * deletes recursively, and sets isPopulated; purge clears that state so the next call reads again.
 * getAllSqlUpdates starts from one item and recurses depth-first through getSqlUpdates, sharing
 * one set of visited keys to stop cycles. Each level finds the affected child items, adds one
 * status UPDATE and optional status log statements, then descends.
 */
package dk.p2e.blanket.form.objects;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.handler.HistoryLog;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Vector;

public class DefinitionRelation {

    Definition parent;
    Definition child;
    /**
     * Column of the child data table that holds the parent's DataID; it is placed unquoted in the
     * WHERE ... IN clauses.
     */
    String childFieldKey;

	public DefinitionRelation(Definition parent, Definition child, String nameChildFieldKey) {
		this.parent = parent;
		this.child = child;
		childFieldKey = nameChildFieldKey;
	}

// Static method to dealaing with integrated data

	static boolean isPopulated = false;
	static Vector<Definition> listOfSolutions = new Vector<Definition>(); 
	/**
	 * Synchronized like populateAllRelations, so a purge cannot interleave with a read in
	 * progress; after it, the next getAllSqlUpdates reloads the relations.
	 */
	public static synchronized void purge() {
	    for (int i=0;i<listOfSolutions.size();i++){
	        Definition d = listOfSolutions.get(i);
	        if (d!=null) d.relationList.clear();
	    }
	    listOfSolutions.clear();
		isPopulated = false;
	}
	
	private static synchronized void populateAllRelations(Command c) {
	    if (!isPopulated){
            // Configuration1 holds the parent form's name, resolved through
            // c.getDefinition(String); FeltSystemNavn is the child column that stores the parent
            // DataID.
            String sql = "SELECT SagID, Configuration1, FeltSystemNavn FROM formfield WHERE FeltTypeID IN (201)";
            ResultSet rs = null;
            try {
            	rs = c.getConnection().createStatement().executeQuery(sql);
            	while (rs.next()) {
                    int childSagID = rs.getInt(1);
                    String parentTableName = rs.getString(2);
                    String fieldName = rs.getString(3);
                    try {
                        // A failed lookup for one row is caught below, printed, and skips only
                        // that row.
                        Definition parent = c.getDefinition(parentTableName);
                        Definition childs = c.getDefinition(childSagID); 
                        // Only if delete recursively
                        if (childs.DoDeleteRecursive){
                            if (parent.relationList.size()>0) listOfSolutions.addElement(parent);
                            DefinitionRelation dr = new DefinitionRelation(parent, childs, fieldName);   
                            parent.relationList.addElement(dr);
                            // Need a deleted status for solution specified
                            if (childs.DeletedStatusID == 0) childs.DeletedStatusID = ensureHiddenStatusID(c,childs.FORMID);
                        }
                    } catch (Exception e) {
                        Systemout.println("Solution '" + parentTableName + "' not found");
                    }
                }
                // The flag is set only after a complete read, so a failed query is tried again
                // on the next delete.
                isPopulated = true;
            } catch (Exception e) {
            	e.printStackTrace();
            } finally {
                DbClose.close(rs);
            }
	    }
			
	}	
 
    /**
     * Looks up the form's hidden status, and when the lookup gives 0, inserts a hidden end-state
     * status named DELETED and looks again. It then writes the id to the form's DeletedStatusID
     * column so later loads of the definition carry it.
     */
    public static int ensureHiddenStatusID(Command c, int SagID) {
        Connection conn = c.getConnection();
        int hideStatusID = getHiddenStatusID(conn,SagID);
        if (hideStatusID==0){
            addHiddenStatusID(conn,SagID);
            hideStatusID = getHiddenStatusID(conn,SagID);
        }
        setHiddenStatusID(conn, SagID, hideStatusID);
        return hideStatusID;
    }

    private static int getHiddenStatusID(Connection conn,int SagID){
        return DbConnection.dLookupInt("StatusID", "formstatus", "IsHidden=1 AND SagID="+SagID, conn);
    }
    
    private static void addHiddenStatusID(Connection conn,int SagID) {
        String insert = "INSERT INTO formstatus (SagID,Status,IsHidden,IsEndstate,IsGeneral) VALUES ("+SagID+",'DELETED',1,1,1)";
        try {
            DbConnection.executeUpdate(insert, conn);
        } catch (SQLException ex) {}
    }

    private static void setHiddenStatusID(Connection conn,int SagID,int StatusID) {
        String update = "UPDATE form SET DeletedStatusID="+StatusID+" WHERE SagID="+SagID;
        try {
            DbConnection.executeUpdate(update, conn);
        } catch (SQLException ex) {}
    }    

    
	public static Vector<String> getAllSqlUpdates(Command c, int SagID, int DataID) {
		// populateAllRelations checks the flag again under its lock, so a caller that passed this
		// test alongside another does not read the relations a second time.
		if (!isPopulated) populateAllRelations(c);
 
        Vector<String> updates =  new  Vector<String>();
        Vector<Integer> listDataID =  new  Vector<Integer>();
        // The walk starts from the deleted item alone; that item's own row is not updated here,
        // only its descendants.
        listDataID.addElement(new Integer(DataID));
        
        	// Get all related items and apply all related updates
            HashSet<String> circleCheck = new HashSet();
            // circleCheck is shared across all relations of the starting form, so an item reached
            // through two relations is descended into only once.
            Vector<DefinitionRelation> relationList = c.getDefinition(SagID).relationList;
           	for (int i=0;i<relationList.size();i++){
            	DefinitionRelation dr = relationList.elementAt(i);
            	Vector<String> updatesList = dr.getSqlUpdates(c.getConnection(),listDataID,circleCheck);
            	updates.addAll( updatesList);
            }        	
        
        return updates;
	}

    @SuppressWarnings({ "unchecked", "rawtypes" })
	public Vector<String> getSqlUpdates(Connection conn, Vector<Integer> parentListDataID,HashSet<String> circleCheck) {
        Vector<String> updates =  new  Vector<String>();
       
        // Example: with parents [7] and child items 11 and 12 whose childFieldKey is 7, listDataID
        // starts as [11, 12].
        Vector<Integer> listDataID = getAffectedItems(conn,parentListDataID);
        // Skip items already handled
        for (int ii=0;ii<listDataID.size();){
            // ii advances only when nothing is removed, because remove shifts the next element
            // into position ii.
            if (containsKey(circleCheck, listDataID.elementAt(ii).intValue())) listDataID.remove(ii);
            else ii++;
        }
        
        if (listDataID.isEmpty()) return updates;
        // Keys are added before the descent, so an item reached again through a cycle is skipped.
        addListOfKeys(circleCheck,listDataID);
        
        // Keyed on the parent ids, e.g. UPDATE <prefix><child> SET StatusID =
        // <child.DeletedStatusID> WHERE <childFieldKey> IN (7).
        String thisUpdate = getSqlUpdateRecord(parentListDataID);
        updates.addElement(thisUpdate);
        
        if(child.DOSTATUSLOG){
            // Log statements cover only the items kept after the visited filter, and are added
            // before those of the child's own descendants.
            Vector<String> logInserts = getSqlUpdateStatusLog(listDataID,conn);
            updates.addAll( logInserts);
        }
        
        if (! (listDataID.isEmpty())) {
            Vector<DefinitionRelation> relationList = child.relationList;
            for (int i=0;i<relationList.size();i++){
                DefinitionRelation dr = relationList.elementAt(i);
                // Recurses with this level's items as the new parents; an empty child relationList
                // ends the branch.
                Vector updateSql = dr.getSqlUpdates(conn,listDataID,circleCheck);
                updates.addAll( updateSql);
            }
        }
        return updates;
	}
    
    public Vector<Integer> getAffectedItems(Connection conn, Vector<Integer> listParentDataID) {
        Vector<Integer> result =  new  Vector<Integer>();
        // Builds a comma list, so [7, 9] gives "7,9"; the vector must be non-empty, since
        // elementAt(0) throws otherwise. Query errors are printed and the ids read so far are
        // returned.
        String list = "" + listParentDataID.elementAt(0);
        for (int i = 1; i < listParentDataID.size(); i++) {
            list+=("," + listParentDataID.elementAt(i)); 
        }
        String sqlSelect = "SELECT DataID FROM " + DbNames.DATA_PREFIX + child.FORMSYSTEMNAME + " WHERE " + childFieldKey + " IN (" + list + ")";
        ResultSet rs = null;
        try {
            rs = conn.createStatement().executeQuery(sqlSelect);
            while (rs.next()) {result.addElement(rs.getInt(1));}
        }  catch (Exception e) {
            e.printStackTrace();
        } finally {
            DbClose.close(rs);
        }
        return result;
    }
    
    public String getSqlUpdateRecord(Vector<Integer> listParentDataID) {
        // Same comma list as in getAffectedItems, with the same non-empty requirement.
        String list = "" + listParentDataID.elementAt(0);
        for (int i = 1; i < listParentDataID.size(); i++) {
            list+=("," + listParentDataID.elementAt(i));   
        }
        return "UPDATE " + DbNames.DATA_PREFIX + child.FORMSYSTEMNAME + " SET "+ "StatusID" +" = "+ child.DeletedStatusID + " WHERE " + childFieldKey + " IN (" + list + ")";
    }

    public Vector<String> getSqlUpdateStatusLog(Vector<Integer> listDataID, Connection conn) {
      // Now we have to create a status log update for each affected
        String tablename = DbNames.DATA_PREFIX + child.FORMSYSTEMNAME;
        Vector<String> result = new Vector<String>();
        for (int i = 0; i < listDataID.size(); i++) {
            int DataID = listDataID.get(i).intValue();
            // Reads each item's current status with its own query so the log records the change
            // from it to child.DeletedStatusID, attributed to Policy.accountSystemUserID.
            int existingStatusID = DbConnection.dLookupInt("StatusID", tablename, "DataID="+DataID,conn);
            String sql = HistoryLog.getUpdateStatuslogSql(tablename, Policy.accountSystemUserID, DataID, existingStatusID, child.DeletedStatusID,conn);
            result.addElement(sql);
        }
        return result;
    }

    
	private String getKey(int DataID) {
		// The form system name keeps equal DataIDs of different tables apart: child system name
		// Line and DataID 11 give "Line@11".
		return child.FORMSYSTEMNAME + "@" + DataID;
	}

	private boolean containsKey(HashSet<String> circleCheck, int DataID) {
		return circleCheck.contains(getKey(DataID));
	}
	
	private void addListOfKeys(HashSet<String> circleCheck, Vector<Integer> listDataID) {
		for (int i=0;i<listDataID.size();i++){
			circleCheck.add(getKey(listDataID.elementAt(i)));
		}
	}

	/**
	 * Prints, without running them, the statements getAllSqlUpdates builds for one fixed form and
	 * item, using a direct connection with pooling off.
	 */
	public static void main(String[] args) {
		Policy.connectionPoolActive = false;
		DbConnection.setConnectionInformation(1, "localhost", "demo_site", "ts_unit_test", "DB_USER","DB_PASSWORD");
		Command c = new Command(true);
		populateAllRelations(c);
		Vector<String> sql = getAllSqlUpdates(c,80,76490557);
		for (int i=0;i<sql.size();i++){
			System.out.println(sql.elementAt(i));
		}
	}

}
