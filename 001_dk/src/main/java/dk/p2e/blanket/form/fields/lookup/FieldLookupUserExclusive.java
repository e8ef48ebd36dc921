/*
 * Restricts the user picker to exclusive groups. initialize first runs the parent initialization,
 * which already calls this class's setLookupWhere. In item mode, a form field ExclusiveGroupID,
 * read as a number or as a group name, then narrows the list to active users of that group.
 * Otherwise the filter is built again from the user's rights.
 */
package dk.p2e.blanket.form.fields.lookup;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.util.Parser;

public class FieldLookupUserExclusive extends FieldLookupUser {

	int i=0;


	public void initialize(Command c,Security s) {
		super.initialize(c,s);
		// override if exclusive is defined in form
		String groupFilter = null;
		if (c.itemMode) {
			Field f = c.fields.getElementByFieldName("ExclusiveGroupID");
			if (f!=null) {
				int exg = Parser.getInteger(f.FieldValue);
				if (exg==0) {
					// A non-numeric value is treated as a group name and resolved to its GroupID.
					// An unknown name stays 0 and gives no filter.
					exg = DbConnection.dLookupInt("GroupID","usergroup","Groupname='"+DbConnection.escapeSQL(f.FieldValue)+"'",c.getConnection());
				}	
				if (exg!=0) {
					groupFilter = " WHERE user.ExclusiveGroup="+exg+" AND user.IsActive=1";
					this.lookupWhere = groupFilter;
				}
			}
		}
		// This runs only when the form supplied no usable group, so the form's group takes
		// precedence.
		if (groupFilter==null) setLookupWhere(s);
		UserID = s.getUserID();
		if (this.FieldDefault!=null && FieldDefault.equals("USER")) FieldDefault = ""+UserID;
	}
	
	protected void setLookupWhere(Security s) {
		// The join is written into lookupWhere itself, since lookupWhereJoin is not set in this
		// method.
		if(!Policy.doAdvancedGroupSecurity) {
			if (s.hasExclusiveGroup()){
				lookupWhere = " WHERE user.ExclusiveGroup="+s.getExclusiveGroupID();
			} else {
				lookupWhere = " JOIN usergroupmember ON "+this.lookupTablename+".UserID = usergroupmember.UserID"+
				" WHERE usergroupmember.GroupID IN (SELECT GroupID FROM usergroup WHERE IsExclusive=1)";
			}
		} else {
			if(s.hasExclusiveGroup()){
				lookupWhere = " JOIN usergroupmember ON "+this.lookupTablename+".UserID = usergroupmember.UserID" +
				" WHERE usergroupmember.GroupID IN " + s.getExclusiveGroupListSql();
			}else{
				lookupWhere = " JOIN usergroupmember ON "+this.lookupTablename+".UserID = usergroupmember.UserID" +
				" WHERE usergroupmember.GroupID IN (SELECT GroupID FROM usergroup WHERE IsExclusive=1)";
			}
		}
	}

}
