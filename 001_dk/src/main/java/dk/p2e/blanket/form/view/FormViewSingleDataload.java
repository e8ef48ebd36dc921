/*
 * Loads a form record's data without rendering it, calling the codeunit's beforeSelectItem hook
 * first when the form and the global policy both allow it. loadData initialises with empty
 * parameters. loadDataAgain skips initialisation and only refreshes StatusID from the command, so
 * it relies on an earlier loadData on the same instance. Errors are logged, not thrown.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.logging.EventHandler;

import java.util.Hashtable;

public class FormViewSingleDataload extends FormViewSingle {

	public void loadData(Command command, Security security) {
		initialize(command, security, new Hashtable());
		try {
			if( formCodeunitActive && Policy.integrationInvokeCodeunit ) formCodeunit.beforeSelectItem();
			collectData(true);	
		} catch (Exception e) {
			EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Error loading data", this, e, security.getUserID());
		}
	}
	
	public void loadDataAgain(Command command) {
		this.StatusID = command.StatusID;
		try {
			if( formCodeunitActive && Policy.integrationInvokeCodeunit ) formCodeunit.beforeSelectItem();
			collectData(true);	
		} catch (Exception e) {
			EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Error loading data (again)", this, e);
		}
	}

}
