/*
 * Reference field on the system page that holds the GroupID of an exclusive user group. In edit
 * mode, initialize works out from Policy, the user's own exclusive group and FieldConfig1–3
 * whether the value may change, which groups are offered, and any forced default. renderItemEdit
 * turns those flags into a select box or a read-only name. getJoinSQL and getSelectSQL either join
 * the group table to show the name or select the raw ID when the value is being edited.
 */
package dk.p2e.blanket.form.fields.system;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.objects.PageSelector;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.Parser;

public class FieldSystemExclusiveGroup extends Field {
	public FieldSystemExclusiveGroup() {
		PageID = PageSelector.SYSTEMPAGE;
		isSearchable = true;
		isTypeReference = true;
	}
	
	/**
	 * The current user's exclusive group from Security; zero is treated below as "no exclusive
	 * group", which unlocks choosing a value.
	 */
	int userExclusiveGroupID = 0;
	boolean allowNoValue = true;
	boolean allowChangesToValue = false;
	
	boolean restrictToUser = false;
	String sqlGroupFilterUser = "";
	boolean restrictToList = false; 
	String sqlGroupFilterList = "";
	 
	@Override
	public void initialize(Command c, Security s) {
		if(c.itemEdit) {
			userExclusiveGroupID = s.getExclusiveGroupID();
			// This is the same as doAdvancedGroupSecurity || userExclusiveGroupID==0, so the list
			// filter and the change permission are only read for advanced security or for users
			// without an exclusive group.
			if(Policy.doAdvancedGroupSecurity || !Policy.doAdvancedGroupSecurity && userExclusiveGroupID==0) {
				// If a filter-list is set in the table description
				if(!Parser.isEmpty(FieldConfig1)) {
					StringBuilder f = new StringBuilder();
					f.append("GroupID IN (0");
					// Each space-separated part that parses to a positive integer is added. For
					// example, "3 7" gives "GroupID IN (0,3,7)". The leading 0 keeps the IN list
					// valid when no part qualifies.
					String[] parts = FieldConfig1.split(" ");
					for(int i=0;i<parts.length;i++) {
						int gid = Parser.getInteger(parts[i]);
						if(gid>0) {
							f.append(",").append(gid);
						}
					}
					f.append(")");
					restrictToList = true;
					sqlGroupFilterList = f.toString();
				}
				if(Parser.getInteger(FieldConfig3)!=0) {
					allowChangesToValue = true;
				}
			}
			if(Policy.doAdvancedGroupSecurity) {
				if(Parser.getInteger(FieldConfig2)!=0) {
					restrictToUser = true;
					sqlGroupFilterUser = "GroupID IN "+s.getExclusiveGroupListSql();
				}
			} else {
				// Preforced value
				if(userExclusiveGroupID==0) {
					isInLists = true;
				} else {
					allowChangesToValue = false;
					FieldDefault = ""+userExclusiveGroupID;
				}
			}
		}
	}
	
	@Override
	public String renderItemShow() {
		if(Parser.isInteger(FieldValue)) {
			// A numeric stored value is swapped for the group's name before the parent renders it.
			FieldValue = DbConnection.dLookup("Groupname", "usergroup", "GroupID="+FieldValue, c.getConnection());
		}
		return super.renderItemShow();
	}
	
	@Override
	public String renderItemEdit() {
		// The value can still be chosen once while it is empty, under advanced security or for a
		// user without an exclusive group, even if changes are not otherwise allowed.
		boolean changeActive = allowChangesToValue;
		if(!allowChangesToValue) {
			if(getFieldValue().equals("")) {
				if(Policy.doAdvancedGroupSecurity) { 
					changeActive = true;
				} else if(userExclusiveGroupID==0) {
					changeActive = true;
				}
			}
		}
		if(!changeActive) {
			return renderItemShow();
		}
		String sql = "SELECT GroupID, Groupname FROM " + DbNames.GROUP + " WHERE ";
		String where = "IsExclusive = 1";
		if(restrictToUser || restrictToList) {
			if(restrictToUser && !restrictToList) {
				where = sqlGroupFilterUser;
			}
			if(!restrictToUser && restrictToList) {
				where = sqlGroupFilterList;
			}
			if(restrictToUser && restrictToList) {
				where = sqlGroupFilterUser + " AND " + sqlGroupFilterList;
			}
			where = "(" + where + ") OR GroupID=" + Parser.getInteger(getFieldValue());
		}
		// Value not changeable: use the stored value
		if(!allowChangesToValue) {
			// When changes are not allowed, the select box is preselected with the value stored
			// for this DataID instead of the in-memory one.
			FieldValue = ""+DbConnection.dLookupInt(FieldName, c.tablename, "DataID="+c.DataID, c.getConnection());	
		}
		return ElementInput.renderSelectBox(HttpNames.DATA_PREFIX + "ExclusiveGroupID", getFieldValue(), sql + where, c.getConnection(), allowNoValue);
	}

	/*
	 * Field value is a reference which needs a JOIN part
	 */
	@Override
	public String getJoinSQL(String tablename) {
		// While the raw ID is edited, no join is needed. Otherwise the group table is joined under
		// the alias used by getSelectSQL, and the two must match.
		if(allowChangesToValue && c.itemEdit) {
			return "";
		}
		String lookupTableAsName = DbNames.GROUP+"Exclusive";
		return " LEFT JOIN "+DbNames.GROUP+" as "+lookupTableAsName+" ON "+lookupTableAsName+".GroupID = " + tablename+"."+FieldName;
	}
	@Override
	public String getSelectSQL(String tablename) {
		if(allowChangesToValue && c.itemEdit) {
			return tablename+"."+FieldName+" AS "+FieldName;
		}
		String lookupTableAsName = DbNames.GROUP+"Exclusive";
		return lookupTableAsName+".Groupname AS "+FieldName;
	}
	
	@Override
	public boolean updateValue(String newValue) {
		if(Policy.doAdvancedGroupSecurity) {
			return super.updateValue(newValue);
		}
		// Without advanced security, a new value is taken only for a user with no exclusive group,
		// and only if the current value is zero or changes are allowed. Every other case is
		// skipped silently and still returns true.
		if(newValue!=null && (Parser.getInteger(FieldValue)==0  || allowChangesToValue) && userExclusiveGroupID==0) {
			FieldValue = ""+Parser.getInteger(newValue);
			needsDatabaseUpdate = true;
		}
		return true;
	}
	
}
