/*
 * Wraps one stored record of a solution: construction loads its fields as the given user, the
 * system user by default, through a show or edit command on the session's connection. Reads look
 * fields up by name and throw when the name is unknown. Writes only collect prefixed values in
 * valuesForUpdate until persistChanges turns the command into an update command and saves them,
 * with or without codeunits. Status checks read the command's status, and getRelatedRecord follows
 * a reference field to load another record on the same session.
 */
package dk.lanlarex.api;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.CommandFactory;
import dk.p2e.blanket.form.FieldCollection;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.fields.Factory;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.InterfaceRecordReference;
import dk.p2e.blanket.form.objects.Status;
import dk.p2e.blanket.form.view.FormViewSingleDataload;
import dk.p2e.blanket.form.view.FormViewSingleDatasave;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.Parser;

import java.util.Calendar;
import java.util.Hashtable;

public class SolutionRecord
{

    /**
     * Record is loaded as the system user
     * @param SagID
     * @param DataID
     * @param sessionReference
     */
    public SolutionRecord(int SagID, int DataID, Session sessionReference) {
        loadData(SecurityFactory.getSystemUser(), SagID,DataID, sessionReference, false);
    }


   /**
     * Record is loaded as the system user
     * @param SagID
     * @param DataID
     * @param sessionReference
     * @param isWrite
     */
    public SolutionRecord(int SagID, int DataID, Session sessionReference, boolean isWrite) {
        loadData(SecurityFactory.getSystemUser(), SagID,DataID, sessionReference,isWrite);
    }


    /**
     * Record has same privileges as User parameter
     * @param SagID
     * @param DataID
     * @param sessionReference
     * @param isWrite
     * @param user
     */
    public SolutionRecord(int SagID, int DataID, Session sessionReference, boolean isWrite, Security user) {
        loadData(user, SagID,DataID, sessionReference,isWrite);
    }





    Session session;
    Security user;
    Command command;

    private void loadData(Security security, int SagID, int DataID, Session sessionReference, boolean isWrite) 
    {
        user = security;
        session = sessionReference;
        // The write flag only chooses the edit or show command name; changes are still sent only
        // by persistChanges.
        String commandName =  isWrite ? HttpNames.COMMAND_EDIT : HttpNames.COMMAND_SHOW;
        command = new Command(SagID, DataID, commandName, true);
        command.conn = session.getConnection();
        command.initialize();

        FormViewSingleDataload load = new FormViewSingleDataload();
        load.loadData(command, user);
        // This loaded field collection is what every getter and setValue checks names against.
        fields = load.fields;
    }



    FieldCollection fields = null;

    public boolean anyData()
    {
        return this.fields.anyFieldsLoaded;
    }

    public boolean hasValue(String fieldname) throws Exception
    {
        // Unknown field names throw rather than count as empty.
        return !(Parser.isEmpty(this.getValue(fieldname)));
    }

    public String getValue(String fieldname) throws Exception
    {
        Field f = fields.getElementByFieldName(fieldname);
        if (f==null)
            throw new Exception("No field named: "+fieldname);

        return f.getFieldValue();
    }


    public int getValueInteger(String fieldname) throws Exception
    {
        return Parser.getInteger (this.getValue(fieldname));
    }

    public boolean getValueBoolean(String fieldname)  throws Exception
    {
        return Parser.getBoolean (this.getValue(fieldname));
    }


    public Calendar getValueCalendar(String fieldname)  throws Exception
    {
        Field f = fields.getElementByFieldName(fieldname);
        if (f==null)
            throw new Exception("No field named: "+fieldname);

        return f.getFieldValueCalendar();

    }



    public SolutionQueryResultSet getChildRecordList
                        (String fieldnameOfTypeChildTable, boolean isWrite)
    throws Exception
    {

        Field f = fields.getElementByFieldName(fieldnameOfTypeChildTable);
        int relatedSagID=0;
        SolutionQueryResultSet list = null;

        throw new Exception("Work in progress");        
    }



    /**
     * When you do a read for the record, you can also use the reference field to
     * access the record that is referenced. An alternative for child records
     * is to use the getChildRecordList method.
     *
     * @param fieldnameOfTypeReference
     * @param isWrite
     * @return
     */
    public SolutionRecord getRelatedRecord(String fieldnameOfTypeReference, boolean isWrite)
    throws Exception
    {

        Field f = fields.getElementByFieldName(fieldnameOfTypeReference);

        int fieldSagID=0;
        int fieldDataID=0;
        // Fields that are not reference types leave both IDs at 0, so they end in the same "Record
        // not found" exception as an unset reference.
        if (Factory.isFieldTypeRecordReference(f.FieldType))
        {
            InterfaceRecordReference ref = Factory.getReferenceField(f);
            fieldSagID = ref.getRelatedSagID();
            fieldDataID = ref.getRelatedDataID();
        }

        if (fieldSagID==0 || fieldDataID ==0)
            throw new Exception ("Record not found");


        // The related record is loaded through the system-user constructor, not with this record's
        // user.
        return new SolutionRecord(fieldSagID, fieldDataID, session, isWrite);

    }


    /********************
     * UPDATE FUNCTIONS
     ********************/

    Hashtable<String,String> valuesForUpdate = new Hashtable<String,String>();


    public String setValue(String fieldname, String value) throws Exception
    {
        Field f = fields.getElementByFieldName(fieldname);
        if (f==null)
            throw new Exception("No field named: "+fieldname);

        // Only names present in the loaded record are accepted; the value is stored under the data
        // prefix, and the previous pending value for that name is returned, or null the first
        // time.
        return this.valuesForUpdate.put(HttpNames.DATA_PREFIX+fieldname, value);
    }


    public String setValueInteger(String fieldname, int i) throws Exception
    {
        return setValue(fieldname,""+i);
    }


    public String setReference(String fieldname, SolutionRecord object) throws Exception
    {
       // Stores the other record's DataID as text, e.g. 42 becomes "42".
       return setValue(fieldname,""+object.command.DataID);
    }


    public int getClassID()
    {
        return command.SagID;
    }


    public int getInstanceID()
    {
        return command.DataID;
    }


    public int getStatusID()
    {
        return command.StatusID;
    }


    public boolean isInStatus(int StatusID) throws Exception
    {
        int itemStatus = getStatusID();
        // A status of 0 is treated as unset and raises an exception instead of returning false.
        if (itemStatus==0)
            throw new Exception("Status not set");
        
        if (itemStatus==StatusID)
            return true;

        return false;
    }


    public boolean isInStatus(String StatusName) throws Exception
    {
        // The name is resolved to an ID for this solution through the command's cache, then
        // compared by ID.
        Status s  = this.command.cache.getStatusFromName(this.command.SagID,StatusName, this.command.getConnection());
        if (s==null)
            throw new Exception ("Status '"+StatusName+"' not found");
        return this.isInStatus(s.getStatusID());
    }



    public String setStatus(int StatusID) throws Exception
    {
        // Only queues StatusID like any other field; nothing is saved until persistChanges.
        return setValue("StatusID", ""+StatusID);
    }


    public String setStatus(String StatusName) throws Exception
    {
        // The name is looked up through the command's next-status lookup; a null result raises the
        // not found exception.
        Status s = this.command.getStatusNextByName(StatusName);
        if (s!=null)
            return this.setStatus(s.getStatusID());

        throw new Exception ("Status '"+StatusName+"' not found");
    }

    public void persistChanges() throws Exception
    {
        persistChanges(true);
    }



    public void persistChanges(boolean runCodeunit) throws Exception
    {
        // The command is replaced by an update command for the same SagID and DataID, and all
        // queued values are sent in one updateData call.
        command = CommandFactory.getUpdateCommand(command,command.SagID,command.DataID);
        FormViewSingleDatasave save = new FormViewSingleDatasave();

        if (!runCodeunit)
            save.disableCodeunits();
        
        boolean ok = save.updateData(command,user,valuesForUpdate);
        if (!ok)
            throw new Exception("Error updating the record");
    }

    
    public void persistChangeStatus(int newStatusId, boolean disableCodeunits) throws Exception
    {
        command = CommandFactory.getUpdateCommand(command, command.SagID, command.DataID);     

        // Sets the status directly without the queued values; here disableCodeunits has the
        // opposite sense of runCodeunit in persistChanges.
        boolean ok =  FormViewSingleDatasave.updateDataStatus(command, user, newStatusId, disableCodeunits);

        if (!ok)
            throw new Exception("Error updating the record");        
    }


}
