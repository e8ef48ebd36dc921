/*
 * Implements a form field that stores a reference to one record in another form's data table and
 * shows that record's Resume text. initialize resolves the parent form ID and system name from
 * FieldConfig1 and derives the parent table name and a per-field alias. getJoinSQL, getSelectSQL
 * and getSortingSQL use that alias, so a list query returns "DataID@Resume", which setFieldValue
 * splits into parentDataID and parentResume. User input may be an ID or a Resume text, and
 * translateInputValue resolves either to an ID by database lookups. When the command has
 * listGetParents set, initialize builds a nested parent list view, and getFieldNameDisplay is the
 * only place that adds parent IDs to it before rows read its content.
 */
package dk.p2e.blanket.form.fields.relation;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.CommandFactory;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.InterfaceAutocomplete;
import dk.p2e.blanket.form.fields.InterfaceFetchValues;
import dk.p2e.blanket.form.fields.InterfaceRecordReference;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.blanket.form.view.FormViewListParentParts;
import dk.p2e.blanket.form.view.FormViewListSubselect;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.util.Hashtable;

public class FieldSubformMaster extends Field implements InterfaceAutocomplete, InterfaceFetchValues, InterfaceRecordReference {
	
	public FieldSubformMaster() {
		isValueVirtual = false;
		isTypeReference = true;
		isSearchable = true;
		isValueSelect = true;
	}

	boolean allowChanges = false;
	boolean enableLinks = false;
	/**
	 * Form ID of the parent form; getRelatedSagID returns it and it drives permission checks and
	 * links.
	 */
	int ParentSagID;
	String parentSystemName;

	String parentTableName;
	/**
	 * The alias includes FieldName, so two such fields that point at the same parent form join
	 * under different names.
	 */
	String parentTableNameAlias;
	boolean allowCreateParent = false;
	Security s;
	/**
	 * Parent record ID and its Resume; 0 and "" mean no parent, and setFieldValue and
	 * translateInputValue both overwrite them.
	 */
	int parentDataID;
	String parentResume;

	@Override
	public void initialize(Command c, Security s) {
		this.s = s;
		if (FieldConfig1 != null) {
			// lookup parent system name
			ParentSagID = Parser.getInteger(FieldConfig1);
			parentSystemName = ParentSagID > 0 ? c.getDefinition(ParentSagID).FORMSYSTEMNAME : FieldConfig1;

			if (ParentSagID == 0) {
				ParentSagID = c.getDefinition(FieldConfig1).FORMID;
			}

			parentTableName = DbNames.DATA_PREFIX + parentSystemName;
			parentTableNameAlias = parentTableName + "_" + FieldName;

			if (parentTableName == null) {
				showField = false;
			}
		}

		// FieldConfig2 "1" lets an already set parent be changed in edit mode; with edit rights
		// and create permission on the parent form it also offers a link to create a parent.
		if (FieldConfig2 != null && FieldConfig2.equals("1")) {
			allowChanges = true;

			if (editField && s.createSolutions.allow(ParentSagID)) {
				allowCreateParent = true;
			}
		}

		if (FieldConfig3 != null && FieldConfig3.equals("1"))
			enableLinks = true;

		// The nested parent list is only needed when the list shows parent columns.
		if (c.listGetParents)
			perpareRecursiveContent(s);
	}

	@Override
	public String getAutoCompleteQuery(String param, boolean isParamNumber, int subtype, Connection conn, Security user) {
		Definition table = ServerRessources.getCache(true).getDefinition(subtype, conn);
		String lookupTablename = table.FORMSYSTEMNAME;

		return "SELECT Resume FROM " + DbNames.DATA_PREFIX + lookupTablename + " WHERE Resume LIKE '%" + DbConnection.escapeSQL(param) + "%'"
				+ user.getAllowedRecordsSQL(table, conn);
	}

	@Override
	public String renderItemEditChange() {
		// Reads the raw FieldValue into a local; once a parent is set and changes are off, the
		// read-only view still posts the ID through its hidden input.
		int parentDataID = Parser.getInteger(FieldValue);

		if (parentDataID != 0 && !allowChanges)
			return renderItemShow();
		else
			return super.renderItemEditChange();
	}

	@Override
	public String renderItemEdit() {
		// The create-parent link is offered only while no parent is chosen.
		String addItem = allowCreateParent && Parser.isEmpty(parentResume) ? ElementCommand.getCreateLinkPopup(c, ParentSagID) + "&nbsp;" : "";
		c.requireScriptAjaxLookup = true;
		return ElementInput.htmlInput(getFieldName(), parentResume, 50, true) + ScriptElements.buildAjaxConnector(getFieldName(), FieldSubformMaster.class.getName(), ParentSagID, true) + addItem;
	}

	@Override
	public String renderItemShow() {
		String title = enableLinks ? ElementCommand.getDataShowLink(parentResume, ParentSagID, parentDataID) : escapeHtml(parentResume);

		return title + ElementInput.htmlHidden(getFieldName(), parentDataID);
	}

	@Override
	public String renderItemSearchField(int i) {
		// The field uses two criterion slots: slot i takes a parent picked by autocomplete, and
		// slot i+1 takes a saved view of the parent form, with ViewID 0 meaning the current view.
		additionalSearchCriterions = 1;

		String sql = "SELECT ViewID, ViewTitle FROM " + DbNames.VIEW + " WHERE UserID=" + s.getUserID() + " AND SagID=" + ParentSagID + " UNION "
				+ " SELECT 0 as ViewID, '" + c.language.SearchCurrentView + "' as ViewTitle";

		String linkToRemoteSolution = ElementCommand.getListLinkPopup(c, ParentSagID);
		c.requireScriptAjaxLookup = true;

		return ElementInput.htmlInput(HttpNames.QUERY_VALUE_PREFIX + i, "", 50, true) + ScriptElements.buildAjaxConnector(HttpNames.QUERY_VALUE_PREFIX + i, FieldSubformMaster.class.getName(), ParentSagID, true) + "<br>"
				+ ElementInput.renderSelectBox(HttpNames.QUERY_VALUE_PREFIX + (i + 1), null, sql, c.conn, true) + " " + linkToRemoteSolution;
	}

	@Override
	public String renderItemSearchOperator(int i) {
		additionalSearchCriterions = 1;
		return ElementInput.htmlOperatorParentSelect(HttpNames.QUERY_OPERATOR_PREFIX + i) + "<br>" +
				ElementInput.htmlOperatorViewSubselect(HttpNames.QUERY_OPERATOR_PREFIX + (i + 1)) +
				ElementInput.htmlHidden(HttpNames.QUERY_FIELD_PREFIX + (i + 1), FieldName);
	}

	@Override
	public String getJoinSQL(String tablename) {
		// A LEFT JOIN keeps rows whose parent is 0 or missing, and their Resume then comes back
		// null.
		return " LEFT JOIN " + parentTableName + " AS " + parentTableNameAlias + " ON " + parentTableNameAlias + ".DataID = " + tablename + "." + FieldName;
	}

	@Override
	public String getSelectFormattedSQL(String tablename) {
		return parentTableNameAlias + ".Resume AS " + FieldName;
	}

	@Override
	public String getSelectSQL(String tablename) {
		// For example DataID 17 and Resume "Acme" give "17@Acme", which setFieldValue splits
		// again.
		return "CONCAT( CAST(" + parentTableNameAlias + ".DataID AS CHAR),'@'," + parentTableNameAlias + ".Resume) AS " + FieldName;
	}

	@Override
	public String getSortingSQL() {
		return parentTableNameAlias + ".Resume";
	}

	@Override
	public void setFieldValue(String value) {
		if (!Parser.isEmpty(value)) {
			// A value of the form "id@resume" (as produced by getSelectSQL) is split directly;
			// anything else is treated as a bare id. Only the first '@' separates, so a resume may
			// itself contain '@'.
			String[] parts = value.split("@", 2);
			if (parts.length != 2) {
				// A bare ID such as "17" gets its Resume from the parent table; a non-positive ID
				// hides the field.
				parentDataID = Parser.getInteger(value);

				if (parentDataID > 0) {
					parentResume = translateDisplayValue("" + parentDataID);
				} else {
					showField = false;
				}
			} else {
				parentDataID = Parser.getInteger(parts[0]);
				parentResume = parts[1];
			}
		} else {
			parentDataID = 0;
			parentResume = "";
		}

		// FieldValue always ends up as the plain ID: "17@Acme" becomes "17" and an empty value
		// becomes "0".
		FieldValue = "" + parentDataID;
	}

	@Override
	public String translateViewsValue(String newValue, boolean inView) {
		// newValue is a saved view ID of the parent form; the subselect lists the DataIDs in that
		// view, and this field's column is tested IN or NOT IN it.
		Command parentCommand = new Command(ParentSagID);
		parentCommand.initialize();
		FormViewListSubselect subselectView = new FormViewListSubselect(parentCommand, s);
		String subselect = subselectView.getSubselectSQL(s, ParentSagID, "DataID", Parser.getInteger(newValue));

		// A FieldName without a dot is qualified with the current table name.
		String fieldReference = !FieldName.contains(".") ? c.tablename + "." + FieldName : FieldName;

		return inView ? fieldReference + " IN (" + subselect + ")" : fieldReference + " NOT IN (" + subselect + ")";
	}

	// input value can be numeric ID, resume or weird value
	@Override
	public String translateInputValue(String newValue) {
		if (Parser.isEmpty(newValue))
			return "";

		// For example "Acme" is matched exactly against parent Resumes, and the typed text is kept
		// as the Resume.
		if (!Parser.isInteger(newValue)) {
			// user is pasting inn a name onto a (parent)relation field
			parentDataID = getIdFromResume(newValue);
			parentResume = newValue;
			return "" + parentDataID;
		} 
		
		// A numeric input is first tried as a Resume, since a Resume may itself be a number,
		// unless policy bans that lookup; only when no Resume matches is the number used as an ID.
		parentDataID = !Policy.lookupNumberOnlyResumeBanned ? getIdFromResume(newValue) : 0;

		if (parentDataID > 0) {
			parentResume = newValue;
			return "" + parentDataID;

		} else {
			// user is using a number a value, trust this value for now.
			parentDataID = Parser.getInteger(newValue);
			parentResume = translateDisplayValue(newValue);

			// A number with no matching parent record is dropped unless policy allows relations
			// during creation.
			if (Parser.isEmpty(parentResume) && !Policy.allowRelationDuringCreation) {
				parentDataID = 0;
				return "";
			}
			return "" + parentDataID;
		}
	}

	@Override
	public boolean numberMatchesResume(long number) {
		if (Policy.lookupNumberOnlyResumeBanned)
			return false;

		int lastResumeLookupID = getIdFromResume("" + number);
		return lastResumeLookupID > 0;
	}

	/**
	 * Matches Resume exactly, limited to parent records the user is allowed to see.
	 */
	private int getIdFromResume(String idCandidate) {
		Connection conn = c.getConnection();
		String where = "Resume='" + DbConnection.escapeSQL(idCandidate) + "'" + s.getAllowedRecordsSQL(c.getDefinition(parentSystemName), conn);
		return DbConnection.dLookupInt("DataID", parentTableName, where, conn);
	}

	@Override
	public String translateDisplayValue(String newValue) {
		int DataID = Parser.getInteger(newValue);
		String resume = DbConnection.dLookup("Resume", parentTableName, "DataID=" + DataID, c.getConnection());

		// When the parent record is not found and policy allows relations during creation, the
		// input is returned unchanged as the display value.
		if (resume == null && Policy.allowRelationDuringCreation) {
			resume = newValue;
		}

		return resume;
	}

	@Override
	public String fetchValue(String name) throws Exception {
		// Reads any named column of the current parent record.
		return DbConnection.dLookup(name, parentTableName, "DataID=" + parentDataID, c.getConnection());
	}

	@Override
	public boolean hasLoadError() {
		return false;
	}

	FormViewListParentParts recursiveContent = null;

	private void perpareRecursiveContent(Security s) {
		if (recursiveContent == null) {
			// The sub-command copies the list flags, including listGetParents, so the nested list
			// can itself expand its own parent columns.
			Command sub = CommandFactory.getListCommand(c, ParentSagID);
			sub.listAllColumns = c.listAllColumns;
			sub.listAllRecords = c.listAllRecords;
			sub.listGetParents = c.listGetParents;
			recursiveContent = new FormViewListParentParts(sub, s);
		}
	}

	private void renderRecursiveContent() {
		for (int i = 0; i < getNumberOfValueLines(); i++) {
			// Takes the ID before the first '@' on each value line; parentDataID is left holding
			// the last line's ID.
			parentDataID = Parser.getInteger(getItemValue(i).split("@")[0]);
			recursiveContent.addParent(parentDataID);
		}

		recursiveContent.showList(new Hashtable<String, String>());
	}

	@Override
	public String getDisplayName() {
		return super.getDisplayName();
	}

	@Override
	public String renderItemList() {
		if (c.listGetParents)
			return recursiveContent.getContent(parentDataID);
		else
			return escapeHtml(parentResume);
	}

	/**
	 * Returns null for null and replaces the five HTML-special characters; for example A&B <x>
	 * becomes A&amp;B &lt;x&gt;.
	 */
	private static String escapeHtml(String text) {
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (char ch : text.toCharArray()) {
			switch (ch) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	@Override
	public String renderItemExport() {
		if (c.listGetParents)
			return recursiveContent.getContent(parentDataID);
		else
			return parentResume;
	}

	@Override
	public String getFieldNameDisplay() {
		if (c.listGetParents) {
			// Adding the parent IDs here fills the nested view before its header replaces the
			// plain field name.
			renderRecursiveContent();
			return recursiveContent.getHeader();
		}
		return super.getFieldNameDisplay();
	}
	
	@Override
	public int getRelatedSagID() {
		return ParentSagID;
	}
	
	@Override
	public int getRelatedDataID() {
		// The fallback resolves FieldValue through translateInputValue, which also sets
		// parentDataID and parentResume as a side effect.
		return parentDataID > 0 ? parentDataID : Parser.getInteger(translateInputValue(FieldValue));
	}
}
