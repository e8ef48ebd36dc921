package dk.p2e.blanket.form.fields.lookup;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.InterfaceRecordReference;
import dk.p2e.blanket.form.fields.QuickSearchList;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.util.Parser;

import java.sql.Connection;

/*
 * Defines the field as a reference to any item in the data-table of the connected definition
 * 
 */
public class FieldLookupListRecordKey extends FieldLookup implements InterfaceRecordReference
{
	public FieldLookupListRecordKey()
	{
		lookupKeyName="DataID";
		lookupValueExpression="Resume";
		isValueUpdateTable = true;
	}

	@Override
	public void initialize(Command c,Security s)
	{
		// super.initialize is not called. If c is still null, the automatic status filter is
		// skipped.
		setLookupWhere(s); // Compute WHERE filter including WorkflowStatus
		setLookupWhereSecurity(s,c.getConnection()); // Apply the security filter of the remote definition if configured
	}
	/**
	 * Creates the query for the selectable items.
	 * With a current value and the single item policy only that item is selected.
	 * @return An SQL query
	 */
	@Override
	protected String getLookupItemsSqlFiltered()
	{
		int RemoteDataID=Parser.getInteger(FieldValue);
		// With the single item policy, a record that already has a reference offers only its
		// current target.
		if(RemoteDataID>0 && Policy.lookupRecordSingleItemChange)
			return getLookupItemsSql(lookupWhereFilter+" AND DataID="+RemoteDataID);
		else return getLookupItemsSql(lookupWhereFilter);
	}
	
	/**
	 * Compute WHERE filter
	 * @param s The current security object
	 */
	@Override
	protected void setLookupWhere(Security s)
	{
		String filter=FieldConfig2;
		lookupTablename=DbNames.DATA_PREFIX+FieldConfig1;
		lookupWhereFilter="";
		if(!Parser.isEmpty(filter)) // Manually overridden
		{
			// A numeric FieldConfig2 becomes a StatusID match. Any other text is inserted as a raw
			// SQL condition in parentheses.
			lookupWhereFilter+=Parser.isInteger(filter)?" AND StatusID = "+filter:" AND ("+filter+")";
		}
		else if(c!=null)
		{
			// Manual filters can not be regarded as 'automatic'
			Definition remote = ServerRessources.getCache(true).getDefinitionByName(FieldConfig1,c.getConnection());
			// getDefinitionByName must find FieldConfig1, because remote is dereferenced without a
			// check.
			String statusFilter = ServerRessources.getCache(true).getStatusFilter(remote.FORMID,false,c.getConnection()); // Policy: Only select itms that are visible (not completed)
			if(!Parser.isEmpty(statusFilter)) lookupWhereFilter=" AND "+statusFilter;
		}
		lookupOrder=" ORDER BY Resume";
	}

	/**
	 * Compute the security part of the WHERE filter
	 * @param s The current security object
	 * @param conn active connection
	 */
	protected void setLookupWhereSecurity(Security s,Connection conn)
	{
		if(Parser.getInteger(FieldConfig3)==1) // do we have implicit security
		{
			Definition remote = ServerRessources.getCache(true).getDefinitionByName(FieldConfig1,conn);
			String securityFilter=s.getAllowedRecordsSQL(remote,conn); // Recursively get SQL WHERE clause for this link to the remote Definition
			if(!Parser.isEmpty(securityFilter))
				lookupWhere=" WHERE "+securityFilter.substring(4); // " AND " <- getAllowedRecordsSQL() (not useful for other than lookups)
			else lookupWhere=" WHERE 1=1"; // Tell Command to force filter even though it does not filter
		}
		else  lookupWhere=" WHERE 1=1"; // Tell Command to force filter even though it does not filter
	}

	@Override
	public QuickSearchList getQuicksearch(Security s,Connection conn,Language l,int SagID)
	{
		setLookupWhereSecurity(s, conn);
		return super.getQuicksearch(s, conn,l,SagID); 
	}
	
	/**
	 * Translate an input value to an ID: "latest" gives the newest record,
	 * a number is tried as a Resume first (unless banned by policy), other text is reverse looked up
	 * @param newValue Text or ID to lookup
	 * @return The matching ID or blank
	 */
	@Override
	public String translateInputValue(String newValue)
	{
		if(!Parser.isEmpty(newValue))
		{
				if(newValue.equals("latest"))
				{
					String where=lookupWhere.replace(" WHERE ",""); // Remove WHERE for use in dLookup
					// "latest" resolves to the highest DataID that passes the security filter, or
					// null when nothing matches.
					newValue=DbConnection.dLookup("max("+lookupTablename+"."+lookupKeyName+")", lookupTablename, where, c.getConnection());
					return newValue;
				}
				else if(Parser.isInteger(newValue))
				{
					if(!Policy.lookupNumberOnlyResumeBanned) // Unless numeric Resume values are banned, try the number as a Resume first
					{
						String resumeMatchID = reverseLookup(newValue);
						// A number matching a Resume wins over the same number read as a DataID.
						// When it doesn't match, the number is used as a DataID.
						if(Parser.getInteger(resumeMatchID)>0) return resumeMatchID; // We found a 'file with resume = newValue'
					}
					return newValue;
				}
				return reverseLookup(newValue);
		}
		return "";
	}

	@Override
	public boolean numberMatchesResume(long number)
	{
		if(Policy.lookupNumberOnlyResumeBanned) return false;
		else
		{
			// This is true only when some record's Resume equals the number, and never when
			// numeric Resumes are banned.
			int lastResumeLookupID=Parser.getInteger( reverseLookup(""+number) );
			return (lastResumeLookupID>0);
		}
	}

	@Override
	public String reverseLookup(String newValue)
	{
		String found = super.reverseLookup(newValue);

		if(found==null) found = "";

		return found;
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
			// A non-numeric value is translated ("latest" or Resume text) before it is returned as
			// an ID. An empty value gives 0.
			if(!Parser.isEmpty(FieldValue)) return Parser.getInteger(translateInputValue(FieldValue));
			else return 0;
		}
	}
}
