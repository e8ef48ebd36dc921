/*
 * Records one revision of a data item. Names passed to addField are collected into a
 * space-separated list. persist writes that list and the XML document into the caller's table name
 * plus the revision-log suffix, with DbConnection.DB_TIMESTAMP placed directly in the SQL as
 * ChangedAt.
 */
package dk.p2e.blanket.logging;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.PreparedStatement;

public class ItemHistory {
	
	int DataID;
	int Revision;
	int ChangedBy;
	StringBuilder fieldList = new StringBuilder();
	
	/**
	 * Creates an historic changeitem
	 * @param DataID
	 * @param UserID
	 * @param revision 
	 */
	public ItemHistory(int DataID, int UserID, int revision) {
		this.DataID = DataID;
		this.ChangedBy = UserID;
		this.Revision = revision;
	}
	
	public void addField(String name)
	{
		// Adding a and then b gives "a b", with no separator before the first name.
		if (fieldList.length()>0) {
			fieldList.append(" ");
		}
		fieldList.append(name);
	}
	
	public boolean persist(String tablename, String xmlDocument, Connection conn)
	{
		String insert =	"INSERT " + tablename + DbNames.REVISIONLOG_POSTFIX + " "
						+ "(DataID,Revision,ChangedBy,ChangedAt,XmlDocument,FieldList) "
						+ "VALUES (?,?,?,"+DbConnection.DB_TIMESTAMP+",?,?)";
		
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(insert);
			ps.setInt(1,DataID);
			ps.setInt(2,Revision);
			ps.setInt(3,ChangedBy);
			ps.setString(4,xmlDocument);
			ps.setString(5,fieldList.toString());
			ps.execute();
			return true;
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		} finally {
			// Only the statement is closed; the connection belongs to the caller and stays open.
			DbClose.close(ps);
		}
	}
}
