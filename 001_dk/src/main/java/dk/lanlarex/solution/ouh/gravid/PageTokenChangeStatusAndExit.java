/*
 * Maps a numbered action parameter to a configured target status and message. It updates the
 * current record's status unless a dry-run parameter is present, and returns the message as the
 * page body. In an impersonated session the record comes from the interface token; otherwise it
 * comes from the command or, when the command has no IDs, from the user's last bookmarks.
 * getConfigurations must run before the status check because it sets changeStatusID and message.
 */
package dk.lanlarex.solution.ouh.gravid;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.objects.InterfaceToken;
import dk.p2e.blanket.form.view.FormViewSingleDatasave;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.Parser;

import java.util.Hashtable;

/**
 this codeunit changes the record status according to the selected action and displays a configured message
 */
public class PageTokenChangeStatusAndExit extends CodeunitPagecontent {

    /**
     * Action number from 1 to the configured OptionCount; it selects which StatusID-n and
     * Message-n entries apply.
     */
    static final String PARAMETER_ACTION = "ActionSelected";
    /**
     * The presence of this parameter alone turns on dry run; its value is ignored.
     */
    static final String PARAMETER_TEST = "DryRun";

    int changeStatusID;
    String message;
    static final int INVALID_STATUS = -1;

    public PageTokenChangeStatusAndExit() {
        super();
    }

    public String execute(Command c, Security user, Hashtable parameters) {
        this.displaySimpleMenu = false;

        // get parameters
        int actionSelected = Parser.getInteger(parameters.get(PARAMETER_ACTION));
        boolean doChangeStatus = !parameters.containsKey(PARAMETER_TEST);

        getConfigurations(actionSelected);

        if (user.isImpersonation()) {
            // get interfaceToken obj
            InterfaceToken token = user.getInterfaceToken();

            // change status
            c.initialize(token.getSagID(), token.getDataID());
            if (changeStatusID != INVALID_STATUS && doChangeStatus) {
                updateStatus(c, user, token.getSagID(), token.getDataID(), changeStatusID);
            }
            // return dynamic message
            return message;

        } else {
            // pageToken version

            // required default params
            if (c.SagID == 0 || c.DataID == 0) {
                // When the command carries no record, the last case and record from the user's
                // bookmarks are used.
                c.SagID = user.bookmarks.getLastSagID();
                c.DataID = user.bookmarks.getLastDataID();
                c.initialize();
            }

            // change status
            if (changeStatusID != INVALID_STATUS && doChangeStatus) {
                updateStatus(c, user, c.SagID, c.DataID, changeStatusID);
            }

            // return dynamic message
            return message;
        }
    }

    private void getConfigurations(int actionSelected) {
        int optionCount = Parser.getInteger(getConfigurationValue("OptionCount", "2"));
        // The valid range is 1 to OptionCount: with the default 2, action 2 reads StatusID-2,
        // while 0, negatives or 3 give the error message and INVALID_STATUS. A valid action with
        // no StatusID-n configured yields 0, which updateStatus logs as an error instead of
        // updating.
        if (actionSelected <= optionCount && actionSelected > 0) {
            changeStatusID = Parser.getInteger(this.getConfigurationValue("StatusID-" + actionSelected, "0"));
            message = this.getConfigurationValueI18N("Message-" + actionSelected, "Succes: The record has been updated");

        } else {
            changeStatusID = INVALID_STATUS;
            message = getConfigurationValueI18N("MessageError", "Ups ... we encountered an error ")
                    + "<p>(" + PARAMETER_ACTION + " = " + actionSelected + ")</p>";

        }

    }

    /**
     * SagID and DataID only appear in the error text; the update works from the command, which
     * must already be initialized for the target record.
     */
    private void updateStatus(Command command, Security security, int SagID, int DataID, int StatusID) {

        if (StatusID > 0) {
            FormViewSingleDatasave.updateDataStatus(command, security, StatusID);
        } else {
            EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "No valid status defined [" + SagID + "," + DataID + "]", null, null);
        }

    }
}
