/*
 * Gives indexed access to the rows of an executed list query: the handler's record ID list and
 * per-row value tables are read by position, with row numbers starting at 0. Each row's table
 * holds display values under the field name and system values under the name plus "_RAW".
 * getRecord loads a full SolutionRecord for a row and caches it by DataID.
 */
package dk.lanlarex.api;

import dk.p2e.blanket.form.view.FormViewListDataQuery;
import dk.p2e.util.Parser;

import java.util.ArrayList;
import java.util.Hashtable;

public class SolutionQueryResultSet
{
        
    Session session;
    int solutionSagID;
    FormViewListDataQuery resultSet;

    public SolutionQueryResultSet(int SagID, Session sessionReference, FormViewListDataQuery renderedSet) {
        solutionSagID = SagID;
        session = sessionReference;
        resultSet = renderedSet;
    }


    public ArrayList<Integer> getReferenceList()
    {
        return resultSet.getListRecordID();
    }

    public int getReference(int recordNr)
    {
        return getReferenceList().get(recordNr);
    }

    public Hashtable<String,String> getRecordValueList(int recordNr)
    {
        return (Hashtable) resultSet.getListRecordData().get(recordNr);
    }


    public String getRecordValue(int recordNr, String fieldName)
    {
        return (String) ((Hashtable) resultSet.getListRecordData().get(recordNr)).get(fieldName);
    }

    public String getRecordSystemValue(int recordNr, String fieldName)
    {
        return (String) ((Hashtable) resultSet.getListRecordData().get(recordNr)).get(fieldName+"_RAW");
    }

    public int getRecordValueInteger(int recordNr, String fieldName)
    {
        return Parser.getInteger(getRecordValue(recordNr, fieldName));
    }

    public int getRecordValueSystemInteger(int recordNr, String fieldName)
    {
        // Reads through getRecordValue with the suffix, so it equals getRecordSystemValue parsed
        // as an integer.
        return Parser.getInteger(getRecordValue(recordNr, fieldName+"_RAW"));
    }

    public SolutionRecord getRecord(int recordNr)
    {
        return getRecord(recordNr,false);
    }

    public SolutionRecord getRecordWithReference(int recordNr)
    {
        return getRecord(recordNr,true);
    }


    Hashtable<Integer,SolutionRecord> listOfRecords = new Hashtable<Integer,SolutionRecord>();

    private SolutionRecord getRecord(int recordNr, boolean isWrite) {

        int DataID = getReferenceList().get(recordNr);

        // The first call for a DataID decides the write flag; later calls for the same row return
        // that cached object whatever flag they pass.
        if (listOfRecords.containsKey(DataID)) //return previously accessed record
        {
            return listOfRecords.get(DataID);
        }

        //create new record, and keep a reference in the cache
        SolutionRecord newRecord = new SolutionRecord(this.solutionSagID, DataID, this.session,isWrite);
        listOfRecords.put(DataID,newRecord);
        return newRecord;
    }
    
    public int size()
    {
        return getReferenceList().size();
    }


    public boolean containsDataID(int DataID)
    {
        // Checks the handler's ID list, so it covers only the IDs this result holds.
        return getReferenceList().contains(DataID);
    }

}
