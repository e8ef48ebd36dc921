package dk.p2e.blanket.solution.gravidskema;

import dk.p2e.blanket.codeunit.CodeunitFormevents;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.util.Parser;

/**
 * Rejects update of current record where identity field equals parameter field 
 * and date field lies within the age range parameter field.
 *
 */
public class RejectDateIntervalDuplicates extends CodeunitFormevents {
    int dateAge = 90;
    String fieldIdentity = "22CPRNUMMER";
    String fieldDateAge = "SMDATO";
    
    public RejectDateIntervalDuplicates() {
    }
    
    public void getParameters() {
        dateAge = Parser.getInteger(getConfigurationValue("ageRange", "90"));
        fieldIdentity = getConfigurationValue("fieldIdentity", "22CPRNUMMER");
        fieldDateAge = getConfigurationValue("fieldDateAge", "SMDATO");
    }
    
    /**
     * Does nothing when either configured field is absent from the form; otherwise throwing aborts
     * the update.
     */
    public void beforeUpdateItem() throws Exception {
        getParameters();
        
        //retrieve field content
        Field f1 = c.fields.getElementByFieldName(fieldIdentity);
        if(f1==null) return;
        Field f2 = c.fields.getElementByFieldName(fieldDateAge);
        if(f2==null) return;
        String fieldParamValue = f1.FieldValue;
        String fieldAgingValue = f2.FieldValue;
        
        //check for duplicate content
        if(anyDuplicates(fieldParamValue, fieldAgingValue, c.DataID)==true) {
            throw new Exception("Duplicate record found");
        }
    }

    /**
     * Returns true, if another record has the same identity value and a date within the age range.
     */
    public boolean anyDuplicates(String fieldParamValue, String dateInput, long DataID) {
        
        // An empty date compares against the current time; a stored NULL date is treated as now as
        // well.
        String d1 = dateInput.length()==0?"NOW()":"'"+escapeLiteral(dateInput)+"'";
        String d2 = " COALESCE("+fieldDateAge+", NOW() ) "; 
        
        String where =
            fieldIdentity+" = '"+escapeLiteral(fieldParamValue)+"'"+
            " AND "+
            " ABS( "+DbConnection.ageMinutesExpression(d1, d2) + " ) < (" + dateAge+"*60*24)"+
            " AND "+ " DataID <> " + DataID;
        int duplicates =  DbConnection.dLookupInt("Count(DataID)", c.tablename, where, c.getConnection());
        return duplicates > 0;
    }
    
    /** escapes backslashes and quotes for use inside a quoted SQL literal */
    private static String escapeLiteral(String value) {
        if(value==null) return null;
        // Backslashes are doubled first so the backslashes added for quotes are not doubled again.
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
