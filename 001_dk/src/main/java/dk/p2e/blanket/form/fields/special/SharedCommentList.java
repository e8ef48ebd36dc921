/*
 * Loads every comment for the current record from the form's comment table, joined with the user
 * name, newest first. Each comment is stored under its FeltID key, next to an empty item under key
 * 0.
 */
package dk.p2e.blanket.form.fields.special;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.fields.SharedListHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SharedCommentList extends SharedListHandler {
	public SharedCommentList( Command c ) {
		super("SharedCommentList", c);
	}

	public void populateImpl() {
		String tablenameFile = command.tablename + DbNames.COMMENT_POSTFIX;
		SharedCommentItem o;

		// Tom post under nøgle 0
		SharedCommentItem dummy = new SharedCommentItem();
		// Key 0 always holds an empty item, even when the query fails or finds no comments.
		putItem(0, dummy);

		// Indlæs nyeste først
		ResultSet rs = null;
		try {
			String sql = "SELECT "+ tablenameFile+".Comment, " + tablenameFile+".Timestamp, user.Name, FeltID" +
					" FROM " + tablenameFile +
					" JOIN user ON user.UserID = " + tablenameFile+".UserID " +
					" WHERE DataID="+command.DataID+
					" ORDER BY "+ tablenameFile+".Timestamp DESC";
			Systemout.printsql(sql);
			rs = command.getConnection().createStatement().executeQuery(sql);

			while ( rs.next() ) {
				o = new SharedCommentItem();
				o.Comment	= rs.getString(1);
				o.Timestamp = rs.getString(2);
				o.User		= rs.getString(3);
				// Rows with a null comment are skipped.
				if( o.Comment!=null ) {
					putItem(rs.getInt(4), o);
				}
			}
		} catch (java.sql.SQLException ex) {
			ex.printStackTrace();
			// On an SQL error, only the items added so far remain, and the result set is still
			// closed in finally.
			return;
		} finally {
			DbClose.close(rs);
		}
	}
}
