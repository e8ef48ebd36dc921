/*
 * Before saving, this checks whether the item's status matches the configured filter status, using
 * the solution's initial status when none is set yet. On a match it sets a negative status if any
 * listed field is empty and a positive one otherwise. Target statuses are looked up by name within
 * the item's solution.
 */
package dk.p2e.blanket.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitFormevents;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.objects.Status;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

public class BeforeUpdateSetStatusIfEmpty extends CodeunitFormevents {
	
	String StatusFilter = "";
	String StatusPositive = "";
	String StatusNegative = "";
	String[] FieldsToTest = {""};
	
	private void getParameters(){
		StatusFilter = getConfigurationValue("StatusFilter", "Oprettet");
		StatusPositive = getConfigurationValue("StatusPositive", "Sendt til bruger");
		StatusNegative = getConfigurationValue("StatusNegative", "Mangler email");
		// Field names are space separated; each is trimmed before lookup.
		FieldsToTest = getConfigurationValue("FieldsToTest", "EMAIL").split(" ");
	}
	
	@Override
	public void beforeUpdateItem() throws Exception {
		getParameters();
		
		boolean rightStatus = false;
		Status currentStatus = c.getStatus();
		if (currentStatus==null) currentStatus = c.getStatus(c.getDefinition().INITIALSTATUSID);
		if (currentStatus != null && currentStatus.getStatusName().equals(StatusFilter)) rightStatus = true;
		
		if (rightStatus){
		
			boolean missingFields = testAnyEmptyFields();
			
			// Quotes in status names are doubled to keep the SQL literal intact
			int StatusTargetID = missingFields ? 
					DbConnection.dLookupInt("StatusID", "formstatus","Status='"+StatusNegative.replace("'", "''")+"' AND SagID="+c.SagID, c.getConnection()) :
					DbConnection.dLookupInt("StatusID", "formstatus","Status='"+StatusPositive.replace("'", "''")+"' AND SagID="+c.SagID, c.getConnection());
			// Update/add status to form	
			if (StatusTargetID>0){
				// Both the StatusID field and the context's StatusID are set so that the saved
				// value and the in-memory state match.
				Field status = c.fields.getElementByFieldName("StatusID");
				status.updateValue(StatusTargetID);
				c.StatusID = StatusTargetID;
			} else {
				Systemout.println("Error looking up StatusID");
			}
		}
	}
	
	private boolean testAnyEmptyFields(){
		boolean anyEmpty = false;
		for (int i=0;i<FieldsToTest.length;i++) {
			Field test = c.fields.getElementByFieldName(FieldsToTest[i].trim());
			// Listed names that are not fields on the form are ignored rather than counted as
			// empty.
			if (test!=null && Parser.isEmpty(test.FieldValue)) anyEmpty=true;
		}
		return anyEmpty;
	}
}
