/*
 * Writes form records. updateData changes an existing record, insertData creates one, and the
 * static updateDataStatus changes only the status by passing a single status parameter. Both write
 * paths collect the record, apply the request values and then write. Between these steps they fire
 * the beforeSelectItem, beforeChangeItem, beforeUpdateItem and afterUpdateItem hooks, but only
 * when codeunits are active on this instance, on the form and in the global policy. Any failure is
 * logged and turns into a false return.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.logging.EventHandler;

import java.util.Hashtable;

public class FormViewSingleDatasave extends FormViewSingle {
	public boolean updateData(Command command, Security security, Hashtable parameters) {
		// Parameters are not passed to initialize; request values are applied later by
		// updateFormValues and update.
		initialize(command, security, null);
		try {
			if( codeunitActive ) if( formCodeunitActive && Policy.integrationInvokeCodeunit ) formCodeunit.beforeSelectItem();
			collectData(false);
			// Fields missing from the parameters are disabled after the stored record is collected
			// and before request values are applied, so a partial request does not touch the other
			// fields.
			if( partialUpdates ) disableMissingFields(parameters);
			if( codeunitActive ) if( formCodeunitActive && Policy.integrationInvokeCodeunit ) formCodeunit.beforeChangeItem();
			updateFormValues(parameters);
			if( codeunitActive ) if( formCodeunitActive && Policy.integrationInvokeCodeunit ) formCodeunit.beforeUpdateItem();
			update(parameters);
			if( codeunitActive ) if( formCodeunitActive && Policy.integrationInvokeCodeunit ) formCodeunit.afterUpdateItem();
			return true;
		} catch (Exception ex) {
			EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Data update failed", this, ex, security.getUserID());
			return false;
		}
	}
	
	/**
	 * These defaults feed the shorter overloads, so changing them affects every caller of those
	 * overloads.
	 */
	public static boolean defaultPartialUpdate = true;
	public static boolean defaultDisableCodeunit = false;
	
	/**
	 * Change data status in database
	 * @param command - current record from request
	 * @param security - security for current session
	 * @param newStatusID - new status to use in records
	 * @return boolean status for update operation 
	 */
	public static boolean updateDataStatus(Command command, Security security, int newStatusID) {
		return updateDataStatus( command, security, newStatusID, defaultDisableCodeunit, defaultPartialUpdate );
	}

	public static boolean updateDataStatus(Command command, Security security, int newStatusID, boolean disableCodunit) {
		return updateDataStatus( command, security, newStatusID, disableCodunit, defaultPartialUpdate );
	}

		/**
		 * Creates a new instance for each call, with parameterNameSTATUS as the only parameter.
		 * The flags are set before updateData because that call reads them.
		 */
		public static boolean updateDataStatus(Command command, Security security, int newStatusID, boolean disableCodunit, boolean partialUpdate) {
		FormViewSingleDatasave update = new FormViewSingleDatasave();
		Hashtable parameters = new Hashtable();
		parameters.put( parameterNameSTATUS, ""+newStatusID );
		if( disableCodunit )
			update.disableCodeunits();
		if( partialUpdate )
			update.enablePartialUpdates();
			
		boolean changeOk = update.updateData(command, security, parameters);
		// This logs a second event, without source or exception, on top of the one updateData
		// already logged.
		if( !changeOk )
			EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Error changing status [" + command.SagID + "," + command.DataID + "]", null, null);
		
		return changeOk;
	}
	
	/**
	 * Both flags start true. They are only read during updateData and insertData, so any change
	 * must come before those calls.
	 */
	private boolean partialUpdates = true;
	private boolean codeunitActive = true;

	public void enablePartialUpdates() {
		this.partialUpdates = true;
	}

	public void disablePartialUpdates() {
		this.partialUpdates = false;
	}

	public void disableCodeunits() {
		this.codeunitActive = false;
	}

	public boolean insertData(Command command, Security security, Hashtable parameters) {
		initialize(command, security, null);
		try {
			// The database row is created first, and its ID is stored in command.DataID before any
			// hook or collection step runs.
			command.DataID = insertDatabaseRecord();
			if( codeunitActive ) if( formCodeunitActive && Policy.integrationInvokeCodeunit ) formCodeunit.beforeSelectItem();
			// New records are collected from the parameters, and this path has no partial-update
			// step.
			collectDataNew(parameters);
			if( codeunitActive ) if( formCodeunitActive && Policy.integrationInvokeCodeunit ) formCodeunit.beforeChangeItem();
			updateFormValues(parameters);
			if( codeunitActive ) if( formCodeunitActive && Policy.integrationInvokeCodeunit ) formCodeunit.beforeUpdateItem();
			update(parameters);
			if( codeunitActive ) if( formCodeunitActive && Policy.integrationInvokeCodeunit ) formCodeunit.afterUpdateItem();
			return true;
		} catch (Exception ex) {
			EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Data insert failed", this, ex, security.getUserID());
			return false;
		}
	}
	
}
