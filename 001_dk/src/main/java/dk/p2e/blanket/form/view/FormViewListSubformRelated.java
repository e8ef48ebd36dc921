/*
 * Lists subform records that are connected to a parent record through a separate relation table,
 * instead of through a link field in the child table. The relation table name and the direction
 * flag decide which relation column is matched against the parent's DataID.
 */
package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;

import java.util.Hashtable;

public class FormViewListSubformRelated extends FormViewListSubform
{
	public FormViewListSubformRelated(Command _command, Security _security) {
		super(_command, _security);
	}
	
	String parentRelationTable="";
	boolean parentRelationForward=false;

	// Start list subform
	public StringBuilder showSubformList(String parentRelationTable, int ParentDataID, boolean parentRelationForward)
	{	this.ParentDataID=ParentDataID;
		this.parentRelationTable=parentRelationTable;
		this.parentRelationForward=parentRelationForward;
		return showList(new Hashtable());
	}
	
	// Search on related DataID
	protected void appendAdditionalWhereCriterions(StringBuilder sqlWhere) 
	{	String firstDataID="DataID";
		String secondDataID="ParentDataID";
		
		// For example, when the flag is false and ParentDataID is 12, the query keeps DataID
		// values from rows where ParentDataID = 12; a true flag swaps the two columns.
		if (parentRelationForward)
		{	firstDataID="ParentDataID";
			secondDataID="DataID";
		}
		
		String subSelect="SELECT " + firstDataID + " FROM " + parentRelationTable + " WHERE " + secondDataID + " = " + ParentDataID;
		sqlWhere.append(" AND " + command.tablename + ".DataID IN (" + subSelect + ")");
	}
}
