/*
 * After an item is saved, this creates one child record in a related solution for each configured
 * value, linking each to the item and storing the value in a chosen field. It does so only when
 * the item has the required status, if one is set, and has no children yet. Parameters are loaded
 * first, doCreateRecords gates the work, and the records are written through an API session that
 * is closed afterwards.
 */
package dk.p2e.blanket.codeunit.common;

import dk.p2e.blanket.codeunit.CodeunitFormevents;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.Parser;
import dk.lanlarex.api.Session;
import dk.lanlarex.api.SessionFactory;
import dk.lanlarex.api.SolutionRecordNew;

public class AfterChangeCreateChildRecords extends CodeunitFormevents {

	int requiredStatusID;
	String relatedSolution; // projectfollowup
	String relatedFieldParent; // PROJECT
	String relatedFieldValue; // PERIODE
	String[] relatedFieldValues;
	int recordsToCreate = 0;
	
	private void getParameters(){
		requiredStatusID = Parser.getInteger(getConfigurationValue("requiredStatusID", "0"));
		relatedSolution = getConfigurationValue("relatedSolution", "projectfollowup");
		relatedFieldParent = getConfigurationValue("relatedFieldParent", "PROJECT");
		relatedFieldValue = getConfigurationValue("relatedFieldValue", "PERIODE");
		String listOfValues = getConfigurationValue("relatedFieldValueList", "0 1 2 3 4 5 6 7 8 9 10 11 12");
		// A newline anywhere in the list makes lines the separator; otherwise spaces split it, so
		// the default list gives 13 values, 0 through 12.
		String listSeperator = listOfValues.indexOf("\n")>-1 ? "\n" : " ";
		relatedFieldValues = listOfValues.split(listSeperator);
		recordsToCreate = relatedFieldValues.length;		
	}
	
	@Override
	public void afterUpdateItem() throws Exception {
		getParameters();
		if (doCreateRecords()){
			Session api = SessionFactory.getSession(this);
			for (int i=0;i<recordsToCreate;i++){
				SolutionRecordNew nr = api.getSolutionRecordNew(relatedSolution);
				nr.setValueInteger(relatedFieldParent, c.DataID);
				nr.setValue(relatedFieldValue, relatedFieldValues[i].trim());
				nr.persistChanges();
			}
			api.close();
			EventHandler.addEventINFO(EventHandler.DOMAIN_CODEUNIT, "Created "+recordsToCreate+" related records for "+c.DataID);
		}
	}
	
	private boolean doCreateRecords(){
		if (recordsToCreate==0) return false;
		if (requiredStatusID>0){
			int recordStatusID = Parser.getInteger(c.fields.getElementByFieldName("StatusID").FieldValue);
			if (recordStatusID!=requiredStatusID) return false;
		}
		// Existing children block creation, so repeated saves do not add a second set.
		int subRecordCount = DbConnection.dLookupInt("COUNT(*)", c.getDefinition(relatedSolution).getDbTableName(), relatedFieldParent+"="+c.DataID, c.getConnection());
		if (subRecordCount>0) return false;
		return true;
	}
}
