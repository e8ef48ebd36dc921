package dk.p2e.blanket.form.fields.system;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.lookup.FieldLookup;
import dk.p2e.blanket.form.handler.StatusHandler;
import dk.p2e.blanket.form.handler.StatusStylingHandler;
import dk.p2e.blanket.form.i18n.Translator;
import dk.p2e.blanket.form.objects.DefinitionRelation;
import dk.p2e.blanket.form.objects.PageSelector;
import dk.p2e.blanket.form.objects.Status;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;

import java.util.Vector;

/**
 * FieldSystemStatus differs from regular status fields in several ways 1) It
 * sets StatusSetBy and StatusSetAt when the status is changed 2) It sets
 * CompletedAt/CompletedBy when a final status is reached.
 */
public class FieldSystemStatus extends FieldLookup {

    public FieldSystemStatus() {
        editField = true;
        showField = true;
        isStandard = true;
        isSearchable = true;
        isTypeReference = true;
        PageID = PageSelector.SYSTEMPAGE;
        lookupTablename = DbNames.FORMSTATUS;
        lookupKeyName = "StatusID";
        lookupValueExpression = "Status";
    }
    String tablename = ""; //TODO: Duplicate
    Security s; //TODO: Duplicate

    @Override
    public void initialize(Command c, Security s) {
        super.initialize(c, s);
        this.s = s;
        // A positive FieldConfig1 hides the status on show.
        if (Parser.getInteger(FieldConfig1) > 0) {
            showField = false;
        }
    }

    @Override
    protected void setLookupWhere(Security s) {
        // Used in extended fields
    }

    @Override
    public String renderItemShow() {
        displaySateliteOverwriteWarning();
        return super.renderItemShow();
    }

    @Override
    public String renderItemEdit() { // TODO: Constraint on Status...
        displaySateliteOverwriteWarning();
        isInputGroup = true;
        // Edit shows only the statuses StatusHandler allows from the current one, plus the flow
        // diagram input.
        return StatusHandler.getAvailableStatusSelector(c, s, c.fields) + " "+ElementCommand.getFlowDiagramInput(c);
    }

    /**
     * Checks if the status is controlled by the master and the user can not
     * actually change the data.
     */
    private void displaySateliteOverwriteWarning() { //TODO: Duplicate?
        // Display warning on satelitte
        if (Policy.serverSateliteMaster && c.getDefinition().DoSatelite) {
            Status status = c.getStatus();
            if (status != null && status.isSateliteMasterLocked()) {
                c.getSharedContent().appendHeaderMessageCode("This record is currently handled by the satelite server");
                if (c.itemEdit) {
                    c.getSharedContent().appendHeaderMessageCode("Warning: Changes will be overwritten when data is synchronized again");
                }
            }
        }
    }

    /**
     * Used to handle row styling for list and export
     *
     * @return
     */
    @Override
    public String renderItemList() {
        // Side effect: the status picks the CSS class for the whole list row.
        c.listRowClassName = StatusStylingHandler.getStyleName(FieldValue);
        return getTranslation(FieldValue);
    }

    @Override
    public String renderItemSearchField(int i) {
        return getSelectBox(HttpNames.QUERY_VALUE_PREFIX + i, "", getLookupItemsSql(""), true, SELECTOR_LIST_DROPBOX);
    }

    @Override
    protected String getLookupItemsSql(String filter) {
        // Statuses are scoped to the current interface (SagID), plus the command's status filter
        // if any.
        lookupWhere = "WHERE SagID=" + c.SagID;
        String statusFilter = c.getStatusFilter(); // This can be tricky in relation to flow diagrams: Init/Completed must be visible to be meaningfull... Forcing it here...
        if (!statusFilter.isEmpty()) {
            lookupWhere += " AND " + statusFilter;
        }
        return super.getLookupItemsSql(filter);
    }

    @Override
    public void setFieldValueToDefault(Security security) {
        // Starts from the definition's initial status; user property defaults may override it.
        int initialStatusID = c.getDefinition(c.SagID).INITIALSTATUSID; // Use definition so StatusID is known at all time
        if (checkAndSetUserProperties(security)) {
            initialStatusID = Parser.getInteger(FieldValue);
        }
        setFieldValue(initialStatusID);
        newStatusID = initialStatusID;
        // Registers the status with the command so later steps know the new record's status.
        c.setInitialStatus(newStatusID); // Set future status
        needsDatabaseUpdate = true;
    }
    int newStatusID = 0;

    @Override
    public void handleReadOnly(Security s) {
        if (IsReadonly) {
            editField = false;
        }
    }

    @Override
    public boolean updateValue(String newValue) {
        newValue = translateInputValue(newValue);
        if (Parser.isEmpty(newValue)) {
            return false;
        }
        String oldValue = FieldValue;
        // The parent update is applied first so a disallowed transition can be reverted to the old
        // value.
        boolean validation = super.updateValue(newValue);
        newStatusID = Parser.getInteger(newValue);
        if (!StatusHandler.allowNewStatus(c, newStatusID)) { // Revert
            FieldValue = oldValue;
            needsDatabaseUpdate = false;
            validation = false;
        }
        // Obtain fallback
        if (Parser.isEmpty(FieldValue)) {
            needsDatabaseUpdate = false;
            FieldValue = "" + c.getDefinition().INITIALSTATUSID;
            if (Parser.isEmpty(FieldValue)) {
                FieldValue = "" + DbConnection.dLookupInt("StatusID", DbNames.FORMSTATUS, "SagID=" + c.SagID, c.getConnection());
            }
        }
        if (validation && needsDatabaseUpdate) {
            // Status change handling runs only for an allowed change that is to be saved.
            c.changeStatus(Parser.getInteger(oldValue), Parser.getInteger(FieldValue)); //Inline handling of statuschange
        }
        return validation;
    }

    /**
     * Status must be PREVIOUSLY CREATED within the CONTEXT of THIS
     * InterfaceID
     *
     * @param newValue
     * @return
     */
    @Override
    public String reverseLookup(String newValue) {
        Systemout.printsql("Performing reverse lookup on '"+newValue+"' needed");
        if (!newValue.equals("")) {
            // The status name is escaped; the lookup is limited to statuses of this interface.
            String where = "Status='" + DbConnection.escapeSQL(newValue) + "' AND SagID=" + c.SagID;
            newValue = DbConnection.dLookup("StatusID", DbNames.FORMSTATUS, where, c.getConnection());
            if (newValue == null) {
                if (Policy.lookupIgnoreErrors) {
                    newValue = "";
                } else {
                    this.ErrorMessage = "Reverse lookup failed for: " + where;
                }
            }
        }
        return newValue;
    }

    /**
     * Field needs a change of CompletedAt when changing the status Need to
     * check how this value can be set now when the time is not available
     *
     * @param tablename
     * @return
     */
    @Override
    public String getUpdateSQL(String tablename) {
        String statusChangeProperties = "";
        // Get the (new) status that may have been set earlier in the validatemodule()
       
        if(newStatusID > 0) {
            // Final and hidden flags are set here and consumed later by
            // getSqlUpdateDatabaseRecords, so this must run first.
            Status newStatus = c.getStatus(c.SagID, newStatusID);
            if(newStatus !=null) {
                if (newStatus.isFinal()) {
                    isValueUpdateTable = true; // no lock check
                    doFinal = true;
                }
                if (newStatus.isHidden() && Policy.allowRecursiveDelete) { // Config to avoid hidden-hierachic complete removal
                    isValueUpdateTable = true; // no lock check
                    doHidden = true;
                }
                if (needsDatabaseUpdate) {
                    // StatusSetBy/StatusSetAt are only stamped when the status actually changed.
                    statusChangeProperties = ", StatusSetBy=" + s.getUserID() + ", StatusSetAt=" + DbConnection.DB_TIMESTAMP;
                }
                return super.getUpdateSQL(tablename) + statusChangeProperties;
            }
        }
         // If no record exist - perhaps new
        if(Parser.isEmpty(FieldValue)) {
            FieldValue = c.getDefinition(c.SagID).INITIALSTATUSID+"";
        } else if(!Parser.isInteger(FieldValue)) {
            return "";
        }

        return super.getUpdateSQL(tablename);
    }

    boolean doFinal = false;
    boolean doHidden = false;

    @Override
    public Vector getSqlUpdateDatabaseRecords(Security s, Command c) {
        Vector statements = new Vector();
        if (doFinal) {
            // CompletedAt IS NULL keeps the first completion time when a record reaches a final
            // status again.
            String updateIfNotCompleted = "UPDATE " + c.tablename + " SET CompletedAt=" + DbConnection.DB_TIMESTAMP + ", CompletedBy='" + s.getUserID() + "'"
                    + " WHERE CompletedAt IS NULL AND DataID=" + c.DataID;
            statements.add(updateIfNotCompleted);
        }
        if (doHidden) {
            // Hidden status cascades updates to related child records through DefinitionRelation.
            Vector childUpdates = DefinitionRelation.getAllSqlUpdates(c, c.SagID, c.DataID);
            statements.addAll(childUpdates);
        }
        return statements;
    }

    @Override
    public String getTranslation(int LookupId, String name) {
        if (c.useI18N) {
            return Translator.getStatus(LookupId, c.getLanguageID());
        } else {
            return name;
        }
    }

    /**
     * Set where clause to prevent showing inactive nodes in status selectboxes
     *
     * @param SagID
     */
    public void setWhere(int SagID) {
        lookupWhere = "WHERE SagID=" + SagID + " AND IsActive=1";
    }

    /**
     * @return Used when elementary = save
     */
    @Override
    public String getSqlUpdateDefinitions() {
        // A positive initial status needs no reset; otherwise NULL statuses are set to that value
        // (0 or below).
        int defaultStatusID = c.getDefinition().INITIALSTATUSID;
        if (defaultStatusID > 0) {
            return null; // Default is set - no need for reset: False is fine...
        } else {
            return "UPDATE " + c.tablename + " SET StatusID = " + defaultStatusID
                    + " WHERE StatusID IS NULL;";
        }
    }

}
