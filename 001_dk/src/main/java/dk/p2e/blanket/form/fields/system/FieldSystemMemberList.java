/*
 * Keeps a set of users attached to one record in a separate member table, named after the form
 * table plus a member postfix, and presents it as a field whose own value is the member count.
 * initialize loads the current members once into memberListHtml and memberListId. updateValue then
 * toggles each submitted user ID through changeUserSQL, which queues an INSERT or a soft-delete
 * UPDATE in updates. When the form definition enables it, changeUserSQL also walks child records
 * through hierachicalUpdateRECURSIVE and queues the same change for each of them.
 * getSqlUpdateDatabaseRecords hands the queued statements out on save, and the edit view pairs the
 * list with a script that collects chosen IDs in a hidden input.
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

public class FieldSystemMemberList extends Field {

    public FieldSystemMemberList() {
        isValueUpdateField = true; // Do not insert, update
        isValueUpdateTable = true; // allow change without locking for changes
        isInLists = true;
        isSearchable = true;
        isComparable = true;
        isAlignRight = true;
        
        guiStandardContentWidth = 3;
    }

    @Override
    public void initialize(Command c, Security s) {
        super.initialize(c, s);
        activeUserID = s.getUserID();
        // On record creation, when FieldConfig2 parses to zero, the creating user is written to
        // the member table at once rather than queued in updates, and any failure there is
        // swallowed.
        if(c.itemCreate && Parser.getInteger(FieldConfig2) == 0) {
            insertRecordCreatorUserInMemberList(s.getUserID());
        }
        // List mode skips the per-record member query; lists show FieldValue, the count, instead
        // of names.
        if (!c.listMode) {
            loadMemberList();
        }
    }

    private void loadMemberList() {
        // The flag makes loading run only once, so a second call neither appends the members to
        // memberListHtml again nor counts them twice.
        if (!memberListLoaded) {
            String memberData = c.tablename + DbNames.MEMBER_POSTFIX;
            // Only rows with IsDeleted=0 count, because removal is a soft delete; names come from
            // the join to the user table, sorted by name.
            String sql = "SELECT "+DbNames.USER+".UserID, Name FROM " + memberData
                    + " JOIN " + DbNames.USER + " ON " + DbNames.USER + ".UserID = " + memberData + ".UserID"
                    + " WHERE " + memberData + ".DataID=" + c.DataID
                    + " AND " + memberData + ".IsDeleted=0 ORDER BY Name" ;
            ResultSet rs = null;
            try {
                rs = c.getConnection().createStatement().executeQuery(sql);
                while (rs.next()) {
                    int userId = rs.getInt(1);
                    memberListHtml.append(getUserListItem(userId, rs.getString(2)));
                    memberListId.add(userId);
                    // memberCount starts from the loaded rows and is later raised or lowered by
                    // changeUserSQL, so FieldValue tracks the count including pending changes.
                    memberCount++;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DbClose.close(rs);
            }
            // This empty div is where addMemberUser in editScript appends the names of users
            // chosen in the browser before saving.
            memberListHtml.append("<div id='memberUserNew'></div>");
            memberListLoaded = true;
        }
    }

    /**
     * Function that handles permission - specifically if system should show
     * links to users
     *
     * @param userId
     * @param userName
     * @return
     */
    private String getUserListItem(int userId, String userName) {
        // With links disabled only the bare name is returned, without the paragraph id and the
        // delete link.
        if (c.flagNoLinks) {
            return userName;
        }
        // The delete link appears only when editField is set; removeMemberUser marks the row red
        // and appends the ID to the hidden multi_ input.
        String deleteIcon = editField ? "&nbsp;<a href='' onclick=\"removeMemberUser(" + userId + ");return false;\">"
                + c.style.FieldFileDelete + "</a>" : "";
        return "<p id='memberUser" + userId + "'>"
                + ElementCommand.wrapUsercardLink(userId, userName, FieldName)
                + deleteIcon
                + "</p>";
    }

    @Override
    public String renderItemSearchField(int i) {
        return ElementInput.renderSelectBox(HttpNames.QUERY_VALUE_PREFIX + i, "", getFromList(), c.getConnection(), true);
    }

    @Override
    public String renderItemList() {
        // updateValue and changeUserSQL keep FieldValue equal to the member count, so lists show a
        // number.
        return FieldValue;
    }

    @Override
    public String renderItemShow() {
        return memberListHtml.toString();
    }

    private String getFromList() {
        // FieldConfig1 holds an optional group ID: zero means all users, otherwise only members of
        // that group, e.g. "7" adds "... AND GroupID=7"; DISTINCT keeps each user once.
        int filterGroup = Parser.getInteger(FieldConfig1);
        String fromList = "SELECT DISTINCT " + DbNames.USER + ".UserID, Name FROM " + DbNames.USER;
        if (filterGroup != 0) {
            fromList += " JOIN " + DbNames.USERGRUPPE + " ON " + DbNames.USER + ".UserID = " + DbNames.USERGRUPPE + ".UserID AND GroupID=" + filterGroup;
        }
        fromList += " ORDER BY Name";
        return fromList;
    }

    @Override
    public String renderItemEdit() {
        // The select gets an onclick calling addMemberUser, which copies the chosen ID into the
        // hidden multi_ input and clears the select, so several users can be picked before one
        // submit.
        return memberListHtml.toString() + editScript.replace("@FieldName@", getFieldName())
                + ElementInput.renderSelectBox(getFieldName(), "", getFromList(), c.getConnection(), true).replace("<select ", "<select onclick='addMemberUser(); return false;' ")
                + ElementInput.htmlHidden(getFieldName(), hiddenPrefix, "");
    }


    /**
     * Method responsible for adding or removing a member to/from the member list
     * for this field. The parameter newValue is a single userID or multiple
     * userID's separated by space. The separation is by space as a result from
     * using the javascript version of the input form, where a select element is
     * used (the hidden element needed to separate multiple input).
     *
     * @param newValue
     * @return
     */
    @Override
    public boolean updateValue(String newValue) {
        // The hidden input collects IDs like "12 15 "; trimming and splitting gives "12" and "15".
        // Pieces that Parser.getInteger turns into zero or less, such as an empty input, are
        // skipped. memberListId is not changed by a toggle, so each occurrence is judged against
        // the membership loaded from the database.
        String[] items = newValue.trim().split(" ");

        for (int i = 0; i < items.length; i++) {
            int userId = Parser.getInteger(items[i]);
            if(userId > 0) {
                changeUserSQL(userId);
                FieldValue = "" + memberCount;
                needsDatabaseUpdate = true;
            }
        }
        // Returns true even when no valid ID was found; needsDatabaseUpdate is then left as it
        // was.
        return true;
    }

    @Override
    public Vector getSqlUpdateDatabaseRecords(Security s, Command c) {
        // Builds nothing itself; it returns what changeUserSQL and the hierarchical walk queued
        // during updateValue.
        return updates;
    }

    /**
     * Queue of SQL strings for this field instance, filled while values are updated and read when
     * the record is saved.
     */
    Vector updates = new Vector();

    private void changeUserSQL(int UserID) {
        String sql = "";
        // Loaded membership decides the direction. Example: members {3,5} and input 5 queue an
        // IsDeleted=1 update and drop memberCount from 2 to 1, while input 8 queues an INSERT and
        // raises it to 3.
        if (memberListId.contains(UserID)) {
            sql = getRemoveUserExpression(c.DataID, UserID);
            updates.add(sql);
            memberCount--;
            hierachicalUpdate(UserID, true);
        } else {
            sql = getAddUserExpression(c.DataID, UserID);
            updates.add(sql);
            memberCount++;
            hierachicalUpdate(UserID,false);
        }
        FieldValue = "" + memberCount;
        needsDatabaseUpdate = true;

    }

    private void insertRecordCreatorUserInMemberList(int UserID) {
        try {
            String sql = getAddUserExpression(c.DataID, UserID);
            DbConnection.execute(sql, c.getConnection());
        } catch (Exception e) {

        }
    }

    private String getAddUserExpression(int DataID, int UserID) {
        // Each add inserts a new row with activeUserID as CreatedBy, so initialize must have run
        // to set it; soft-deleted rows are left in place, not revived.
        return "INSERT " + c.tablename + DbNames.MEMBER_POSTFIX
                + " (DataID,UserID,CreatedBy,CreatedAt) "
                + " VALUES (" + DataID + "," + UserID + "," + activeUserID + ","
                + DbConnection.DB_TIMESTAMP
                + ")";
    }

    private String getRemoveUserExpression(int DataID, int UserID) {
        // Marks every row for that record and user, including ones already marked.
        return "UPDATE " + c.tablename + DbNames.MEMBER_POSTFIX + " SET IsDeleted=1 WHERE DataID=" + DataID
                + " AND UserID=" + UserID;
    }

    /**
     * Method that can create related sql where the user is also added to all
     * related children Assumes a wish, that related users of a node will also
     * be in sub nodes e.g. for locations that you own, in the hope all users
     * will find the records.
     *
     * @param UserID
     * @param isRemove
     */
    private void hierachicalUpdate(int UserID, boolean isRemove) {
        // The walk runs only when FILTERMEMBERUSERS is on and FILTERINHERITCHILD names the column
        // in which child rows hold their parent's DataID.
        if (c.getDefinition().FILTERMEMBERUSERS) {
            childNodePointer = c.getDefinition().FILTERINHERITCHILD; // user defined
            if (!Parser.isEmpty(childNodePointer)) {
                // The visited set is cleared for each toggled user, so every user's walk starts
                // fresh.
                recursiveLoopCheck.clear();
                hierachicalUpdateRECURSIVE(c.DataID, UserID, isRemove);
            }
        }
    }

    private String childNodePointer = null;

    private HashSet<Integer> recursiveLoopCheck = new HashSet<Integer>();

    /**
     * Adds or removes the user on all child records (found through the child
     * node pointer column) whose membership state still needs changing, and
     * continues with their children.
     *
     * @param DataID
     * @param UserID
     * @param isRemove
     */
    private void hierachicalUpdateRECURSIVE(int DataID, int UserID, boolean isRemove) {
        // The record is marked visited before its children are queried, so a parent-pointer cycle
        // such as A to B to A ends after each record is seen once.
        if (recursiveLoopCheck.contains(DataID)) {
            return;
        } else {
            recursiveLoopCheck.add(DataID);
        }
        // Children are chosen by how many active member rows the user already has there: 1 for a
        // remove, 0 for an add. Records already in the target state are skipped, and the walk does
        // not continue below them.
        int expectedCount = isRemove ? 1: 0;

        String member = c.tablename + DbNames.MEMBER_POSTFIX;
        String childIdSql = "SELECT " + c.tablename + ".DataID FROM " + c.tablename + " WHERE " + childNodePointer + "=" + DataID
                + " AND (SELECT COUNT(*) FROM " + member + " WHERE IsDeleted=0 AND "
                + member + ".UserID=" + UserID + " AND " + member + ".DataID=" + c.tablename + ".DataID) = "+expectedCount;

        ResultSet rs = null;
        try {
            rs = c.getConnection().createStatement().executeQuery(childIdSql);
            while (rs.next()) {
                int childDataID = rs.getInt(1); // 'insert child
                if(isRemove) {
                    updates.add(getRemoveUserExpression(childDataID, UserID));
                } else {
                    updates.add(getAddUserExpression(childDataID, UserID));
                }
                // Recurses depth first; the child query reads current database rows, not the
                // statements queued so far.
                hierachicalUpdateRECURSIVE(childDataID, UserID, isRemove); /// children of children...
            }
        } catch (Exception e) {
        } finally {
            DbClose.close(rs);
        }
    }

    private void createRelatedTable(String datatablename, Connection conn) throws SQLException {
        try {
            // Any SQLException is caught and dropped, so failing to create the member table does
            // not stop the definition create or update.
            DbStructure.executeCreateTableMemberUser(datatablename, conn);
        } catch (SQLException ex) {
            String error = datatablename + " for " + c.tablename + " not created";
        }
    }

    @Override
    public String executeFieldDefinitionCreate() throws SQLException {
        // Both definition create and update ensure the member table before delegating to the
        // parent field.
        createRelatedTable(c.tablename, c.getConnection());
        return super.executeFieldDefinitionCreate();
    }

    @Override
    public String executeFieldDefinitionUpdate(String fieldDefinition) throws SQLException {
        createRelatedTable(c.tablename, c.getConnection());
        return super.executeFieldDefinitionUpdateTableValue(fieldDefinition);
    }

    /**
     * Holds only IDs loaded from the database; toggles never add to or remove from it.
     */
    private HashSet<Integer> memberListId = new HashSet<Integer>();
    int memberCount = 0;
    int activeUserID = 0;
    boolean memberListLoaded = false;
    StringBuilder memberListHtml = new StringBuilder("");

    /**
     * Must match the '#multi_@FieldName@' selectors used in editScript.
     */
    static final String hiddenPrefix = "multi_";
    
     static final String editScript = "<script>\n"
                + "function removeMemberUser(id) { $('#memberUser'+id).css('background-color', 'red'); var last = $('#multi_@FieldName@').val(); $('#multi_@FieldName@').val(last+id+' '); }\n"
                + " function addMemberUser() { var id = $('#@FieldName@').val();if(id>0) { var name = $('#@FieldName@  option:selected').text();$('#memberUserNew').append(\"<p>\"+name+\"</p>\");var last = $('#multi_@FieldName@').val(); $('#multi_@FieldName@').val(last+id+' '); $('#@FieldName@').val(''); }}\n"
                + " $('#memberUserNew').click(function(){ $('#memberUserNew').html('');\n"
                + "  $('#multi_@FieldName@').val('')\n;});</script>";
     
}
