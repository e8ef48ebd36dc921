package dk.p2e.blanket.form.fields.system;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;

/**
 * Handles user permission for related list or lines , to set line to RO or hidden if existing 
 * e.g. for mailing list
 * The related user field is fieldconfig1 e.g. "memberUserID"
 * The related fields is to be set to ro or hidden if mentioned in fieldconfig3 fieldlist e.g. "MemberFirstname MemberLastName"
 * 
 */
public class FieldUserPermission extends Field
{

	public FieldUserPermission()
	{
		isValueVirtual 	= true;
		isValueSelect 	= false;
		isSearchable 	= false;
		isInLists 		= false;
	}
	
	
	@Override
	public void initialize(Command c, Security s)
	{
		//USER: fieldconfig1 holds the user fields
		String[] userFields = FieldConfig1.split(" ");
		//LIST: hide all fields listed in fieldconfig3
		if(c.listMode)
		{
			String[] fieldsRead = FieldConfig3.split(" ");
			for(int i=0;i<fieldsRead.length;i++)
			{
				Field r = c.fields.getElementByFieldName(fieldsRead[i]);
				if(r!=null)
				{
					r.showField = false;
				}
			}
			return;	
		}
		// Builds e.g. "DataID=7 AND (memberUserID=3 OR ownerUserID=3)" from the user fields and
		// the current user.
		StringBuilder where= new StringBuilder();
		where.append("DataID=").append(c.DataID).append(" AND (");
		for(int i=0; i<userFields.length; i++)
		{
			if(i>0)
			{
				where.append(" OR ");
			}
			where.append(userFields[i]).append("=").append(s.getUserID());
		}
		where.append(")");
		int userInList = DbConnection.dLookupInt("count(*)",c.tablename,where.toString(),c.getConnection());
		// The user is assigned when any of the listed user fields on this record equals the
		// current user.
		boolean userIsAssigned = userInList>0?true:false;
		
		//WRITE: fields in fieldconfig2 are editable only for assigned users
		String[] fieldsWrite = FieldConfig2.split(" ");
		for(int i=0;i<fieldsWrite.length;i++)
		{
			Field r = c.fields.getElementByFieldName(fieldsWrite[i]);
			if(r!=null)
			{
				//editable if user is assigned, else readonly
				r.editField = userIsAssigned;
				//if USER on LINE : always Show
				if(userIsAssigned)
				{
					// Only assigned users force these fields visible; for others the earlier show
					// state is kept.
					r.showField = true;
				}
			}
		}
		//READ: fields in fieldconfig3 are shown only for assigned users
		String[] fieldsRead = FieldConfig3.split(" ");
		for(int i=0;i<fieldsRead.length;i++)
		{
			Field r = c.fields.getElementByFieldName(fieldsRead[i]);
			if(r!=null)
			{
				r.showField = userIsAssigned;
			}
		}
		//This line is hidden
		hideField = true;
		
	}

}
