/*
 * Hides a configured set of sensitive fields from users who have no live membership row for the
 * parent record. On a single record, beforeSelectItem deactivates those fields unless the record
 * is being created, the user is in the administrator group, or a membership row links the user to
 * the parent record. On a list, beforeRenderList blanks those fields on each row whose DataID is
 * not reachable through the user's memberships, and marks them unsearchable. Both entry points
 * reload the configuration first. On an exception, both hide the fields once the configuration has
 * been loaded.
 */
package dk.p2e.blanket.solution.biobank;

import dk.p2e.blanket.codeunit.CodeunitFormevents;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Vector;

public class FilterFieldsUsingParentMemberlist extends CodeunitFormevents {
    public void beforeSelectItem() throws Exception {
        try {
            getConfigurations();
            if(allowAccessToSpecialFields() == false) {
                deactivateSpecialFields();
            } 
        }
        catch(Exception e) {
            EventHandler.addEventERROR(EventHandler.DOMAIN_CODEUNIT, "Item level error", null, e);
            // specialFieldNames is still null only if getConfigurations has never completed on
            // this instance. Otherwise the fields are hidden, so a failure in the access check
            // leaves them concealed.
            if(specialFieldNames != null) {
                deactivateSpecialFields();
            }
        }
    }
    
    public void beforeRenderList() throws Exception {
        try {
            getConfigurations();
            // Administrators see every value, so the masking below runs only for other users.
            if(s.hasGroup(administratorGroupID)==false) {
                //user is not security administrator
                Vector<Field> hiddenFields = new Vector<Field>();
                for(int i=0; i < specialFieldNames.length; i++) {
                    Field f = c.fields.getElementByFieldName(specialFieldNames[i]);
                    if(f == null) continue;
                    // The field is also made unsearchable, so the list cannot be filtered on a
                    // value that is blanked.
                    f.isSearchable = false;
                    
                    hiddenFields.add(f);
                }
                
                //enumerate through list of fields and remove data from unauthorized records
                Field listDataID = c.fields.getElementByFieldName("DataID");
                HashSet<Integer> allowedDataID = getAllowedDataID();
                // The row count comes from DataID, and row i of every field belongs to the same
                // record.
                int records = listDataID.getNumberOfValueLines();
                for(int i=0; i<records; i++) {
                    int testDataID = Parser.getInteger(listDataID.getItemValue(i));
                    if(allowedDataID.contains(testDataID) == false) {
                        //no access allowed -> hide information
                        for(int ii=0; ii<hiddenFields.size(); ii++) {
                            Field f = hiddenFields.get(ii);
                            // A hidden field may hold fewer value lines than DataID. For example,
                            // with 5 DataID rows and 3 field rows, rows 3 and 4 are skipped rather
                            // than written past the end.
                            if(f.getNumberOfValueLines() > i ) {
                                f.setItemValue(i, "");
                            }
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            EventHandler.addEventERROR(EventHandler.DOMAIN_CODEUNIT, "List level error", null, e);
            if(specialFieldNames != null && s.hasGroup(administratorGroupID)==false) {
                // Unlike the normal path, this blanks every row, not just the rows the user cannot
                // access.
                clearSpecialListValues();
            }
        }
    }
    
    /** removes the values of all special fields from every listed record */
    private void clearSpecialListValues() {
        for(int i=0; i < specialFieldNames.length; i++) {
            Field f = c.fields.getElementByFieldName(specialFieldNames[i]);
            if(f == null) continue;
            for(int ii=0; ii<f.getNumberOfValueLines(); ii++) {
                f.setItemValue(ii, "");
            }
        }
    }
    
    /** returns the set of DataIDs of records accessible for this user */
    private HashSet getAllowedDataID() {
        // Selects this table's DataIDs whose parentKeyField points at a parent member row owned by
        // the current user and not deleted.
        String sqlGetListOfAllowedSubjectID = 
            "SELECT "+
            c.tablename+".DataID AS FullAccessDataID "+
            " FROM "+c.tablename+" JOIN "+parentSolution+" ON "+
            c.tablename+"."+parentKeyField+"="+parentSolution+".DataID "+
            " WHERE IsDeleted=0 AND "+
                parentSolution+".UserID = "+s.getUserID();
        Systemout.printsql(sqlGetListOfAllowedSubjectID);
        HashSet<Integer> allowedDataID = new HashSet<Integer>();
        ResultSet rs = null;
        try {
            rs = c.getConnection().createStatement().executeQuery(sqlGetListOfAllowedSubjectID);
            while (rs.next() )  {
                allowedDataID.add(rs.getInt(1));
            }
        }
        catch(Exception e) {
            //on failure the IDs collected so far are returned
            return allowedDataID;
        } finally {
            DbClose.close(rs);
        }
        return allowedDataID;
    }
    
    private void deactivateSpecialFields() {
        FieldCollection fc = c.fields;
        for(int i=0; i<fc.size(); i++) {
            Field f = (Field)fc.elementAt(i);
            // The match is exact and case-sensitive, as done by isFieldSpecial.
            if(isFieldSpecial(f.FieldName)) {
                f.showField=false;
                // Both flags are set so the field is neither shown nor rendered.
                f.hideField=true;
            }
        }
    }
    
    /** returns true, if the record is being created, the current user is an administrator or has membership. Otherwise false */
    private boolean allowAccessToSpecialFields() {
        //Allow new subjects to be created by any user
        if(c.itemCreate == true) return true;
        
        //User is administrator and posseses end-user rights implicit
        if(s.hasGroup(administratorGroupID)==true) return true;
        
        // Any count above zero grants access, whatever the number of membership rows.
        int membershipCount = DbConnection.dLookupInt("count(*)", parentSolution, getMemberWhere(), c.getConnection());
        if(membershipCount>0) {
            return true;
        } else {
            return false;
        }
    }
    
    private String getMemberWhere() {
        String currentSolution = c.tablename;
        // The subselect yields the parent key of the current record, so the count covers only this
        // user's undeleted membership rows for that parent.
        String subSelect = "(SELECT "+parentKeyField+" FROM "+currentSolution+" "+
        "WHERE "+currentSolution+".DataID="+c.DataID+")";
        return parentSolution+".DataID IN "+subSelect+" AND IsDeleted=0 AND UserID="+s.getUserID();
    }
    
    private boolean isFieldSpecial(String fieldName) {
        for(int i=0; i<specialFieldNames.length; i++) {
            String fCompare = specialFieldNames[i];
            if(fieldName.equals(fCompare)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * These defaults are overwritten by getConfigurations at the start of each event.
     */
    int administratorGroupID = 0;
    //Member table of the parent solution
    String parentSolution = ""; 
    //The datafield in this solution referencing the parent record
    String parentKeyField = "";
    String[] specialFieldNames;
    
    private void getConfigurations() {
        parentKeyField = getConfigurationValue("parentKeyField", "COHORT");
        parentSolution = DbNames.DATA_PREFIX + getConfigurationValue("parentSolution", "bbbiobankcohort") + DbNames.MEMBER_POSTFIX;
        // Split on single spaces, so the default gives five field names.
        specialFieldNames = getConfigurationValue("specialFieldNames", "CPR NAME1 ADRESS PHONE EMAIL").split(" ");
        // With the default, Parser turns "28" into group 28.
        administratorGroupID = Parser.getInteger(getConfigurationValue("administratorGroupID", "28"));
    }
} // class
