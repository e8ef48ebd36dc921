package dk.p2e.blanket.form.fields.lookup;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.form.fields.InterfaceRecordReference;
import dk.p2e.blanket.form.fields.QuickSearchList;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.blanket.html.HttpNames;
import dk.p2e.util.Parser;

import java.sql.Connection;

/*
 * Defines the field as a reference to any item in the data-table of the connected definition,
 * whose items depend on the value of a master field (FieldConfig2)
 * 
 */
public class FieldLookupListRecordKeyNested extends FieldLookup implements InterfaceRecordReference
{
	public FieldLookupListRecordKeyNested()
	{
		lookupKeyName="DataID";
		lookupValueExpression="Resume";
		isValueUpdateTable=true;
	}

	String relatedParentKey="";
	
	@Override
	public void initialize(Command c,Security s)
	{
		String localParentKey = FieldConfig2;
		relatedParentKey = FieldConfig3;

		// The master must be resolved before setLookupWhereSecurity, which decides on security
		// from it.
		master = c.fields.getElementByFieldName(localParentKey);
		setLookupWhere(s);
		setLookupWhereSecurity(s,c.getConnection()); // Status filter and security filter of the remote definition
		
		// In edit mode: hide the field if the master is missing, else register with the master so it can update this list
		if(!dependSelectEditable)
		if(c.itemEdit)
		{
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
	
	boolean dependSelectEditable = false;
	Field master=null;
	Definition remote;

	/**
	 * Compute WHERE filter
	 * @param s The current security object
	 */
	@Override
	protected void setLookupWhere(Security s)
	{
		String relatedTable=FieldConfig1;

		lookupTablename=DbNames.DATA_PREFIX+relatedTable;
		lookupWhereFilter="";
		lookupOrder=" ORDER BY Resume";
	}

	/**
	 * Compute the status and security parts of the WHERE filter
	 * @param s The current security object
	 * @param conn active connection
	 */
	protected void setLookupWhereSecurity(Security s, Connection conn)
	{
		// The remote definition is kept for setSecurity and must exist, since FORMID is read
		// without a check.
		remote = ServerRessources.getCache(true).getDefinitionByName(FieldConfig1,conn);
		
		String statusFilter = ServerRessources.getCache(true).getStatusFilter(remote.FORMID,false,conn); // Policy: Only select itms that are visible (not completed)
		if(!Parser.isEmpty(statusFilter)) lookupWhereFilter=" AND "+statusFilter;
		
		// If Security is requested in the configuration or there is no master (implicit security) - apply it.
		if(master!=null)
		{
			if(Parser.getInteger(master.FieldConfig3)==1) // do we have implicit security
				setSecurity(s, conn);
		}
		else setSecurity(s, conn);
	}
	
	protected void setSecurity(Security s,Connection conn)
	{
		String securityFilter=s.getAllowedRecordsSQL(remote,conn); // Recursively get SQL WHERE clause for this link to the remote Definition
		if(!Parser.isEmpty(securityFilter))
			lookupWhere=" WHERE "+securityFilter.substring(4); // " AND " <- getAllowedRecordsSQL() (not useful for other than lookups)
		else lookupWhere=" WHERE 1=1"; // Tell Command to force filter even though it does not filter
	}

	@Override
	public QuickSearchList getQuicksearch(Security s,Connection conn,Language l,int SagID)
	{
		setLookupWhereSecurity(s, conn);
		return super.getQuicksearch(s, conn,l,SagID); 
	}

	@Override
	public String renderItemEdit()
	{
		// Concat <<master>> value to its related items, surrounded by @ and @
		lookupValueExpression="CONCAT("+lookupValueExpression+", ' @', CAST("+relatedParentKey+" AS CHAR), '@' ) AS "+lookupValueExpression;

		// The label gets "@<parent key>@" appended, so the page can filter the options by the
		// master's value.
		String sql = "SELECT "+lookupKeyName+", "+lookupValueExpression+" FROM "+lookupTablename+" "+lookupWhere+lookupWhereFilter;

		return getSelectBox(getFieldName(),FieldValue,sql,true);
	}

	@Override
	public String renderItemSearchField(int i)
	{
		String sql = "SELECT "+lookupKeyName+", "+lookupValueExpression+" FROM "+lookupTablename+" "+lookupWhere;
		return getSelectBox(HttpNames.QUERY_VALUE_PREFIX+i,"",sql,true); // We do not filter on default value
	}

	@Override
	public String getTranslation(String name)
	{
		return name;
	}

	@Override
	public int getRelatedSagID()
	{
		return c.getDefinition(FieldConfig1).FORMID;
	}
	
	@Override
	public int getRelatedDataID()
	{
		int directDataID=Parser.getInteger(FieldValue);
		if(directDataID>0) return directDataID;
		else
		{
			if(!Parser.isEmpty(FieldValue)) return Parser.getInteger(translateInputValue(FieldValue));
			else return 0;
		}
	}
}
