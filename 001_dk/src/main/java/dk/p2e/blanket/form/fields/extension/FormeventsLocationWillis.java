package dk.p2e.blanket.form.fields.extension;

import dk.p2e.blanket.codeunit.CodeunitFormevents;
import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.CommandFactory;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.handler.SendMailInterface;
import dk.p2e.blanket.form.server.ServletURL;
import dk.p2e.blanket.form.view.FormViewSingleDatasave;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.AeSimpleMD5;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Concretization of CodeunitFormevents.
 *
 * Note: (afterUpdateItem) Sends mail based on parametres
 *
 * Parameters:
 * Value.Filter
 * Email.Header
 * Email.Content
 * Email.LinkTitle
 * FieldName.Local.Email
 * FieldName.Local.EmailAlt
 * FieldName.Local.Variant
 * FieldName.Remote.Parent
 * FieldName.Remote.Filter
 * FieldName.CopySource
 * FieldName.CopyTarget
 * ListInactiveStatusID
 *
 ***************************************** IMPORTANT ***********************************************
 * FieldName.CopySource: The field on the basic location whose value is copied into a newly created remote record
 * FieldName.CopyTarget: The field in the remote record receiving the copied value
 ***************************************************************************************************
 *
 * Email field: The contents of the field determines whether or not and where an email will be sent.
 * This allows for multiple email addresses per Location.
 *
 *
 */
public class FormeventsLocationWillis extends CodeunitFormevents {

    /** Name of the field containing the receipients email-address.*/
    String EmailFieldname;
    /** Name of the field containing the receipient alternateive email-adress.*/
    String EmailAltFieldname;
    /** Name of the field holding the name of the remote form. */
    String VariantFieldname;
    /** Name of the reference-field with location id  .*/
    String RemoteReferenceFieldname;
    /** Value the remote filter field must match. */
    String FilterValue;
    /** Name of the remote filter field (year).*/
    String RemoteFilterFieldname;

    //Email parameters
    String EmailContent;
    String EmailHeader;
    String EmailLinkTitle;

    String CopySourceFieldname;
    String CopyTargetFieldname;

    ArrayList<Integer> noActivityStatusID = new ArrayList<>();

    String InterfaceName;

    /**
     * Reads the project configuration.
     */
    private void getParameters() {
        // Read again on every event so configuration changes take effect without reloading the
        // unit.
        this.FilterValue              = this.getConfigurationValue("Value.Filter", "2011");
        this.EmailFieldname           = this.getConfigurationValue("FieldName.Local.Email", "SENDESTIL");
        this.EmailAltFieldname          = this.getConfigurationValue("FieldName.Local.EmailAlt", "SENDESTILCC");
        this.VariantFieldname           = this.getConfigurationValue("FieldName.Local.Variant", "SEGMENT");
        this.RemoteReferenceFieldname = this.getConfigurationValue("FieldName.Remote.Parent", "LOCATION");
        this.RemoteFilterFieldname = this.getConfigurationValue("FieldName.Remote.Filter", "AARSTAL");

        this.CopySourceFieldname = this.getConfigurationValue("FieldName.CopySource", "NOTES");
        this.CopyTargetFieldname = this.getConfigurationValue("FieldName.CopyTarget", "LOKATIONER");

        // Cleared first because getParameters runs on every update and would otherwise add the
        // same IDs again.
        noActivityStatusID.clear();
        String inactiveStatusList = this.getConfigurationValue("ListInactiveStatusID", "");
        if (Parser.isEmpty(inactiveStatusList) == false) {

            // Commas and spaces both separate entries; values that are not positive integers are
            // dropped, e.g. "3, 7,x" gives [3, 7].
            String[] listParts = inactiveStatusList.replace(",", " ").replace("  ", " ").split(" ");
            for (int i = 0; i < listParts.length; i++) {
                int statusId = Parser.getInteger(listParts[i]);
                if (statusId > 0){
                    noActivityStatusID.add(statusId);
                }
            }
        }
    }

    @Override
    public void afterUpdateItem() {
        //Getting source value
        getParameters();
        // Runs before the status check, so a remote record is created even for inactive locations.
        int remoteDataID = getRemoteDataID();

        //Check status of Location
        int itemStatusID = Parser.getInteger(this.c.fields.getElementByFieldName("StatusID").FieldValue);
        // Status IDs in the inactive list only log an event; no mail is sent.
        if (noActivityStatusID.contains(itemStatusID)) {
            EventHandler.addEventINFO(EventHandler.DOMAIN_CODEUNIT, "No activity for Location.DataID="+this.c.DataID);
        } else {
            //Aktive statusser -> dispatching!
            sendEmail(remoteDataID, this.c.fields.getElementByFieldName(EmailFieldname));
            sendEmail(remoteDataID, this.c.fields.getElementByFieldName(EmailAltFieldname));
        }
    }

    /** Sends the form email-link to the email-address in the given field.
     */
    private void sendEmail(int remoteDataID, Field emailTo) {
        // Mail goes out only when the address field was changed in this save or a remote record
        // was just created, and the address is not empty.
        if ((emailTo != null) && (emailTo.needsDatabaseUpdate || createdNewRecord) &&
                !Parser.isEmpty(emailTo.getFieldValue())) {

            int remoteSagID = getRemoteSagID();
            // Mail texts are read from the remote form's configuration, not from this form's.
            EmailHeader = this.c.getConfigurationValue(remoteSagID, "Email.Header", "Spørgeskema til udfyldelse");
            EmailContent = this.c.getConfigurationValue(remoteSagID, "Email.Content", "Kære udvalgte"
                    + "\n\n" + "Du skal venligst udfylde følgende spørgeskema:\n{LINK}"
                    + "\n\n" + "Mvh\nKestrel Forsikring"
                    + "\n\n" + "PS\nKan du ikke se et link ovenfor kan du i stedet kopiere dette:\n {LINKRAW}");
            EmailLinkTitle = this.c.getConfigurationValue(remoteSagID, "Email.LinkTitle", "Start spørgeskema");

            if (remoteDataID > 0) {
                sendEmail(emailTo.getFieldValue(), remoteSagID, remoteDataID);
            } else {
                EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Email error: No valid record found", this, null, 1);
            }

        }
    }

    private String getRemoteSagName() {
        Field f = this.c.fields.getElementByFieldName(VariantFieldname);

        String s = f.getFieldValue();
        // A read-only field holds the stored value, which is translated to the form name.
        if (f.editField == false) {
            // translate the stored value
            s = f.translateInputValue(s);
        }
        return s;
    }

    private int getRemoteSagID() {
        //reading parameterised name of remote form!
        String remoteSolutionName = getRemoteSagName();
        return this.c.cache.getDefinitionByName(remoteSolutionName, this.c.getConnection()).FORMID;
    }

    /** Flag for active creating a new record in local loop. */
    private boolean createdNewRecord = false;

    /** getRemoteDataID: Searching for DataID combining local DataID and the filter value.
     * If no remote-record exists, one with references to this one is created.
     * @returns the DataID in the remote table
     */
    private int getRemoteDataID() {
        createdNewRecord = false;
        String remoteTableName = DbNames.DATA_PREFIX + getRemoteSagName();

        // The filter value is quoted as text; the parent reference is the numeric DataID of this
        // location.
        String where = this.RemoteReferenceFieldname + "=" + this.c.DataID + " AND " + this.RemoteFilterFieldname + "='" + this.FilterValue + "'";
        int itemDataID = DbConnection.dLookupInt("DataID", remoteTableName, where, this.c.getConnection());
        if (itemDataID > 0) {
            return itemDataID;
        }

        // Sets the command to return to edit mode after the insert.
        this.c.itemEditAgain = true;
        createNewRecord();
        createdNewRecord = true;

        // Looked up again with the same filter, so the new record is found only if the insert
        // wrote both values.
        return DbConnection.dLookupInt("DataID", remoteTableName, where, this.c.getConnection());
    }

    /** Creating new item in Remote table filled out based on local refernece and filter value.
     */
    private boolean createNewRecord() {

        Command insertCommand = CommandFactory.getSpecificCommand(this.c, getRemoteSagID(), HttpNames.COMMAND_SAVE);
        // Validation is skipped because only the reference, filter and copy fields are filled in.
        insertCommand.flagSkipValidate = true;

        Hashtable values = new Hashtable();
        // Keys carry the HTTP data prefix because insertData reads them as posted form values.
        values.put(HttpNames.DATA_PREFIX + this.RemoteReferenceFieldname, "" + this.c.DataID);
        values.put(HttpNames.DATA_PREFIX + this.RemoteFilterFieldname, "" + this.FilterValue);

        Field copyField = this.c.fields.getElementByFieldName(this.CopySourceFieldname);
        if (copyField != null) {
            String copyValue = copyField.FieldValue;
            if (!Parser.isEmpty(copyValue)) {
                values.put(HttpNames.DATA_PREFIX + this.CopyTargetFieldname, "" + copyValue);
            }
        }
        FormViewSingleDatasave insertHandler = new FormViewSingleDatasave();
        return insertHandler.insertData(insertCommand, SecurityFactory.getSystemUser(), values);
    }

    /** Sends mail to a single email-adress from a generated security token.  */
    private void sendEmail(String sendToEmail, int SagID, int DataID) {

        if (sendToEmail.isEmpty() == false) {
            String link = getTokenLink(SagID, DataID);

            // Placeholders are replaced before newlines become <br>, so {LINKRAW} stays a plain
            // URL.
            String emailPayload = EmailContent.replace("{LINK}", wrapLinkTitle(link)).replace("{LINKRAW}", link).replaceAll("\n", "<br>");
            if (emailPayload.contains("{RESUME}")) {
                // {RESUME} is replaced only when present, saving the lookup for templates without
                // it.
                String resume = DbConnection.dLookup("Resume", this.c.tablename, "DataID = " + this.c.DataID, this.c.getConnection());
                emailPayload = emailPayload.replace("{RESUME}", resume == null ? "" : resume);
            }
            Systemout.printcodeunit(emailPayload);
            Systemout.printcodeunit(sendToEmail);

            SendMailInterface.sendMessageQueued(sendToEmail, EmailHeader, emailPayload, this.c.getConnection());
        }
    }

    /**
     * IMPORTANT: The remote form must be registered with an interface name, otherwise "no_interface_defined" is used.
     */
    private String getTokenLink(int SagID, int DataID) {
        // The 0 passed here is also the middle part of the item string, giving "DataID-0-token".
        String token = AeSimpleMD5.SecurityTokenAnonoumous(SagID, DataID, 0);
        String item = DataID + "-" + 0 + "-" + token;

        String name = DbConnection.dLookup("InterfaceName", DbNames.FORMINTERFACE, "SagID=" + SagID, this.c.getConnection());
        if (name == null) {
            name = "no_interface_defined";
        }
        return ServletURL.getServerInterfaceUrl(name, item);
    }

    /** Inserts hyperlink title into link-message. */
    private String wrapLinkTitle(String link) {
        return "<a href='" + link + "'>" + EmailLinkTitle + "</a>";
    }
}
