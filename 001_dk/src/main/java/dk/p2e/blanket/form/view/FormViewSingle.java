package dk.p2e.blanket.form.view;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.CommandFactory;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.SecurityFactory;
import dk.p2e.blanket.form.SharedContentBuilder;
import dk.p2e.blanket.form.SynchronizeForm;
import dk.p2e.blanket.form.UserMessageException;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.system.FieldSystemCaptchaCheck;
import dk.p2e.blanket.form.handler.HistoryLog;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.form.objects.PageSelector;
import dk.p2e.blanket.form.objects.Status;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.blanket.html.Element;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.ElementContent;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.MenuBuilder;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.blanket.logging.ItemHistory;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;
import dk.p2e.util.Systemout;
import dk.lanlarex.lucene.index.DataProcessStore;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class FormViewSingle extends FormView
{
	// Instance attributes
	int StatusID;
	Hashtable parametersOrg=null;

	// Page selector styles
	static final int PAGER_DEFAULT = 0; // use setup
	static final int PAGER_TABS_TABLE = 1;
	static final int PAGER_TABS_JQUERY = 2;
	static final int PAGER_SECTION = 3;

	/*
	 * Initialization
	 */
	protected void initialize(Command command, Security security, Hashtable parameters)
	{
		// Save if initing at first level
		if (parametersOrg == null) parametersOrg = parameters;

		// Setup global data
		command.fields = fields;
		this.command = command;
		this.security = security;
		conn = command.getConnection();
		SagID = command.SagID;
		StatusID = command.StatusID;
		formProperties = command.getDefinition(SagID);

		// Prepare code units and custom field handling
		loadCodeunit(parameters);
		command.clearSharedContent();

		// Parse fields
		parseFeltDefinition(); // Parse user rights, configure and setup fields
		// A user with no write access on a form whose status is not an endstate is moved to show
		// mode (COMMAND 1) instead of edit.
		if (command.itemEdit && !fields.hasAnyWriteAccess())
		{
			String table = command.getDefinition().getDbTableName();
			// Reads IsEndstate of the item's current status by joining the item table with
			// formstatus on StatusID.
			int IsStatusEndstate = DbConnection.dLookupInt("formstatus.IsEndstate", table + " JOIN formstatus ON formstatus.StatusID = " + table + ".StatusID", table + ".DataID=" + command.DataID, conn);
			if (IsStatusEndstate == 0)
			{
				command.itemEdit = false;
				command.COMMAND = Command.COMMAND_SHOW;
			}
		}
		parseDependencies(); // Admin optional field dependencies
	}

	/*
	 * Main method, controls flow
	 */
	public StringBuilder showForm(Command command, Security security, Hashtable parameters)
	{
		String errorMessage = "";
		initialize(command, security, parameters);

		/*
		 * Check input
		 */
		if (!this.fields.anyFieldsLoaded)
			return this.handleExceptionSecurity(command.language.ErrorPermissionDenied);

		/*
		 * Collect and complete data from database and checking security
		 */
		try
		{
			// Order matters: data must be loaded before the final status check reads StatusID, and
			// the impersonation check needs the DataID set by a possible insert.
			handleDataCollection(parameters);
			handleStatusFinal();
			handleImpersonation();
			handleDataPreProcessing(parameters);
		} catch (Exception e)
		{
			// On a response, a load error becomes a message that is shown after the update attempt
			// instead of ending the request.
			if (!command.itemResponse)
				return new StringBuilder(handleException(e, command.language.ErrorReadingItem));
			else
				errorMessage = ElementContent.wrapFormMessageError(e.getMessage());
		}

		/*
		 * Handle update
		 */
		if (command.itemResponse)
		{
			try
			{
				if (this.formCodeunitActive)
					this.formCodeunit.beforeChangeItem();
				updateFormValues(parameters);
				if (this.formCodeunitActive)
					this.formCodeunit.beforeUpdateItem();
				try
				{
					update(parameters);
					if (this.formCodeunitActive)
						this.formCodeunit.afterUpdateItem();

					// A successful update returns the redirect view at once, so the render and
					// bookmark steps below run only when the update failed or when no update was
					// sent.
					return showFormAfterUpdate(parameters);

				} catch (Exception e)
				{
					errorMessage = handleException(e, command.language.ErrorSavingItem).toString();
				}
			} catch (UserMessageException umex)
			{
				// No event log
				errorMessage = ElementContent.wrapErrorMessage(umex.getMessage());

			} catch (Exception e)
			{
				errorMessage = ElementContent.wrapErrorMessage(command.language.ErrorUpdatingItem);
				EventHandler.addEventSolutionWarning(command.language.ErrorUpdatingItem, command, this, e, security.getUserID());
			}
		}

		/*
		 * Render Form detail layout
		 */
		if (command.itemMode)
		{
			try
			{
				if (this.formCodeunitActive)
					this.formCodeunit.beforeRenderItem();
				renderForm();
				updateAccesslog();
			} catch (Exception e)
			{
				errorMessage = handleException(e, command.language.ErrorRenderingItem).toString();
			}
		}

		/*
		 * Bookmarks
		 */
		handleBookmarks();

		/*
		 * Build standard template layout
		 */
		if (command.COMMAND == Command.COMMAND_SAVE)
			return buildAndSavePage();
		else
			return buildPage(errorMessage);
	}

	/*
	 * Collect form data
	 */
	protected void handleDataCollection(Hashtable parameters) throws Exception
	{
		// Insert record
		if (command.itemCreate)
		{
			command.DataID = insertDatabaseRecord();
			if (security.isInterface())
				security.updateInterfaceTokenReference(command.DataID);
		}
		// Collect data
		if (command.itemMode)
		{
			if (this.formCodeunitActive)
				this.formCodeunit.beforeSelectItem();

			if (command.itemCreate)
				collectDataNew(parameters);
			else
				collectData(false);

			handleReadonly();
		}
	}

	/*
	 * Handle Readonly editmode for Status Endstates
	 */
	protected void handleReadonly()
	{
		if (command.itemEdit)
		{
			for (int i = 0; i < fields.size(); i++)
			{
				Field field = (Field) fields.elementAt(i);
				field.handleReadOnly(security);
			}
		}
	}

	/*
	 * Disable editing of all fields but StatusID for final statuses
	 */
	protected void handleStatusFinal() throws Exception
	{
		if (command.itemEdit && Policy.doStatusFinalDisableEditing)
		{
			// StatusID is read from the loaded field values, so this runs after
			// handleDataCollection.
			int StatusID = Parser.getInteger((fields.getElementByFieldName("StatusID")).FieldValue);
			if (StatusID > 0)
			{
				Status status = command.getStatus(command.SagID, StatusID);
				if (status != null && status.isFinal())
				{
					for (int i = 0; i < command.fields.size(); i++)
					{
						Field f = (Field) command.fields.elementAt(i);
						if (!f.FieldName.equals("StatusID"))
							f.editField = false;
					}

					// Reloads the values after editField is cleared, so the loaded values match
					// the new edit flags.
					collectData(false);
				}
			}
		}
	}

	/*
	 * Verify Data Access for impersonation like Webinterface and Captcha access
	 */
	protected void handleImpersonation() throws Exception
	{
		if (security.isImpersonation())
		{
			// Get revision for token
			int revision = 0;
			// Only when the token is tied to a revision; otherwise revision 0 is checked.
			if (security.checkInterfaceTokenRevision())
				revision = command.getItemRevision();

			// Check Webinterfce token
			if (!security.checkInterfaceToken(command.SagID, command.DataID, revision, command.COMMAND))
			{
				// Subform fallback: without a token for this item, access is granted only when
				// every referenced "_new" link points to an item with a token, and then a sub
				// token is added for this item.
				if (!isValidImpersonationSubformNew())
					throw new Exception("Illegal access via webinterface");
				else
					security.addSubInterfaceToken(command.SagID, command.DataID);
			}

			// Create Captcha field
			if (security.isCaptchSession())
			{
				FieldSystemCaptchaCheck captcha = new FieldSystemCaptchaCheck(command, security);
				captcha.QuestionOrder = 1;
				fields.add(captcha);
			}

			// Update StatusID
			if (command.itemResponse && !command.flagSubform)
			{
				handleUpdateStatus(security.getInterfaceChangeStatusID());
				// The status sent by the client is dropped so the status set by the interface is
				// the one saved.
				if (parametersOrg.containsKey(parameterNameSTATUS))
					parametersOrg.remove(parameterNameSTATUS);
			}
		}
	}

	/*
	 * Verify Subform link via the tokens of the referenced items
	 */
	private boolean isValidImpersonationSubformNew()
	{
		if (!security.allowSubInterfaceTokens())
			return false;

		boolean hasSubform = false;
		// Every entry visited is removed from parametersOrg, including names without the "_new"
		// suffix, so the original parameters are empty after the loop unless it returns early.
		Iterator it = parametersOrg.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry pair = (Map.Entry) it.next();
			String name = (String) pair.getKey();

			// Webinterface iframe entry link is allowed
			if (name.endsWith(HttpNames.NEW_POSTFIX))
			{
				// Takes the part after the first "_": a key "x_Field_new" gives "Field". A name
				// with no "_" throws ArrayIndexOutOfBoundsException.
				String fieldName = name.split("_")[1];
				Field field = command.fields.getElementByFieldName(fieldName);
				if (field.isTypeReference)
				{
					int subformSagID = command.getDefinition(field.FieldConfig1).FORMID;
					int subformDataID = Parser.getInteger((String) pair.getValue());
					Systemout.println("Impersonation check on link in " + fieldName + " pointing to [" + subformSagID + "," + subformDataID + "]");
					if (!security.checkInterfaceToken(subformSagID, subformDataID, 0, command.COMMAND))
						return false;
					// The requested item must itself hold the link to the referenced item
					if (Parser.getInteger(field.FieldValue) != subformDataID)
						return false;

					hasSubform = true;
				}
			}

			it.remove();
		}
		// False when no reference link was found, so a request without a subform link is refused.
		return hasSubform;
	}

	/*
	 * Handle Status update after impersonation
	 */
	protected void handleUpdateStatus(int newStatusID)
	{
		if (newStatusID != 0)
		{
			Field status = fields.getElementByFieldName("StatusID");
			if (status != null)
			{
				int oldStatusID = Parser.getInteger(status.FieldValue);
				if (newStatusID != oldStatusID)
					status.updateValue("" + newStatusID);
			}
		}
	}

	/*
	 * Custom field handling method
	 */
	protected void handleDataPreProcessing(Hashtable parameters) throws Exception
	{
	}

	/*
	 * Add fast user access in recent items
	 */
	protected void handleBookmarks()
	{
		try
		{
			if (security.isNormalUser())
			{
				if (Policy.doRecentItemsBookmarks && !command.itemCreate)
					security.bookmarks.addItem(command, getResume());
			}
		} catch (Exception ex) // Avoid null pointer exceptions
		{
		}
	}

	/*
	 * Handle possible redirect after Item update
	 */
	private StringBuilder showFormAfterUpdate(Hashtable parameters)
	{
		int saveOption = Parser.getInteger((String) parameters.get(HttpNames.UPDATE_ACTION));
		if (command.flagSubform)
		{
			// A subform closes itself and updates its parent unless refresh, add more, show or
			// edit was chosen.
			if (saveOption == updateSubRefresh)
				return showFormEditAfterUpdate();

			else if (saveOption == updateSubNewMore)
				return showFormCreateAfterUpdate();

			// Other options than show and edit close the subform
			else if (saveOption != updateActionShow && saveOption != updateActionEdit)
				return new StringBuilder(ScriptElements.closeAndUpdateParent());
		}

		command.requireScriptReset();

		// Custom code in Form Codeunit
		if (formCodeunitActive && this.formCodeunit.afterUpdateRedirectActive())
			return new StringBuilder(formCodeunit.afterUpdateRedirectContent());

		// An impersonation session that has ended, or a list redirect under impersonation, gives
		// the interface success message instead of the list.
		if (security.isImpersonation() && (endImpersonationSession(saveOption) || saveOption == updateActionList))
			return showFormEndImpersonationAfterUpdate();

		if (command.itemEditAgain)
			return showFormEditAfterUpdate();

		// Normal after update handling
		switch (saveOption)
		{
			case updateActionList :
				return showFormListAfterUpdate();

			case updateActionShow :
				return showFormShowAfterUpdate();

			case updateActionEdit :
				return showFormEditAfterUpdate();

			case updateSubRefresh :
				return showFormEditAfterUpdate();

			case updateSubNewMore :
				return showFormCreateAfterUpdate();

			default :
				return showFormListAfterUpdate();
		}
	}

	/*
	 * Stop a session if the wizard is closed or finished
	 */
	protected boolean endImpersonationSession(int saveOption)
	{
		return (security.doEndImpersonationSession() && !command.flagSubform && saveOption != updateActionEdit);
	}

	/*
	 * Impersonation response, Webinterface redirect
	 */
	private StringBuilder showFormEndImpersonationAfterUpdate()
	{
		security.flagSessionTermination = true;
		return new StringBuilder(command.getInterfaceSuccesMessage(security.getInterfaceName()));
	}

	/*
	 * After create redirect (multiupdatenew)
	 */
	private StringBuilder showFormCreateAfterUpdate()
	{
		Command itemCommand = CommandFactory.getNewCommand(command);
		FormViewSingle table = new FormViewSingle();

		itemCommand.flagSubform = command.flagSubform;
		itemCommand.getSharedContent().appendHeaderMessageCode(command.language.WarningRecordCopy + " (" + command.DataID + ")");
		itemCommand.getSharedContent().setStickyMessage();

		// Copy the non-empty values of non-system, non-calculated fields into the new item
		Hashtable parameters = new Hashtable();
		for (int i = 0; i < fields.size(); i++)
		{
			Field f = (Field) fields.get(i);
			String fv = f.FieldValue;
			// Empty, system and calculated values are skipped; the new item takes the rest through
			// collectDataNew, which reads names ending in "_new".
			if (!Parser.isEmpty(fv) && !f.isSystem && !f.isTypeCalculated)
				parameters.put(f.getFieldName() + HttpNames.NEW_POSTFIX, fv);
		}

		return table.showForm(itemCommand, security, parameters);
	}

	/*
	 * After update redirect
	 */
	private StringBuilder showFormEditAfterUpdate()
	{
		Command itemCommand = CommandFactory.getEditCommand(command);
		FormViewSingle table = new FormViewSingle();

		// Keep the current page
		Hashtable parameters = new Hashtable();
		if (parametersOrg.containsKey(HttpNames.STATE_PAGE))
			parameters.put(HttpNames.STATE_PAGE, (String) parametersOrg.get(HttpNames.STATE_PAGE));

		return table.showForm(itemCommand, security, parameters);
	}
	/*
	 * After update > show mode
	 */
	private StringBuilder showFormShowAfterUpdate()
	{
		Command itemCommand = CommandFactory.getShowCommand(command);
		FormViewSingle table = new FormViewSingle();
		return table.showForm(itemCommand, security, new Hashtable());
	}


	/*
	 * After update > back to List view
	 */
	public StringBuilder showFormListAfterUpdate()
	{
		if (Policy.doRedirectAfterUpdate)
		{
			isRedirect = true;
			urlRedirect = ElementCommand.getShowListRAW(command.SagID);
			return new StringBuilder("");
		}
		else
		{
			Command listCommand = CommandFactory.getListCommand(command, SagID);
			listCommand.listQuery = command.listQuery;
			FormViewList redirect = new FormViewList(listCommand, security);
			return redirect.showList(new Hashtable<>());
		}
	}

	/*
	 * Build the raw output and possible save file
	 */
	private StringBuilder buildAndSavePage()
	{
		// Without a rendered template, a message is returned and saved to the file field as the
		// output.
		StringBuilder result = (output == null ? new StringBuilder(ElementContent.wrapErrorMessage("No valid output was generated by this request")) : output.result());
		handleSaveFile(result);
		return result;
	}

	/*
	 * File handling
	 */
	protected void handleSaveFile(StringBuilder result)
	{
		// Assess that a field fot save file is defined
		Field field = fields.getElementByFieldId(command.getSaveToFieldID());
		if (field != null)
			field.saveOutput(result);
	}

	/*
	 * Build template URI layout compliant view output
	 */
	private StringBuilder buildPage(String errorMessage)
	{
		/*
		 * Initialize
		 */
		StringBuilder page = new StringBuilder(20000);
		if (!command.flagNoLinks)
		{
			// Solution specific head sections and footer text
			SharedContentBuilder.appendSolutionHeaders(command);
			page.append(command.getSharedContent().getHeaderContent());

			// Menu/header controllers
			if (!command.flagNoMenus)
				page.append(MenuBuilder.getItemMenu(command, security));

			// Display wrapper and button section
			page.append(ElementContent.getContentStart());
			page.append(command.getSharedContent().getButtonCode());
			if (this.formCodeunitActive)
				page.append(this.formCodeunit.appendItemPageHead());

			// Error message from update or show
			page.append(errorMessage);
		}

		/*
		 * Build addon elements
		 */
		if (command.itemEdit)
		{
			// Additional possible content
			SharedContentBuilder.appendSolutionEditItem(command);

			// Autosave if activated
			if (Policy.doFormAutosave)
			{
				command.requireScriptValidation = true;
				// One minute less than the session lifetime, so the autosave runs before the
				// session ends.
				page.append(ScriptElements.buildAutosave(Policy.sessionLifetimeMinutes - 1));
			}

			// Inline AJAX check of duplicates
			if (command.getDefinition().DOUNIQUETEST)
			{
				command.requireScriptAjaxLookup = true;
				page.append(ScriptElements.checkUniqueKey(this.fields, this.SagID, command.DataID));
			}
		}

		/*
		 * Header message
		 */
		page.append(command.getSharedContent().getHeaderMessage());

		/*
		 * Form
		 */
		if (command.itemEdit)
		{
			String hidden = command.getSharedContent().hasHiddenFields() ? command.getSharedContent().getHiddenValue() : "";
			// novalidate turns off browser validation, leaving validation to the form's own
			// script.
			page.append("\n<form method='post' action='' novalidate>\n"); // Minimal HTML5 compliance
			page.append(output.result());
			page.append(hidden);
			page.append("</form>\n");
		}
		else
		{
			page.append(output.result());
		}

		/*
		 * Build ending
		 */
		if (!command.flagNoLinks)
		{
			page.append(ScriptElements.buildMeasureTime(command, security.getUserID()));
			// Imports are inserted at the front after the body is built, so they load before all
			// page content.
			page.insert(0, ScriptElements.jsImports(command));

			if (security.isAdministrator())
				page.append(ScriptElements.jsAdminButtons);

			// Add any Status related custom codes
			page.append(command.getStatusCustomCodes());

			// Inline custom stylesheet
			page.append(getCustomStyling());

			// Add any Status related custom code
			if (command.itemEdit)
				page.append(command.getStatusCustomEvent());

			// Custom code in Form Codeunit
			if (this.formCodeunitActive)
				page.append(this.formCodeunit.appendItemPageFoot());

			// ..and time to close
			page.append(ElementContent.getContentEnd());
		}

		/*
		 * Set browser title if needed
		 */
		if (Policy.doItemBrowserTitle && !command.itemCreate)
			page.append(ScriptElements.setBrowserTitle(getResume()));

		/*
		 * Handle save file
		 */
		handleSaveFile(page);

		return page;
	}

	/*
	 * Handle page selection
	 */
	protected String buildPageSelectorClassic()
	{
		if (command.flagNoLinks)
			return "";

		PageSelector ps = command.getPageSelector(SagID);

		// If an entry page is defined use it but only for onload
		if (parametersOrg.containsKey(HttpNames.STATE_PAGE))
		{
			// The page name comes from the request and is placed in a JavaScript string, so it is
			// escaped first.
			String setPage = "ShowPage('" + escapeJavaScriptString((String) parametersOrg.get(HttpNames.STATE_PAGE)) + "');";
			command.getSharedContent().addOnLoadCode(setPage);
		}

		return ps.renderPageSelector(command, false);
	}

	/*
	 * Encode a value for use inside a single quoted JavaScript string
	 */
	private static String escapeJavaScriptString(String value)
	{
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray())
		{
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '_' || c == '-' || c == '.')
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}

	/*
	 * Handle page selection
	 */
	protected String buildPageSelectorJQuery()
	{
		if (command.flagNoLinks)
			return "";

		PageSelector ps = command.getPageSelector(SagID);
		return ps.renderPageSelector(command, true);
	}

	/*
	 * Handle section selection
	 */
	protected String buildPageSelectorSection()
	{
		if (command.flagNoLinks)
			return "";

		PageSelector ps = command.getPageSelector(SagID);
		return ps.renderPageSelectorSections(command);
	}

	/*
	 * Checks if the page selector is used
	 */
	protected boolean doPageSelector()
	{
		return (command.itemMode && this.formProperties.DOPAGESELECTOR && !command.flagNoLinks);
	}

	/*
	 * Shared function incl. after insert for 'Add more'
	 */
	protected void collectData(boolean allFields) throws Exception
	{
		ResultSet rs = null;
		StringBuilder sqlWhere = new StringBuilder("");
		sqlWhere.append(command.tablename + ".DataID=" + command.DataID);
		sqlWhere.append(security.getAllowedRecordsSQL(command.getDefinition(SagID), conn)); // Limit access
		// Optional item filter
		if (this.formCodeunitActive && this.formCodeunit.itemFilterActive())
			this.formCodeunit.itemFilterHandler(sqlWhere);

		// SQL query and execute
		StringBuilder sql = new StringBuilder();
		sql.append(collectDataSql(true));
		sql.append(" WHERE ").append(sqlWhere);
		Systemout.printsql(sql);

		boolean foundData = false; // a flag to check if we find data
		try
		{
			rs = conn.createStatement().executeQuery(sql.toString());
			if (rs.next())
			{
				foundData = true;
				for (int i = 0; i < fields.size(); i++)
				{
					Field field = (Field) fields.elementAt(i);
					if (field.isValueSelect)
						field.setFieldValue(rs.getString(field.FieldName));
				}
				// rs.getString may give null, which new StringBuilder rejects; the resulting
				// exception is logged like a failed query and the data counts as found.
				resume = new StringBuilder(rs.getString("Resume"));
			}
		} catch (Exception e)
		{
			EventHandler.addEventSolutionError("Error collecting form data", command, this, e, security.getUserID());
		} finally
		{
			DbClose.close(rs);
		}

		// Handle security or missing data in database
		if (!foundData)
		{
			// Data exists but is not accessible
			int dataExists = DbConnection.dLookupInt("COUNT(DataID)", command.tablename, "DataID=" + command.DataID, conn);
			if (dataExists != 0)
				throw new Exception("The requested data is no longer available");

			// It must just be added from another session then
			dataExists = DbConnection.dLookupInt("COUNT(DataID)", DbNames.SHAREID, "DataID=" + command.DataID, conn);
			if (dataExists != 1)
				throw new Exception("The requested data is no longer available");

			collectDataNew(new Hashtable());
		}
	}

	/*
	 * Gather default and reset values for a new item
	 */
	protected void collectDataNew(Hashtable parameters)
	{
		for (int i = 0; i < fields.size(); i++)
		{
			Field field = (Field) fields.elementAt(i);
			try
			{
				field.doInitialize(this.command, this.security);

				// Reset copied fields values (they exist and are allowed?)
				if (parameters.containsKey(field.getFieldName() + HttpNames.NEW_POSTFIX))
				{
					String value = (String) parameters.get(field.getFieldName() + HttpNames.NEW_POSTFIX);
					field.setFieldValueNew(security, value);
				}
				// the rest of the new fields
				else
				{
					field.setFieldValueToDefault(security);
				}
			} catch (Exception e)
			{
				// A field that fails to set up is hidden so the rest of the form still renders.
				field.showField = false; // Disable field
				EventHandler.addEventSolutionFieldError(command, field, e, security.getUserID());
			}
		}
	}

	/*
	 * Parse field configuration
	 */
	public void parseFeltDefinition()
	{
		this.fields.parseFeltDefinition(security, command, 0);
	}

	/*
	 * Optional field dependencies if defined in fieldDependencies
	 */
	public void parseDependencies()
	{
		for (int i = 0; i < fields.size(); i++)
		{
			Field field = (Field) fields.elementAt(i);
			fields.setDependencyCheck(field);
			field.setupMerge();
		}
	}

	/*
	 * Build new or show item pages
	 */
	protected void renderForm()
	{
		output = command.getTemplate(); // Get the relevant template

		handlePageWrapping(); // Perform confiure of wrapping

		// Render all areas of the form
		renderFormHeader();
		renderFormPager();
		renderFormFields();
		renderFormAction();
		output.fillFinalize();
		renderFormFooter();

		// Flags must be wrapped the same way as the page selector
		if (Policy.doPersonalFlagsOnItems)
			output.insertHeaderCode(security.getFlags(command.SagID, command.DataID));
	}

	/*
	 * Handle pagination of sections
	 */
	protected void handlePageWrapping()
	{
		if (this.formProperties.DOPAGESELECTOR)
			output.doPageWrapping = true;
	}

	/*
	 * Show header section for fomr views
	 */
	protected void renderFormHeader()
	{
		output.fillWrapped("header", "");
		output.fillWrapped("tablename", formProperties.getDisplayName(command.getLanguageID()));
	}

	/*
	 * Show the pager for form views
	 */
	protected void renderFormPager()
	{
		if (doPageSelector())
		{
			// Based on setup
			int pageSelectorStyle = command.getDefinition().PageSelectorTypeID;
			// 0 means the general default style is used; an unknown style adds no page selector.
			if (pageSelectorStyle == PAGER_DEFAULT)
				pageSelectorStyle = Policy.defaultPageSelectorTypeID;

			switch (pageSelectorStyle)
			{
				case PAGER_TABS_TABLE :
					output.fillWrapped("pageselector", buildPageSelectorClassic());
					break;

				case PAGER_TABS_JQUERY :
					output.insertHeaderCode("<script> " +
							"$( function()" + "{ $('#pageTabRoot').tabs(); " + "}); " + "</script>\n" + "<div id='pageTabRoot' class=\"ui-tabs ui-widget ui-widget-content ui-corner-all\">\n");
					output.fillWrapped("pageselector", buildPageSelectorJQuery());
					output.insertFooterCode("\n\n</div>");
					break;

				case PAGER_SECTION :
					output.fillWrapped("pageselector", buildPageSelectorSection());
					break;
			}
		}
		else
		{
			output.fillWrapped("pageselector", "");
		}
	}

	/*
	 * Show footer controls for from views
	 */
	protected void renderFormFooter()
	{
		output.fillWrapped("footer", "");
	}

	StringBuilder customStyling = new StringBuilder();

	/*
	 * Custom styling from field definitions
	 */
	protected String getCustomStyling()
	{
		if (customStyling.length() > 0)
			return Element.getStylesheetInline(customStyling.toString());
		else
			return "";
	}

	/*
	 * Standard fields area.
	 */
	protected void renderFormFields()
	{
		for (int i = 0; i < fields.size(); i++)
		{
			Field field = (Field) fields.elementAt(i);
			try
			{
				// Evaluate field level show conditions
				if (field.showField && !field.hideField && field.dependencyTest(!command.itemEdit))
				{
					field.parseTemplateForItem(security, output);

					// Custom styling must be fetched from active fields only and then
					// placed into its own styling section.
					if (field.HasStyling)
						customStyling.append(field.getSpecialStyling());
				}
				// Handle hide only
				else if (field.showField && field.hideField && command.itemEdit)
				{
					field.parseTemplateHidden(output);
				}
				else
				{
					output.deleteField(field.FieldName);
				}
			} catch (Exception e)
			{
				EventHandler.addEventSolutionFieldError(command, field, e, security.getUserID());
			}
		}
	}

	/*
	 * Show footer controls for form views
	 */
	protected void renderFormAction()
	{
		// Form submit controls
		if (command.itemEdit)
		{
			String updateSection = ElementCommand.getFormReferences(command) + getSubmitButton();
			output.parseMissingOrFillTag("updatesection", updateSection);
		}
		else
		{
			output.deleteField("updatesection");
		}
	}

	protected StringBuilder getSubmitButton()
	{
		StringBuilder buttons = new StringBuilder(1000);
		buttons.append(ElementInput.htmlHidden(HttpNames.UPDATE_ACTION, updateActionList));

		boolean simpleButtons = (command.itemCreate || formProperties.DOAFTERUPDATEVIEW || (command.flagSubform && Policy.doHideSubformMultiSubmit));
		Language l = command.language;
		if (simpleButtons)
		{
			buttons.append(ElementInput.htmlSubmitButtonForm(l.SubmitUpdate, l.ValidateErrorInValues, StyleNames.UPDATE_SUBMIT));
		}
		else
		{
			// Redirect from Subform must be to List
			String updateDefault = command.flagSubform ? l.SubmitUpdate : l.SubmitUpdateList;
			buttons.append(ElementInput.htmlSubmitButtonAction(updateDefault, l.ValidateErrorInValues, updateActionList, StyleNames.UPDATE_SUBMIT_LIST));
			buttons.append(ElementInput.htmlSubmitButtonAction(l.SubmitUpdateShow, l.ValidateErrorInValues, updateActionShow, StyleNames.UPDATE_SUBMIT_SHOW));
			buttons.append(ElementInput.htmlSubmitButtonAction(l.SubmitUpdateEdit, l.ValidateErrorInValues, updateActionEdit, StyleNames.UPDATE_SUBMIT_EDIT));
		}

		if (Policy.doFormButtonCancel)
		{
			String style = simpleButtons ? StyleNames.UPDATE_CANCEL : StyleNames.UPDATE_CANCEL_OPTIONS;
			buttons.append(ElementInput.htmlCancelButtonAction(l.SubmitCancel, style, command.flagSubform));
		}
		if (command.itemCreate && !security.isAnonoumous() && Policy.doItemCreateAddMore)
		{
			// Session variable to give info that this is a mulit post
			if (command.flagSubform)
				buttons.append(ElementInput.htmlHidden(HttpNames.SUBFORM_SESSION, "1"));

			String updateNewDefault = l.SubmitUpdateNewMore;
			buttons.append(ElementInput.htmlSubmitButtonAction(updateNewDefault, l.ValidateErrorInValues, updateSubNewMore, StyleNames.UPDATE_SUBMIT));
		}
		return buttons;
	}

	public static final int updateActionList = 0;
	public static final int updateActionShow = 1;
	public static final int updateActionEdit = 2;
	public static final int updateSubRefresh = 3;
	public static final int updateSubNewMore = 4;

	// =====================================
	// Field data updating
	// =====================================

	/*
	 * Run database updates of fields
	 */
	protected void update(Hashtable parameters) throws Exception
	{
		// Execute SQL
		updateDatabaseRecord();

		// Updates for related functionality
		if (this.formProperties.DOMEASURETIME)
			updateStatusWaiting();
		if (this.formProperties.DOSTATUSLOG)
			updateStatusLog();
		if (this.formProperties.hasStatusActions)
			updateActionLog();
		if (this.formProperties.DOREVISION)
			updateHistorik();
		// Product specific
		if (DataProcessStore.doDataIndexing(command))
			DataProcessStore.addBlobData(command, security, getResume(), revisionXmlData);

		// Notitification system
		if (command.liveMode)
			command.finalizeNotificationSession(getResume());
	}

	/*
	 * Moves submitted parameters to class fields
	 */
	public void updateFormValues(Hashtable parameters) throws Exception
	{
		int NumberOfErrors = 0;
		StringBuilder errorMessages = new StringBuilder();

		// Initialize flags and setup
		if (parameters.containsKey(parameterNameSTATUS))
		{
			int newStatusID = Parser.getInteger(parameters.get(parameterNameSTATUS));
			Status newStatus = command.getStatus(this.SagID, newStatusID);
			if (newStatus != null && newStatus.isSkipValidate())
				command.flagSkipValidate = true;
		}

		// Setup value update variables for each field
		for (int i = 0; i < fields.size(); i++)
		{
			Field field = (Field) fields.elementAt(i);

			// Not all fields are present or data is not allowed
			if (!(parameters.containsKey(field.getFieldName())) && !(field.isValueUpdateTable) && !(field.isValueSilent))
				continue;
			if (!field.editField || !field.dependencyTest(true))
				continue;

			// Prepare field for a database update
			int errors = 0;
			try
			{
				errors = field.updateValuesFromParameter(parameters);
				if (errors > 0)
				{
					NumberOfErrors += errors;
					errorMessages.append(ElementContent.wrapFormUpdateErrorLine(field.getDisplayName() + ": " + field.getValidateErrorMessage()));
					failedFields.add(field.FieldName);
				}
			} catch (Exception e)
			{
				String warning = "Unexpected field error: " + field.FieldName + " [" + field.FeltID + "]";
				EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, warning, null, e);
				NumberOfErrors += 1;
				errorMessages.append(ElementContent.wrapFormUpdateErrorLine(field.getDisplayName() + ": " + "Unexpected error"));
				failedFields.add(field.FieldName);
			}
		}

		// Route to final status (before duplicate check)
		handleStatusRouting(parameters);

		// Check for duplicates
		if (isDuplicate())
		{
			NumberOfErrors += 1;
			errorMessages.append(ElementContent.wrapFormUpdateErrorLine("The record is a duplicate value"));
		}

		// All field errors are gathered and thrown as one alert, so nothing is saved when any
		// field fails.
		if (NumberOfErrors > 0)
			throw new Exception(ElementContent.wrapFormUpdateErrorAlert(NumberOfErrors, errorMessages));
	}

	public void handleStatusRouting(Hashtable parameters)
	{
		try
		{
			Status currentStatus = command.getStatus();
			if (currentStatus == null)
				currentStatus = (command.getStatus(Parser.getInteger(parameters.get(parameterNameSTATUS))));

			if (currentStatus == null)
				currentStatus = (command.getStatus(command.getDefinition().INITIALSTATUSID));

			if (currentStatus != null)
			{
				currentStatus.performRouting(conn, fields);
			}
		} catch (Exception e)
		{
			EventHandler.addEvent(EventHandler.DOMAIN_ENGINE, EventHandler.SEVERITY_WARNING, "Error handling status routing", e);
		}
	}

	/**
	 * Check for duplicates
	 */
	public boolean isDuplicate()
	{
		if (command.getDefinition().DOUNIQUETEST)
		{
			boolean partsFound = false;
			StringBuilder sqlWhereFind = new StringBuilder();

			// Exclude the current item
			sqlWhereFind.append("DataID <> ").append(command.DataID);

			// Add all
			for (int i = 0; i < fields.size(); i++)
			{
				Field field = (Field) fields.elementAt(i);
				if (field.isUniqueKey)
				{
					String fv = DbConnection.escapeSQL(field.FieldValue);
					sqlWhereFind.append(" AND ").append(field.FieldName).append("='").append(fv).append("'");
					partsFound = true;
				}
			}

			// Ignore items in hidden statuses
			sqlWhereFind.append(" AND ");
			sqlWhereFind.append(command.tablename + ".StatusID NOT IN (" + "SELECT formstatus.StatusID FROM formstatus WHERE formstatus.IsHidden=1 AND formstatus.SagID=" + command.SagID + ")");

			// Instant evaluation
			if (partsFound)
			{
				int copyDataID = DbConnection.dLookupInt("DataID", command.tablename, sqlWhereFind.toString(), conn);
				if (copyDataID > 0)
					return true;
			}
		}
		return false;
	}

	/*
	 * Handle disabled fields. Setup by each instance in the
	 * business logic not the control logic
	 */
	public void disableMissingFields(Hashtable parameters)
	{
		for (int i = 0; i < fields.size(); i++)
		{
			Field field = (Field) fields.elementAt(i);
			if (!parameters.containsKey(field.getFieldName()) && !field.isTypeCalculated)
				field.editField = false;
		}
	}

	Vector<String> failedFields = new Vector<String>();

	private void updateDatabaseRecord() throws Exception
	{
		StringBuilder valueList = new StringBuilder();
		Vector<String> updateStatements = new Vector<String>();
		boolean anyUpdates = false;
		boolean recordInsert = false;

		// Warm up if we have no anchor record allready
		if (fields.getElementByFieldName("Revision").getFieldValue().equals("0"))
		{
			// Add record slot in database for this new record
			try
			{
				String insertSql = "INSERT INTO " + command.tablename + " (DataID,Revision,CreatedAt,ModifiedAt,CreatedBy,ModifiedBy) VALUES (" + command.DataID + ", 0, " + DbConnection.DB_TIMESTAMP + ", " + DbConnection.DB_TIMESTAMP + ", " + security.getUserID() + ", " + security.getUserID() + " " + ")";
				conn.createStatement().executeUpdate(insertSql);
				// Only set when this call inserted the row, so a failed transaction deletes only a
				// row created here; a failed insert of an existing row leaves it alone.
				recordInsert = true;
			} catch (Exception e)
			{
				// Dupe. Ignore since we just wanted an insert.
			}
			// Mark the record as 'created' in ShareID table
			String updateSql = "UPDATE " + DbNames.SHAREID + " SET isCreated=1 WHERE DataID = " + command.DataID;
			updateStatements.add(updateSql);

			// Any default fields will be set on first update, hidden fields
			// are set here since first update always maps to 'add'
			for (int i = 0; i < fields.size(); i++)
			{
				Field field = (Field) fields.elementAt(i);

				// Non-editable fields with a default value
				if (!field.editField && field.FieldDefault != null)
				{
					field.setFieldValueToDefault(this.security);
					field.needsDatabaseUpdate = true;
				}
			}
		}

		// Setup value update variables for each field
		for (int i = 0; i < fields.size(); i++)
		{
			Field field = (Field) fields.elementAt(i);
			if (!(field.needsDatabaseUpdate || field.isSystem))
				continue;

			// Prepare field for a database update
			if (!field.isValueVirtual)
			{
				if (field.isValueUpdateField)
				{
					String item = field.getUpdateSQL(command.tablename);
					if (!item.equals(""))
					{
						valueList.append(item + ", ");
					}
				}

				if (field.isValueUpdateTable)
				{
					Vector<String> sqlElements = field.getSqlUpdateDatabaseRecords(security, command);
					updateStatements.addAll(sqlElements);
				}

				if (field.needsDatabaseUpdate)
					anyUpdates = true;
			}
		}

		// Check if we have a valid revision or a new record on first update
		int itemRevision = Parser.getInteger(fields.getElementByFieldName("Revision").getFieldValue());
		int dataRevision = DbConnection.dLookupInt("Revision", command.tablename, "DataID=" + command.DataID, conn);
		if (itemRevision != dataRevision)
		{
			throw new Exception("Another user has updated item allready");
		}

		if (anyUpdates)
		{
			// Add system fields
			String resume = DbConnection.escapeSQL(getResume(true));
			valueList.append("Resume='" + resume + "', ");
			valueList.append("ModifiedAt=" + DbConnection.DB_TIMESTAMP + ", ");
			valueList.append("ModifiedBy=" + security.getUserID());

			// Create the entire sql string
			String where = "DataID=" + command.DataID + " AND Revision=" + itemRevision;
			String updateSql = "UPDATE " + command.tablename + " SET " + valueList + " WHERE " + where;
			updateStatements.add(updateSql);

			if (Policy.doSharedResumeUpdates)
			{
				String resumeSql = "UPDATE " + DbNames.SHAREID + " SET Resume='" + resume + "' WHERE SagID=" + command.SagID + " AND DataID=" + command.DataID;
				updateStatements.add(resumeSql);
			}
		}

		/*
		 * Optional owner group assignment when none is set yet
		 */
		if (!Policy.doAdvancedGroupSecurity && formProperties.FILTEROWNERGROUP)
		{
			int exclusiveGroupID = security.getExclusiveGroupID();
			if (exclusiveGroupID > 0)
			{
				String where = "DataID=" + command.DataID + " AND (ExclusiveGroupID=0 OR ExclusiveGroupID IS NULL)";
				String updateSql = "UPDATE " + command.tablename + " SET ExclusiveGroupID=" + exclusiveGroupID + " WHERE " + where;
				updateStatements.add(updateSql);
			}
		}

		// Transaction execute
		conn.setAutoCommit(false);
		// Declared outside the loop only so it shares the try block; its value is not used after
		// the loop.
		int i;
		try
		{
			// Execute all statements
			for (i = 0; i < updateStatements.size(); i++)
			{
				String sql = updateStatements.elementAt(i);
				Systemout.printsql(sql);
				Statement st = conn.createStatement();
				st.executeUpdate(sql);
				st.close();
			}
			conn.commit();
		} catch (SQLException ex)
		{
			conn.rollback();
			conn.setAutoCommit(true);

			// Remove the inserted record again
			if (recordInsert)
			{
				try
				{
					String deleteSql = "DELETE FROM " + command.tablename + " WHERE DataID=" + command.DataID;
					conn.createStatement().executeUpdate(deleteSql);
				} catch (Exception e)
				{
				}
			}
			EventHandler.addEventERROR(EventHandler.DOMAIN_ENGINE, "Form data update transaction failed", this, ex, security.getUserID());
			throw new Exception("Database failed: " + ex.getMessage());
		}
		conn.setAutoCommit(true);

		// Update the revision of Field, for next update
		Field version = fields.getElementByFieldName("Revision");
		// Keeps the in-memory revision equal to the stored one after the commit, so a following
		// save in the same request passes the revision check. For example, a form loaded at
		// revision 3 holds 4 after one successful save.
		version.FieldValue = "" + (Integer.parseInt(version.getFieldValue()) + 1);
	}

	// =====================================
	// Item Resume Summary
	// =====================================

	/*
	 * Builds and retrieves the database resume. If it does not exist, or a
	 * rebuild is forced, re-read from Fields.
	 */
	StringBuilder resume = null;

	public String getResume()
	{
		return getResume(false);
	}

	public String getResume(boolean forceRebuild)
	{
		if (resume == null || forceRebuild)
		{
			buildResume();
		}

		String result = resume.toString().trim();
		// An empty resume falls back to "Item " followed by the first field's value.
		if (result.length() > 0)
			return result.trim();
		else
		{
			// Fall back to the value of the first field
			Field id = (Field) fields.elementAt(0);
			return "Item " + id.FieldValue;
		}
	}

	public void buildResume()
	{
		resume = new StringBuilder("");

		for (int i = 0; i < fields.size(); i++)
		{
			Field field = (Field) fields.elementAt(i);
			if (field.isResume)
			{
				String value = field.getFieldResumeValue();
				if (value != null)
					resume.append(value).append(" ");
			}
		}
	}

	/*
	 * Update access log
	 */
	private void updateAccesslog()
	{
		if (formProperties.DOACCESSLOG)
			HistoryLog.updateAccesslog(command.tablename, security.getUserID(), command.DataID, conn);
	}

	/*
	 * Insert database item
	 */
	protected int insertDatabaseRecord() throws Exception
	{
		int newDataID = 0;
		String sql = "INSERT INTO " + DbNames.SHAREID + " (SagID,isCreated) VALUES (" + command.SagID + ",0" + ")";
		Statement st = null;
		try
		{
			st = conn.createStatement();
			st.execute(sql);
		} finally
		{
			DbClose.close(st);
		}
		// Get the new ID
		return (int) DbConnection.dLookupLastRecordID(DbNames.SHAREID, conn);
	}

	// Xml file
	StringBuilder revisionXmlData;

	/*
	 * Saves a revision snapshot of the form data
	 */
	private void updateHistorik()
	{
		// Get the parsed data
		int revision = Parser.getInteger(fields.getElementByFieldName("Revision").FieldValue);
		ItemHistory log = new ItemHistory(command.DataID, security.getUserID(), revision);

		for (int i = 0; i < fields.size(); i++)
		{
			Field field = (Field) fields.elementAt(i);
			String fieldName = field.FieldName;
			if (field.needsDatabaseUpdate)
				log.addField(fieldName);
		}

		// Get and fill all fields plus owner and statistics
		Command commandView = CommandFactory.getXmlExportCommand(command);

		// The simple Xml export will do just fine
		FormViewSingleXML xmlHandler = new FormViewSingleXML();
		revisionXmlData = xmlHandler.showForm(commandView, SecurityFactory.getSystemUser());

		// Save historic snapshot
		log.persist(command.tablename, revisionXmlData.toString(), conn);
	}

	/*
	 * Update waiting for status time
	 */
	private void updateStatusWaiting()
	{
		ServerRessources.getMeasure(command.liveMode).saveMeasureSpecific(conn, command.SagID, command.DataID);
	}

	/*
	 * Update status log
	 */
	private void updateStatusLog()
	{
		int statusTo = command.getNewStatus();
		if (statusTo > 0)
			HistoryLog.updateStatuslog(command.tablename, security.getUserID(), command.DataID, command.StatusID, statusTo, conn);
	}

	/*
	 * Reset the recent flags in the action log when going into a new status
	 */
	private void updateActionLog()
	{
		// New status has priority
		int statusTo = command.getNewStatus();
		if (statusTo > 0)
		{
			try
			{
				String actionLogTable = command.tablename + DbNames.ACTIONLOG_POSTFIX;
				String sql = "UPDATE " + actionLogTable + " SET IsRecent=0 WHERE DataID=" + command.DataID;
				DbConnection.executeUpdate(sql, conn);
			} catch (Exception e)
			{
				// A missing action log table is created here; the reset itself is not retried.
				if (e.getMessage() != null && e.getMessage().contains("doesn't exist"))
					SynchronizeForm.createActionLogTable(command.tablename, new StringBuilder(), command.getConnection());
				e.printStackTrace();
			}
		}
	}
}
