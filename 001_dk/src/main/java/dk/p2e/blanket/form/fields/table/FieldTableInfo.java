/*
 * Shows who created and last changed a record as a hover title. The select joins the user table
 * twice and joins creator name, created time, modifier name and modified time with '#';
 * renderItemShow splits that value back apart.
 */
package dk.p2e.blanket.form.fields.table;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.ElementInput;

// opsaming på created/modified - via join i list
public class FieldTableInfo extends Field {

 public void initialize(Command c, Security s) {
     editField = false;
 }


    /**
     * renderer create/modify fra indhold
     * @return HTML med created og modified information
     */
    public String renderItemShow() {

        // 0:CreatedByName, 1:CreatedAt, 2:ModifiedByName, 3:ModifiedAt
        String[] parts = FieldValue.split("#");

        // All four parts are needed. Because split drops trailing empty strings, an empty modified
        // time also leaves too few parts and the cell renders as an empty string.
        if(parts.length > 3) {
            return "<a title='"+c.language.InfoCreated+": "
                        + ElementInput.encodeValue(parts[1]) + " "+ElementInput.encodeValue(parts[0])+" "
                        + c.language.InfoModified+": "
                        + ElementInput.encodeValue(parts[3])+" "+ElementInput.encodeValue(parts[2])
                    +"'>"+c.style.FieldHistoryInfo+"</a>";
        } else {
            return "";
        }
    }

    /*
     * databaseopslagete felter
     */
    public String getSelectSQL(String tablename) {
        return "CONCAT( CreateUser.Name, '#', " + tablename + ".CreatedAt, '#', ModifyUser.Name, '#', " + tablename + ".ModifiedAt) AS " + this.FieldName;
    }

    public String getJoinSQL(String tablename) {
        // The aliases CreateUser and ModifyUser must match those in getSelectSQL. LEFT JOIN keeps
        // records that have no matching user.
        return " LEFT JOIN " + DbNames.USER + " AS CreateUser ON " + tablename + ".CreatedBy = CreateUser.UserID"
                + " LEFT JOIN " + DbNames.USER + " AS ModifyUser ON " + tablename + ".ModifiedBy = ModifyUser.UserID";
    }
}
