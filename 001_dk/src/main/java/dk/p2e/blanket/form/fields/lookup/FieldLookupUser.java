/*
 * A user picker: the inherited lookup is aimed at the user table, keyed by UserID, showing Name
 * and limited to active users. initialize builds the row filter through setLookupWhere, then reads
 * the config flags. FieldConfig2 "1" turns on notifications. FieldConfig3 "1" turns on Ajax
 * autocomplete, with FieldConfig1 as the subtype. The current user's id is kept in UserID and used
 * in three places: input "ME", a "USER" default and the link that picks oneself. updateValue sends
 * a directed notification when the chosen user changes to a non-empty value.
 */
package dk.p2e.blanket.form.fields.lookup;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.CommandFactory;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.InterfaceAutocomplete;
import dk.p2e.blanket.form.fields.QuickSearchList;
import dk.p2e.blanket.form.handler.NotificationBuilder;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.blanket.html.ScriptElements;
import dk.p2e.blanket.html.StyleNames;
import dk.p2e.util.Parser;

import java.sql.Connection;

public class FieldLookupUser extends FieldLookup implements InterfaceAutocomplete {

	
	int i=0;

	public FieldLookupUser() {
		super();
		lookupTablename = DbNames.USER;
		lookupKeyName = "UserID";
		lookupWhereFilter = " AND user.IsActive=1";
		lookupValueExpression = "Name";
	}
	boolean doNotification = false;
	NotificationBuilder nh;
	String notificationTitle;
	boolean AjaxLookup = false;
	int AjaxSubtype=0;
	int UserID = 0;

	
	public void initialize(Command c,Security s) {
		super.initialize(c,s);
		// The call is dynamically dispatched, so a subclass that overrides setLookupWhere (as
		// FieldLookupUserExclusive does) has its own version run here.
		setLookupWhere(s);
		if (Parser.doesEqual(this.FieldConfig2, "1")) {
			doNotification = true;
			nh = c.getNotificationSession();
			notificationTitle = this.getDisplayName();
		}

		if (Parser.doesEqual(FieldConfig3, "1")) {
			AjaxLookup = true;
			// The same FieldConfig1 that setLookupWhere reads as a group is used as the
			// autocomplete subtype. A nonzero subtype limits getAutoCompleteQuery to members of
			// that group id.
			AjaxSubtype = Parser.getInteger(FieldConfig1);
			c.requireScriptAjaxLookup = true;
		}
		UserID = s.getUserID();
		// A default of "USER" becomes the current user's id, e.g. "42" for user 42.
		if (this.FieldDefault!=null && FieldDefault.equals("USER")) FieldDefault = ""+s.getUserID();
	}

	public String translateInputValue(String newValue) {
		// newValue must be non-null. The literal "ME" is swapped for the current user's id before
		// normal translation.
		if (newValue.equals("ME")) {
			newValue = ""+UserID;
		} 
		return super.translateInputValue(newValue);
	}

	
	/**
	 * Method overridden to set a command to be sure which command constructed the field 
	 */
	public QuickSearchList getQuicksearch(Security s,java.sql.Connection conn,Language l,int SagID) {
		// The inherited quicksearch then runs against a fresh default command that uses the
		// caller's connection.
		this.c = CommandFactory.getDefaultCommand(true);
		this.c.conn = conn;
		return super.getQuicksearch(s,conn,l,SagID);
	}
	
	
	/**
	 * Picks the filter in priority order. First comes an explicit group from FieldConfig1, first
	 * resolved as a group name through the cache, then taken as a number. Next, if the form
	 * definition sets FILTEROWNERGROUP, comes the form's ExclusiveGroupID or else the user's
	 * exclusive groups. If neither applies, lookupWhere is left unchanged.
	 */
	protected void setLookupWhere(Security s) {
		int fieldGroupFilter = 0;
		if (!(Parser.isEmpty(FieldConfig1))) {
			fieldGroupFilter = c.cache.getGroupID(FieldConfig1, c.getConnection());
			// Example: FieldConfig1 "7" matches no group name, so 0 comes back, and it parses to
			// 7, giving "WHERE usergroupmember.GroupID = 7".
			if (fieldGroupFilter == 0 && Parser.isInteger(FieldConfig1)) fieldGroupFilter = Parser.getInteger(FieldConfig1);
		}
		if (fieldGroupFilter>0) {
			lookupWhereJoin = " JOIN usergroupmember ON "+lookupTablename+".UserID = usergroupmember.UserID";
			lookupWhere     = " WHERE usergroupmember.GroupID = " + fieldGroupFilter;
		} else if (c.getDefinition().FILTEROWNERGROUP) {
			String groupFilter = null;
			int exclusiveGroupID = Parser.getInteger(c.fields.getElementByFieldName("ExclusiveGroupID"));
			// With no group on the form, the user's own exclusive groups are used, if there are
			// any.
			if (exclusiveGroupID==0) {
				if (s.hasExclusiveGroup()){
					groupFilter = " IN "+s.getExclusiveGroupListSql();
				}
			} else {
				groupFilter = " = " + exclusiveGroupID;
			}
			if(groupFilter!=null){
				// Advanced group security matches through group membership. Otherwise the filter
				// uses the user's single ExclusiveGroup column.
				if(Policy.doAdvancedGroupSecurity) {
					lookupWhereJoin = " JOIN usergroupmember ON "+lookupTablename+".UserID = usergroupmember.UserID";
					lookupWhere     = " WHERE usergroupmember.GroupID " + groupFilter;
				} else {
					lookupWhere = " WHERE user.ExclusiveGroup " + groupFilter;
				}
			}
		}
	}

	
	public boolean retrieveKeyValues() {
		// Ajax mode renders a plain input instead of the inherited list (see renderItemEdit), so
		// it returns false there.
		if (c.itemEdit && this.editField && ! AjaxLookup) return true;
		else return false;
	}
	
	public boolean updateValue(String newValue) {
		// The old value is captured before the inherited update replaces FieldValue. It must be
		// non-null for the comparison below.
		String lastValue = this.FieldValue;
		boolean updateOk = super.updateValue(newValue);
		if (updateOk) {	
			if (doNotification) {
				// Only a real change to a non-empty user notifies. Re-saving the same user, or
				// clearing the field, sends nothing.
				if (!lastValue.equals(this.FieldValue) && !(this.FieldValue.equals(""))) {
					// This local UserID is the newly chosen user, shadowing the field that holds
					// the current user.
					int UserID = Parser.getInteger(this.FieldValue);
					nh.addUserNotification(c.language.NotifyDirected+notificationTitle,UserID);
				}
			}			
		}
		return updateOk;
	}
	
	
	public String renderItemEdit() {
		if (!AjaxLookup) {
			// isInputGroup is set before the inherited render so the select and the "me" link are
			// grouped.
			this.isInputGroup = true;
			return super.renderItemEdit()+getMeLink(this.getFieldName());
		} else {
			// The Ajax connector names this class and the subtype, so autocomplete requests reach
			// getAutoCompleteQuery with that subtype.
			return ElementInput.htmlInput(this.getFieldName(), this.getFieldValue())+ScriptElements.buildAjaxConnector(this.getFieldName(), FieldLookupUser.class.getName(), this.AjaxSubtype, true);
		}	
	}
	


	private String getMeLink(String selectFieldName) {
		// The onclick writes the current user's id into the named element and returns false so the
		// empty href does not navigate.
		return "<a href=\"\" class='"+StyleNames.FORM_INPUT_ADDON+"' onclick=\"document.getElementById('"+selectFieldName+"').value="+this.UserID+";return false;\">"+c.style.MenuProfile+"</a>"; 
	}


	public String getAutoCompleteQuery(String param, boolean isParamNumber,	int subtype, Connection conn, Security user) {
		// The typed text is escaped and used as a Name prefix. Example: param "Jo" with subtype 3
		// gives "... WHERE usergroupmember.GroupID = 3 AND Name LIKE 'Jo%'".
		String safeParam = param == null ? null : DbConnection.escapeSQL(param);
		String sql = "";
		if (subtype==0) {
			sql = "SELECT Name FROM user WHERE Name LIKE '"+safeParam+"%'";
		} else {
			sql = "SELECT Name FROM user " +
					" JOIN usergroupmember ON user.UserID = usergroupmember.UserID" +
					" WHERE usergroupmember.GroupID = "+subtype+
					" AND Name LIKE '"+safeParam+"%'";
		}
		return sql;
	}

	public String renderItemSearchField(int i) {
		if (!AjaxLookup) {
			isInputGroup = true;
			// Search row i uses the input name QUERY_VALUE_PREFIX+i, so the "me" link targets that
			// same id.
			return wrapInputGroup(super.renderItemSearchField(i)+getMeLink(HttpNames.QUERY_VALUE_PREFIX+i));
		} else {
			return ElementInput.htmlInput(HttpNames.QUERY_VALUE_PREFIX+i, "")+ScriptElements.buildAjaxConnector(HttpNames.QUERY_VALUE_PREFIX+i, FieldLookupUser.class.getName(), this.AjaxSubtype, true);
		}
	}

	public String executeFieldDefinitionCreate() throws java.sql.SQLException {
		// FieldDefault is emptied before the inherited definition step runs, so that step sees ""
		// rather than, for example, a user id that initialize put there.
		this.FieldDefault = "";
		return super.executeFieldDefinitionCreate();
	}
	
	public String executeFieldDefinitionUpdate(String fieldDefinition) throws java.sql.SQLException {
		this.FieldDefault = "";
		return super.executeFieldDefinitionUpdate(fieldDefinition);
	}

}
