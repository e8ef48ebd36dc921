package dk.p2e.blanket.solution.gravidskema;

import dk.p2e.blanket.codeunit.CodeunitFormevents;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.UserMessageException;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.objects.Status;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

/**
 * Rejects update of current record where identity field equals parameter field 
 * and date field lies within the age range parameter field.
 *
 */
public class RejectDuplicateIntervalAndSetStatusByEmptyValue extends CodeunitFormevents {
    int dateAge = 90;
    
    String fieldIdentity = "22CPRNUMMER";
    String fieldDateAge = "BOOKINGDATO";
    
    String StatusFilter = ""; //execute testing only on records where the status name matches this filter
    String StatusPositive = ""; //status name when all fields contain stuff
    String StatusNegative = ""; //status name when any field is empty
    String[] FieldsToTest = {""}; //all listed fields must contain value
    
    //constructor
    public RejectDuplicateIntervalAndSetStatusByEmptyValue() {
    }
    
    private void getParameters() {
        // The default range here is 60 days, although the field initializer says 90.
        dateAge = Parser.getInteger(getConfigurationValue("ageRange", "60"));
        fieldIdentity = getConfigurationValue("fieldIdentity", "22CPRNUMMER");
        fieldDateAge = getConfigurationValue("fieldDateAge", "BOOKINGDATO");
        
        StatusFilter = getConfigurationValue("StatusFilter", "Oprettet"); 
        StatusPositive = getConfigurationValue("StatusPositive", "Tilmeldt"); 
        StatusNegative = getConfigurationValue("StatusNegative", "Mangler email"); 

        FieldsToTest  = getConfigurationValue("FieldsToTest", "EMAIL").split(" ");
    }
    
    /**
     * Rejects duplicates first; only then, for records in the filter status, moves the record to
     * the negative status if any tested field is empty, else to the positive one.
     */
    public void beforeUpdateItem() throws Exception {
        getParameters();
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
            // UserMessageException makes the rejection text reach the user; no status change
            // happens for a duplicate.
            throw new UserMessageException("Duplicate record found");
        }
        
        /** look up current status */
        boolean rightStatus = false; //if record has the required status, rightStatus will be true.
        Status currentStatus = c.getStatus();
        // A record without a status yet is judged by the form's initial status.
        if(currentStatus == null) { currentStatus = c.getStatus(c.getDefinition().INITIALSTATUSID);}
        if(currentStatus!=null && currentStatus.getStatusName().equals(StatusFilter)) rightStatus = true;
        
        if(rightStatus) {
            //status equal filter status
            boolean missingFields = testAnyEmptyFields();
            
            //look up the target status by name in formstatus
            int StatusTargetID = missingFields?
                    DbConnection.dLookupInt("StatusID", "formstatus", "Status='"+StatusNegative+"' AND SagID="+c.SagID, c.getConnection()):
                    DbConnection.dLookupInt("StatusID", "formstatus",      "Status='"+StatusPositive+"' AND SagID="+c.SagID, c.getConnection());
            // If the named status is missing the lookup gives zero or less and the status is left
            // unchanged.
            if(StatusTargetID>0) {
                //update status field and the record's status
                Field status = c.fields.getElementByFieldName("StatusID");
                // Both the field value and the command's StatusID are set so the save stores the
                // new status.
                status.updateValue(StatusTargetID);
                c.StatusID = StatusTargetID;
            } else {
                Systemout.println("Error looking up StatusID");
            }
        }
    }

    /**
     * Returns true, if another record has the same identity value and a date within the age range.
     */
    public boolean anyDuplicates(String fieldParamValue, String dateInput, long DataID) {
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
        return value.replace("\\", "\\\\").replace("'", "''");
    }
    
    private boolean testAnyEmptyFields() {
        boolean anyEmpty = false; //returns true, whenever the value of any field is empty.
        for(int i=0; i<FieldsToTest.length; i++) {
            Field test = c.fields.getElementByFieldName(FieldsToTest[i].trim());
            // A configured name not found on the form is ignored and never counts as empty.
            if(test!=null && Parser.isEmpty(test.FieldValue)==true) anyEmpty = true;
        }
        return anyEmpty;
    }
}
