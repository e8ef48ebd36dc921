/*
 * Field that keeps the set of groups linked to a record in a side table named after the data table
 * plus the member-group postfix. The field's own value is the member count. initialize loads the
 * current members as HTML and an ID set, except in list mode. The edit form's script collects the
 * group IDs to toggle into a hidden input. updateValue turns each ID into an insert or a soft
 * delete and, when the definition asks for it, repeats the change on child records. The queued
 * statements are handed out by getSqlUpdateDatabaseRecords. Creating or updating the field
 * definition also tries to create the side table.
 */
package dk.p2e.blanket.form.fields.system;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.DbStructure;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.ElementInput;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Vector;

public class FieldSystemMemberGroupList extends Field {
	public FieldSystemMemberGroupList() {
		isValueUpdateField = true;
		isValueUpdateTable = true;
		isInLists = true;
		isSearchable = true;
		isComparable = true;
		isAlignRight = true;
		// Width hint for the standard content column.
		guiStandardContentWidth = 3;
	}

	/**
	 * Starts at the loaded member count and is adjusted by each toggle; FieldValue is set from it.
	 */
	int memberCount = 0;
	boolean memberListLoaded = false;
	StringBuilder memberListHtml = new StringBuilder("");
	/**
	 * IDs of the groups that were members when the list was loaded. They decide whether a toggle
	 * removes or adds, and this set is not changed by later toggles.
	 */
	HashSet<Integer> memberListId = new HashSet<Integer>();
	int activeUserID = 0;
	Security s = null;
	boolean allowNonExclusiveGroups = false;

	/**
	 * Prefix of the hidden input that collects the group IDs to toggle.
	 */
	static final String hiddenPrefix = "multi_";
	static final String editScript =
			"<script>\n" +
			"function removeMemberGroup(id) { $('#memberGroup'+id).css('background-color', 'red');" +
			" var last = $('#" + hiddenPrefix+"@FieldName@').val(); $('#" + hiddenPrefix+"@FieldName@').val(last+id+' '); }\n" +
			" function addMemberGroup() { var id = $('#@FieldName@').val();"+
			"if(id>0) { var name = $('#@FieldName@  option:selected').text();" +
			"$('#memberGroupNew').append(\"<p>\"+name+\"</p>\");" +
			"var last = $('#" + hiddenPrefix+"@FieldName@').val(); $('#" + hiddenPrefix + "@FieldName@').val(last+id+' '); $('#@FieldName@').val(''); }" +
			"}\n $('#memberGroupNew').click(function(){ $('#memberGroupNew').html('');\n" +
			"  $('#" + hiddenPrefix + "@FieldName@').val('')\n" +
			";});" +
			"</script>";


	@Override
	public void initialize(Command c, Security s) {
		super.initialize(c, s);
		this.s = s;
		activeUserID = s.getUserID();
		if(Parser.getInteger(FieldConfig3)==1) {
			allowNonExclusiveGroups = true;
		}
		// In list mode the members are not loaded, so renderItemShow and renderItemEdit would give
		// no member rows there; lists show the stored count instead.
		if(!c.listMode) {
			loadMemberList();
		}
	}

	private void loadMemberList() {
		// The guard stops repeated calls from appending the same rows twice.
		if(!memberListLoaded) {
			String memberData = c.tablename + DbNames.MEMBERGROUP_POSTFIX;
			String sql = "SELECT "+DbNames.GROUP+".GroupID, Groupname FROM " + memberData
				+ " JOIN "+DbNames.GROUP+" ON "+DbNames.GROUP+".GroupID = "+memberData+".GroupID"
				+ " WHERE "+memberData+".DataID="+c.DataID +" AND "+memberData+".IsDeleted=0"
				+" ORDER BY Groupname";
			ResultSet rs = null;
			try {
				rs = c.getConnection().createStatement().executeQuery(sql);
				while (rs.next()) {
					int groupId = rs.getInt(1);
					memberListHtml.append(getGroupListItem(groupId, rs.getString(2)));
					// Each loaded row adds its ID and raises memberCount, so the count equals the
					// number of non-deleted member rows read.
					memberListId.add(groupId);
					memberCount++;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DbClose.close(rs);
			}
			// Empty container that addMemberGroup appends new names to; it is added even when the
			// query fails.
			memberListHtml.append("<div id='memberGroupNew'></div>");
			memberListLoaded = true;
		}
	}

	private String getGroupListItem(int groupId, String groupName) {
		// With links disabled, only the plain group name is returned, without a row id or delete
		// icon.
		if(c.flagNoLinks) {
			return groupName;
		}
		// The delete icon is only rendered for editable fields, and clicking it calls
		// removeMemberGroup with this group's ID.
		String deleteIcon = editField ?
				"&nbsp;<a href='' onclick=\"removeMemberGroup("+groupId+");return false;\">"+c.style.FieldFileDelete+"</a>" : "";
		return "<p id='memberGroup"+groupId+"'>"+ElementCommand.wrapUsercardLink(groupId, groupName, FieldName)+deleteIcon+"</p>";
	}

	/*
	 * Field for editing in search form
	 */
	@Override
	public String renderItemSearchField(int i) {
		return ElementInput.renderSelectBox(HttpNames.QUERY_VALUE_PREFIX + i, "", getFromList(), c.getConnection(), true);
	}

	/**
	 * Field for show in list mode
	 */
	@Override
	public String renderItemList() {
		return FieldValue;
	}

	@Override
	public String renderItemShow() {
		return memberListHtml.toString();
	}

	/*
	 * Query for the groups that can be selected
	 */
	private String getFromList() {
		// Unless FieldConfig3 is 1, only exclusive groups are offered, always limited to the group
		// list that Security gives for the user.
		String egFilter = allowNonExclusiveGroups ? "" : " AND IsExclusive=1";
		String fromList= "SELECT DISTINCT "+DbNames.GROUP+".GroupID, Groupname FROM " + DbNames.GROUP;
		fromList+= " WHERE "+DbNames.GROUP+".GroupID IN " + s.getGroupListSql() + egFilter;
		fromList+= " ORDER BY Groupname";
		return fromList;
	}

	/*
	 * Add and remove groups from the member group list
	 */
	@Override
	public String renderItemEdit() {
		return memberListHtml.toString() + editScript.replace("@FieldName@",getFieldName()) +
				ElementInput.renderSelectBox(getFieldName(), "", getFromList(), c.getConnection(), true).replace("<select ", "<select onclick='addMemberGroup(); return false;' ")
				+ ElementInput.htmlHidden(getFieldName(), hiddenPrefix, "");
	}

	/*
	 * New value is a space separated list of group ids to toggle
	 */
	@Override
	public boolean updateValue(String newValue) {
		// For example, "5 9 " splits into "5" and "9". A loaded member is toggled off, and any
		// other ID is toggled on only if it is selectable. Parts that do not parse to a positive
		// ID are skipped.
		String[] items = newValue.trim().split(" ");
		for(int i=0;i<items.length;i++) {
			int groupId = 	Parser.getInteger(items[i]);
			if(groupId>0 && (memberListId.contains(groupId) || isSelectableGroup(groupId))) {
				changeGroupSQL(groupId);
				FieldValue = ""+memberCount;
				needsDatabaseUpdate = true;
			}
		}
		return true;
	}

	/**
	 * Cache of the IDs returned by getFromList, filled on first use and kept for this instance.
	 */
	private HashSet<Integer> selectableGroupIds = null;

	/*
	 * True if the group is one of the groups that can be selected
	 */
	private boolean isSelectableGroup(int groupId) {
		if(selectableGroupIds==null) {
			selectableGroupIds = new HashSet<Integer>();
			ResultSet rs = null;
			try {
				rs = c.getConnection().createStatement().executeQuery(getFromList());
				while (rs.next()) {
					selectableGroupIds.add(rs.getInt(1));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				DbClose.close(rs);
			}
		}
		return selectableGroupIds.contains(groupId);
	}

	@Override
	public Vector getSqlUpdateDatabaseRecords(Security s, Command c) {
		// Returns the statements queued by changeGroupSQL and the child updates, for the caller to
		// run.
		return updates;
	}

	Vector updates = new Vector();

	/*
	 * Create SQL insert/update for group data
	 *
	 * Counts up and down
	 */
	private void changeGroupSQL(int GroupID) {
		// Membership is judged against the loaded ID set. A loaded member gets a soft delete and
		// the count goes down, and any other group gets an insert and the count goes up.
		if(memberListId.contains(GroupID)) {
			updates.add(getRemoveGroupExpression(c.DataID, GroupID));
			memberCount--;
			hierachicalUpdate(GroupID, true);
		} else {
			updates.add(getAddGroupExpression(c.DataID, GroupID));
			memberCount++;
			hierachicalUpdate(GroupID, false);
		}
		FieldValue = ""+memberCount;
		needsDatabaseUpdate = true;
	}

	private String getAddGroupExpression(int DataID, int GroupID) {
		return "INSERT "
		+c.tablename + DbNames.MEMBERGROUP_POSTFIX
		+" (DataID,GroupID,CreatedBy,CreatedAt) "
		+" VALUES ("
			+DataID+","+GroupID+","+activeUserID
			+","+DbConnection.DB_TIMESTAMP
		+")";
	}
	/**
	 * Removal sets IsDeleted=1 rather than deleting, which is why loading and the child queries
	 * filter on IsDeleted=0.
	 */
	private String getRemoveGroupExpression(int DataID, int GroupID) {
		return "UPDATE "
		+c.tablename + DbNames.MEMBERGROUP_POSTFIX
		+" SET IsDeleted=1"
		+" WHERE DataID="+DataID+" AND GroupID="+GroupID;
	}

	private String childNodePointer = null;

	private void hierachicalUpdate(int GroupID, boolean isRemove) {
		// Child records are only updated when the definition sets FILTERMEMBERUSERS and
		// FILTERINHERITCHILD names a column.
		if(c.getDefinition().FILTERMEMBERUSERS==false) {
			return;
		}
		// FILTERINHERITCHILD is the column in the data table that holds a row's parent DataID; it
		// is used in the child query.
		childNodePointer = c.getDefinition().FILTERINHERITCHILD;
		if (!Parser.isEmpty(childNodePointer)) {
			// The visited set is cleared for each top-level toggle, so each record is visited at
			// most once per toggled group.
			recursiveLoopCheck.clear();
			hierachicalUpdateRECURSIVE(c.DataID, GroupID, isRemove);
		}
	}
	private HashSet<Integer> recursiveLoopCheck = new HashSet<Integer>();
	private void hierachicalUpdateRECURSIVE(int DataID, int GroupID, boolean isRemove) {
		// The visited check stops loops when parent pointers form a cycle.
		if(recursiveLoopCheck.contains(DataID)) {
			return;
		}
		recursiveLoopCheck.add(DataID);
		// Removal picks children that still have exactly one live row for the group, and adding
		// picks children with none. So a child that already matches the target state is skipped,
		// along with that child's own subtree.
		int expectedCount = isRemove ? 1 : 0;
		String childIdSql = "SELECT " + c.tablename + ".DataID FROM " + c.tablename
				+ " WHERE " + childNodePointer + "=" + DataID
				+ " AND (SELECT COUNT(*) FROM "
				+ c.tablename + DbNames.MEMBERGROUP_POSTFIX
				+ " WHERE IsDeleted=0 AND "
				+c.tablename + DbNames.MEMBERGROUP_POSTFIX+".GroupID"+"="+GroupID
				+" AND "+c.tablename + DbNames.MEMBERGROUP_POSTFIX+"."+"DataID"+"="+c.tablename	+"."+"DataID"
				+ ") = " + expectedCount;
		ResultSet rs = null;
		try {
			rs = c.getConnection().createStatement().executeQuery(childIdSql);
			while (rs.next()) {
				int childDataID = rs.getInt(1);
				if (isRemove) {
					updates.add(getRemoveGroupExpression(childDataID, GroupID));
				} else {
					updates.add(getAddGroupExpression(childDataID, GroupID));
				}
				// Recursion walks down through grandchildren, queuing one statement per matching
				// descendant.
				hierachicalUpdateRECURSIVE(childDataID, GroupID, isRemove);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DbClose.close(rs);
		}
	}

    private void createRelatedTable(String datatablename, Connection conn) throws SQLException {
   		try {
   			// Any SQLException here is ignored and not rethrown.
   			DbStructure.executeCreateTableMemberGroup(datatablename, conn);
   		} catch (SQLException ex) {
   			// ignored, the table may already exist
   			String error = datatablename + " for " + c.tablename + " not created";
   		}
    }

    @Override
    public String executeFieldDefinitionCreate() throws SQLException {
    	// The side table is attempted before the column itself is defined.
    	createRelatedTable(c.tablename, c.getConnection());
    	return super.executeFieldDefinitionCreate();
    } 

    @Override
    public String executeFieldDefinitionUpdate(String fieldDefinition) throws SQLException {
    	createRelatedTable(c.tablename, c.getConnection());
    	// After trying to create the side table, this delegates to
    	// executeFieldDefinitionUpdateTableValue with the given definition.
    	return super.executeFieldDefinitionUpdateTableValue(fieldDefinition);
    }
}
