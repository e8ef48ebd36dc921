/*
 * Collects field values for a record that does not exist yet and inserts it in one step. Values
 * are stored under the data prefix without checking field names, since no record is loaded.
 * persistChanges builds a fresh command for the solution on the session's connection and inserts
 * as the stored user. The new DataID is taken from the command after the insert, and getInstanceID
 * and getSolutionRecord refuse to work until it is above 0.
 */
package dk.lanlarex.api;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.view.FormViewSingleDatasave;
import dk.p2e.blanket.html.HttpNames;

import java.util.Hashtable;

public class SolutionRecordNew
{
    int SagID;
    Session session;
    Security user;


    /**
     * Stores the system user
     * @param SagID
     * @param sessionReference
     */
    public SolutionRecordNew(int SagID, Session sessionReference)
    {
        initialize(SagID, sessionReference, SecurityFactory.getSystemUser());
    }


    /**
     * Stores the given user
     * @param SagID
     * @param sessionReference
     * @param user
     */
    public SolutionRecordNew(int SagID, Session sessionReference, Security user)
    {
        initialize(SagID, sessionReference, user);
    }


    private void initialize(int targetSagID, Session sessionReference, Security usr)
    {
        SagID = targetSagID;
        user = usr;
        session = sessionReference;
    }


    Hashtable<String,String> valuesForUpdate = new Hashtable<String,String>();
    int newDataID;


    public String setValue(String fieldname, String value)
    {
        return this.valuesForUpdate.put(HttpNames.DATA_PREFIX+fieldname, value);
    }


    public String setValueInteger(String fieldname, int value) throws Exception
    {
        return setValue(fieldname,""+value);
    }

    public String setReference(String fieldname, SolutionRecord object)
    {
       return setValue(fieldname,""+object.command.DataID);
    }


    public void persistChanges() throws Exception
    {
        persistChanges(true);
    }


    public void persistChanges(boolean runCodeunit) throws Exception
    {
        // A new command is made and insertData is called on every call of this method.
        Command command = new Command(SagID);
        command.conn = session.getConnection();
        command.initialize();
        
        FormViewSingleDatasave save = new FormViewSingleDatasave();

        if (!runCodeunit)
            save.disableCodeunits();

        boolean ok = save.insertData(command,user,valuesForUpdate);

        if (!ok)
            throw new Exception("Error inserting the record");

        // newDataID stays 0 until a save succeeds, which is what the later checks test.
        newDataID = command.DataID;
    }


    public int getInstanceID() throws Exception
    {
        if (newDataID > 0)
            return newDataID;
        throw new Exception("There is no ID before the record is saved");
    }



    public SolutionRecord getSolutionRecord() throws Exception
    {
        // The stored record is loaded back for read through the session.
        if (newDataID > 0)
            return session.getSolutionRecord(this.SagID,newDataID);
        throw new Exception("No reference to new record");
    }


}
