/*
 * Reacts to a saved status change on a setup record by moving the premium lines tied to that
 * setup's company, year and type into a deleted or a restored status. afterUpdateItem reloads the
 * four status IDs from configuration, compares the new StatusID with the setup delete and restore
 * values, and passes the record's COMPANY, YEAR and TYPE to changeRelatedPremiums. That method
 * finds the allocation units for the company and year, then the premium lines of the given type
 * under those units, and changes each line's status one at a time, counting successes and
 * failures. A ConcurrencyCheck session keyed on c.DataID is started before the queries and ended
 * in the finally block.
 */
package dk.p2e.blanket.solution.allocation;

import dk.p2e.blanket.codeunit.CodeunitFormevents;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.ConcurrencyCheck;
import dk.p2e.util.Parser;
import dk.lanlarex.api.Session;
import dk.lanlarex.api.SessionFactory;
import dk.lanlarex.api.SolutionQuery;
import dk.lanlarex.api.SolutionQueryResultSet;
import dk.lanlarex.api.SolutionRecord;

import java.util.ArrayList;

public class FormEventsRecursiveDelete  extends CodeunitFormevents {
    
    /**
     * Reloads the status IDs on every call, using the default strings when a key is not
     * configured; the restore IDs are read from keys named newSetupStatusID and
     * newPremiumStatusID.
     */
    private void getConfigurations() {
        deletedSetupStatusID=Parser.getInteger(getConfigurationValue("deletedSetupStatusID","1129"));                      
        deletedPremiumStatusID=Parser.getInteger(getConfigurationValue("deletedPremiumStatusID","325"));
        restoreSetupStatusID=Parser.getInteger(getConfigurationValue("newSetupStatusID","315"));                      
        restorePremiumStatusID=Parser.getInteger(getConfigurationValue("newPremiumStatusID","308"));
    }



    /**
     * Setup status IDs stay zero until getConfigurations runs inside afterUpdateItem.
     */
    int deletedSetupStatusID=0;
    int restoreSetupStatusID=0;
   
    @Override
    public void afterUpdateItem() throws Exception {
        Field status=fields.getElementByFieldName("StatusID");
        // Work happens only when StatusID itself is among the changed fields, so other edits to
        // the setup record leave its premiums untouched.
        if (status.needsDatabaseUpdate) {
            getConfigurations();
            int newStatusID =Parser.getInteger(status.FieldValue);

            // The two checks are independent, so if the delete and restore IDs were configured to
            // the same value both branches would run, deleting and then restoring.
            if (newStatusID==deletedSetupStatusID) {
                int companyId  =Parser.getInteger( fields.getElementByFieldName("COMPANY").FieldValue);
                int year       =Parser.getInteger( fields.getElementByFieldName("YEAR").FieldValue);
                int rateType   =Parser.getInteger( fields.getElementByFieldName("TYPE").FieldValue);
                
                changeRelatedPremiums(companyId,year,rateType,true);
            }//end if 

            if (newStatusID==restoreSetupStatusID) {
                int companyId  =Parser.getInteger( fields.getElementByFieldName("COMPANY").FieldValue);
                int year       =Parser.getInteger( fields.getElementByFieldName("YEAR").FieldValue);
                int rateType   =Parser.getInteger( fields.getElementByFieldName("TYPE").FieldValue);
                
                changeRelatedPremiums(companyId,year,rateType,false);
            }//end if 
        }
    }


  

    /**
     * Status IDs written to each premium line, filled by getConfigurations alongside the setup
     * IDs.
     */
    int deletedPremiumStatusID=0;
    int restorePremiumStatusID=0;


    /**
     * Delete or restore Premium records for the given Company / Year / Type
     * @param companyId Company
     * @param year Year
     * @param rateType Premium type
     * @param doDelete true to delete, false to restore
     * @throws java.lang.Exception General error
     */
    public void changeRelatedPremiums(int companyId,int year,int rateType,boolean doDelete) throws Exception {
        
        //Apply pre-cautions
        if (YearCopyHelper.isAnyUnitLocked("allocationunit", year,c)) throw new Exception("This year is locked from editing");
        // The year lock check runs first, so a locked year throws before this session is opened
        // and before the try block whose finally would end it.
        ConcurrencyCheck.sessionStart(this,c.DataID,5*1000);

        Session session = null;
        // Counters live outside the try so the finally block can read them after a failure.
        int recordReadyForUpdate=0;//Records to be decommisioned
        int recordUpdateCounter=0;
        int recordFailedCounter=0;
        String errorMessage="";
        try {
            
            session = SessionFactory.getSession(this);

            //Load against solution 
            SolutionQuery locationsInRange=session.getSolutionQuery("allocationunit");
            // setting your query

            locationsInRange.addWhereCriterion("COMPANY", companyId+"");
            // Units are matched on company and year only; the premium type filter is applied to
            // the second query.
            locationsInRange.addWhereCriterion("YEAR", year+"");

            // At most 1000 units are read, which also bounds the reference list used in the IN
            // filter below.
            locationsInRange.setLimit(1000);

            SolutionQueryResultSet parentRecords=locationsInRange.executeQuery();

            //Compile unit references
            ArrayList parentRecordIdList=parentRecords.getReferenceList();
             // With no matching units the method aborts; the outer catch logs this as an error and
             // rethrows it.
             if (parentRecordIdList.size()<=0) 
                throw new Exception("<p>Aborted rate changes due to missing locations</p>");

            SolutionQuery valueLinesToUpdate=session.getSolutionQuery("allocationunitpremium");
            
            // setting your query
            valueLinesToUpdate.addWhereCriterion("TYPE",           rateType+"");
            // Premium lines are matched by their ALLOCATIONUNIT reference against the unit
            // references just collected.
            valueLinesToUpdate.addWhereInList("ALLOCATIONUNIT",    parentRecordIdList);
            valueLinesToUpdate.setLimit(1000);

            if (!doDelete) valueLinesToUpdate.setHiddenMode(true);

            SolutionQueryResultSet records =valueLinesToUpdate.executeQuery();
            // The number of lines found is kept so the finally block can compare it with the
            // number actually updated.
            recordReadyForUpdate=records.size();
            String operation = doDelete ? "delete":"restore"; 
             for (int i = 0; i < recordReadyForUpdate; i++) {
                  SolutionRecord item = records.getRecord(i);
                  // Each record has its own try, so one failed status change is counted and
                  // skipped and the loop continues with the next line.
                  try {
                    System.out.println("PA "+ operation +" Premium ID = "+item.getInstanceID());
                    if (doDelete) {
                        item.persistChangeStatus(deletedPremiumStatusID, true);
                    } else {
                        item.persistChangeStatus(restorePremiumStatusID, true);
                    }
                    recordUpdateCounter++;
                  } catch (Exception e) {
                    recordFailedCounter++;
                  }
             }//end for 
            
            EventHandler.addEventINFO(EventHandler.DOMAIN_CODEUNIT, "Premium "+ operation +" succeses: " + recordUpdateCounter, this.s.getUserID());
            if (recordFailedCounter>0) {
                EventHandler.addEventINFO(EventHandler.DOMAIN_CODEUNIT, "Premium "+ operation +" failures: " + recordFailedCounter, this.s.getUserID());
            }
        } catch(Exception e) {
            // Every exception from the try, including the missing-units abort, is logged here and
            // rethrown after the finally block runs.
            EventHandler.addEventERROR(EventHandler.DOMAIN_CODEUNIT, "Recursive delete failed", null, e);
            throw e;
        } finally {
            session.close();
            ConcurrencyCheck.sessionEnd(this,c.DataID);
            
            StringBuilder s= new StringBuilder();
            s.append("<p>Updated ")
             .append(recordUpdateCounter)
             .append(" value lines</p>");
            // Example: 3 lines found and 3 updated gives complete; 3 found and 2 updated gives
            // failed 1 and partial; 0 found also falls into the partial branch because the count
            // must be above zero.
            if (recordUpdateCounter==recordReadyForUpdate && recordUpdateCounter>0) {
                s.append("<p>Complete succes</p>");
            } else {
                s.append("<p>")
                 .append("Failed ")
                 .append(recordFailedCounter)
                 .append(" value lines</p>");
                 
                s.append("<p>Partial succes</p>");
            }
            
            s.append(errorMessage);
        }//end finally 
    }//end method 


}//end class
