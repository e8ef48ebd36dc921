/*
 * Page token that sets the current record to a configured status and returns a configured message
 * as page content. Under impersonation the record comes from the interface token. Otherwise it
 * comes from the command, falling back to the last bookmarked record when SagID or DataID is zero.
 * A StatusID of zero or less is logged as an error and nothing is updated.
 */
package dk.p2e.blanket.solution.gravidskema;

import dk.p2e.blanket.codeunit.CodeunitPagecontent;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.objects.InterfaceToken;
import dk.p2e.blanket.form.view.FormViewSingleDatasave;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.Parser;

import java.util.Hashtable;

/**
 * Pagetoken designed to change the status of the current record, using an interface token when impersonated
 */
public class PageTokenChangeStatusAndExit extends CodeunitPagecontent {
    
    int changeStatusID;
    String message;
    
    public String execute(Command c, Security s, Hashtable tokenParameters) {     
        this.displaySimpleMenu = false;
        if(s.isImpersonation()==true)  {
            InterfaceToken token = s.getInterfaceToken();
            // The command is reinitialized to the token's record, because updateDataStatus takes
            // only c and s and reads the record from c.
            c.initialize(token.getSagID(), token.getDataID());
            getConfigurations();
            updateStatus(c, s, token.getSagID(), token.getDataID(), changeStatusID);
            return message;
        } else {
            if(c.SagID==0 || c.DataID==0) {
                //SagID or DataID not known
                //use last page
                c.SagID = s.bookmarks.getLastSagID();
                c.DataID = s.bookmarks.getLastDataID();
                c.initialize();
            }
            getConfigurations();
            updateStatus(c, s, c.SagID, c.DataID, changeStatusID);
            return message;
        }
    }
    
    private void getConfigurations() {
        // With the default of 0, an unconfigured token updates nothing and logs an error.
        changeStatusID = Parser.getInteger(getConfigurationValue("StatusID", "0"));
        message = getConfigurationValueI18N("Message", "Succes: The record has been updated");
    }
    
    private void updateStatus(Command c, Security s, int SagID, int DataID, int StatusID) {
        // SagID and DataID are used only in the error text; the update itself works on the record
        // held by c.
        if(StatusID>0) {
            FormViewSingleDatasave.updateDataStatus(c, s, StatusID);
        } else {
            EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "No valid status defined "+"["+SagID+","+DataID+"]", null, null);
        }
    }
}
