package dk.p2e.blanket.form.fields.lookup;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.QuickSearchList;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.Parser;

import java.sql.Connection;

/*
 * Defines the field as a reference to a list of values
 * defined in the database, limited to the FieldID,
 * whose items depend on the value of a master field (FieldConfig1)
 * 
 * Has dynamic list of items from SQL 
 * 
 */
public class FieldLookupListLocalNested extends FieldLookup
{
	public FieldLookupListLocalNested()
	{
		lookupTablename=DbNames.FORMFELTLOOKUP;
		lookupKeyName="LookupID";
		lookupValueExpression="Value";
		isValueUpdateTable = true;
	}
	
	boolean dependSelectEditable = false;

	@Override
	public void initialize(Command c,Security s)
	{
		super.initialize(c,s);
		setLookupWhere(s);
		// In edit mode: hide the field if the master is missing, else register with the master so it can update this list
		if(!dependSelectEditable)
		if(c.itemEdit)
		{
			String masterSelectField=FieldConfig1;
			Field master = c.fields.getElementByFieldName(masterSelectField);
			if(master==null)
			{
				showField=false;
				editField=false;
			}
			else if(master.editField) // The master (dropdown above) is displayed and we need to make the sub-menu update
			{
				dependSelectEditable=true;
				master.addRelatedSelect(this.getFieldName());
			}
		}
	}

	/**
	 * Compute WHERE filter
	 * @param s The current security object
	 */
	@Override
	protected void setLookupWhere(Security s)
	{
		lookupWhere=" WHERE FeltID="+FeltID;
		lookupOrder=" ORDER BY SortOrder";
	}

	@Override
	public String renderItemEdit()
	{			
		int id = Parser.getInteger(FieldValue);
		// Inactive items are hidden, except the item the record currently holds, so an existing
		// value still renders.
		if(id>0) lookupWhereFilter=" AND ( IsActive=1 OR "+lookupKeyName+" = "+id+")"; // Keep the current value even if inactive
		else lookupWhereFilter=" AND IsActive=1";

		// Concat <<master>> value to its related items, surrounded by @ and @
		String sql = "SELECT "+lookupKeyName+", CONCAT("+lookupValueExpression+", ' @', CAST(ParentLookupID AS CHAR), '@' ) AS "+lookupValueExpression+" FROM "+lookupTablename+lookupWhere+lookupWhereFilter;

		return getSelectBox(getFieldName(),FieldValue,sql,true);
	}
	
	@Override
	public String renderItemSearchField(int i)
	{
		// The search field lists every item of the field, ignoring IsActive and the parent.
		String sql = "SELECT "+lookupKeyName+", "+lookupValueExpression+" FROM "+lookupTablename+lookupWhere;
		return getSelectBox(HttpNames.QUERY_VALUE_PREFIX+i,"",sql,true); // We do not filter on default value
	}
	
	/**
	 * Quicksearch limited to the values of this field.
	 * @param s current user security
	 * @param conn active connections
	 * @param l language information
	 * @param SagID ID of the 'root' definition
	 * @return a list Resume items
	 */
	@Override
	public QuickSearchList getQuicksearch(Security s,Connection conn,Language l,int SagID)
	{
		lookupWhere=" WHERE FeltID="+FeltID;
		return super.getQuicksearch(s, conn, l, SagID);
	}
}
