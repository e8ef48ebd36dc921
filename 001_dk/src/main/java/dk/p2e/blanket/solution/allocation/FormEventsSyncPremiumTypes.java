package dk.p2e.blanket.solution.allocation;

import dk.p2e.blanket.codeunit.CodeunitFormevents;
import dk.p2e.blanket.database.DbConnection;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Rebuilds the premium-group dropdowns on form fields from the current type list after each
 * update.
 */
public class FormEventsSyncPremiumTypes extends CodeunitFormevents {
    
    @Override
    public void afterUpdateItem() throws Exception {
        // Reloaded first so both dropdowns below are built from the current data.
        TypeHandler.reloadTypes();
        
        handlePremiumsRegular();
        
        handlePremiumsMinimum();
    }


    /**
     * Copy IGROUPS to reference dropdowns (for regular premiums)
     * @throws SQLException SQL Error
     */
    private void handlePremiumsRegular()  throws SQLException {
        String dataList=lineConvertArray(TypeHandler.getIGroupIdList());
        String nameList=lineConvertArray(TypeHandler.getIGroupNameList());
        // The value is put into the SQL IN list as it stands, so it may hold several
        // comma-separated field IDs; the default "0" matches no field in the usual case.
        String enumerationFieldId =getConfigurationValue("IgroupRegularFieldId","0");
        
        // Configuration2 holds the reference values and Configuration1 the display names, one per
        // line in matching order.
        String sqlUpdate="UPDATE formfield "
                + " SET Configuration2='"+ DbConnection.escapeSQL(dataList) +"', Configuration1='"+ DbConnection.escapeSQL(nameList) +"' "
                + " WHERE formfield.FeltID IN ("+ enumerationFieldId +")";
         
        DbConnection.executeUpdate(sqlUpdate, c.getConnection());
    }

    /**
     * Copy IGROUPS and minimum premiums to reference dropdowns (for minimum premiums)
     * @throws SQLException SQL Error
     */
    private void handlePremiumsMinimum()  throws SQLException {

        MinimumHandler mh=new MinimumHandler();
        
        LinkedHashMap<Integer,String> minimumPremiums=mh.getMinimumPremiums(c.getConnection()); 
      
        String dataList=lineConvertArrayMinimumRefs(TypeHandler.getIGroupIdList(),minimumPremiums);
        String nameList=lineConvertArrayMinimumName(TypeHandler.getIGroupNameList(),minimumPremiums);
        String enumerationFieldId =getConfigurationValue("IgroupMinimumFieldId","0");
        
        String sqlUpdate="UPDATE formfield "
                + " SET Configuration2='"+ DbConnection.escapeSQL(dataList) +"', Configuration1='"+ DbConnection.escapeSQL(nameList) +"' "
                + " WHERE formfield.FeltID IN ("+ enumerationFieldId +")";
         
        DbConnection.executeUpdate(sqlUpdate, c.getConnection());

    }




    /**
     * Convert a string array to HTML TEXT field type enumeration multi line string with references
     */  
    private String lineConvertArray(String[] array) {
        StringBuilder s= new StringBuilder();
        // No trailing newline, e.g. {"1","2"} becomes "1\n2".
        for (int i=0;i<array.length;i++) {
            s.append(array[i]);
            if (i<array.length-1) 
               s.append("\n");
        }
        return s.toString();
    }

    /**
     * Convert a string array plus the minimum premium groups to a multi line string with references
     */  
    private String lineConvertArrayMinimumRefs(String[] array,LinkedHashMap<Integer,String> minimumPremiums) {
        // Each entry, including the last, ends with a newline; the minimum groups follow the
        // regular groups in map order.
        StringBuilder s= new StringBuilder();
        for (int i=0;i<array.length;i++) {
            s.append(array[i]);
            s.append("\n");
        }
        Iterator<Integer> e= minimumPremiums.keySet().iterator();
        while (e.hasNext()) {
            int iGroup=e.next();
            //Offset low group numbers by 1000
            if (iGroup<=MinimumHandler.NORMAL_PREMIUM_COUNT)
                iGroup+=MinimumHandler.MINIMUM_ADD_TO_ID; 
            
            s.append(""+iGroup);
            s.append("\n");
        }
        return s.toString();
    }

    /**
     * Convert a string array plus the minimum premium names to a multi line string with names
     */  
    private String lineConvertArrayMinimumName(String[] array, LinkedHashMap<Integer,String> minimumPremiums) {
        // Names are listed in the same order as lineConvertArrayMinimumRefs so each line lines up
        // with its reference.
        StringBuilder s= new StringBuilder();
        for (int i=0;i<array.length;i++) {
            s.append(array[i]);
            s.append("\n");
        }
        Iterator<Integer> e= minimumPremiums.keySet().iterator();
        while (e.hasNext()) {
            s.append(minimumPremiums.get(e.next()));
            s.append("\n");
        }
        return s.toString();
    }

    
}//end class
