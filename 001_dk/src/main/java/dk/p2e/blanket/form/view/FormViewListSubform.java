package dk.p2e.blanket.form.view;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.html.HttpNames;

import java.util.Hashtable;

/**
 * List shown inside a parent record, limited to children linked through ParentLinkField.
 */
public class FormViewListSubform  extends FormViewList
{	public FormViewListSubform(Command _command, Security _security)
	{ 	super(_command, _security);
    }

	// Link to the parent record
	int ParentDataID=0;
	String ParentLinkField="";
	/**
	 * 0 means no status filter; only values above 0 add a StatusID condition.
	 */
	int ChildStatusID=0;
	
	// Include as subform
	public StringBuilder showSubformList(String ParentLinkField, int ParentDataID)
	{	this.ParentDataID=ParentDataID;
		this.ParentLinkField=ParentLinkField;
		
		return showList(new Hashtable());
	}

	/**
	 * Only the four-argument overload sets this. Other calls keep whatever an earlier call left.
	 */
	boolean displayAllFields=false;

	public StringBuilder showSubformList(String ParentLinkField, int ParentDataID, Hashtable parameters, boolean displayAllFields)
	{	this.displayAllFields=displayAllFields;
		this.ParentDataID=ParentDataID;
		this.ParentLinkField=ParentLinkField;
		
		return showList(parameters);
	}
	
	public StringBuilder showSubformList(String ParentLinkField, int ParentDataID, int ChildStatusID)
	{	this.ParentDataID=ParentDataID;
		this.ParentLinkField=ParentLinkField;
		this.ChildStatusID=ChildStatusID;
		
		return showList(new Hashtable());
	}
	
	// Support subform with same data in sub's subform
	boolean normalSubList=true;
	/**
	 * normalSubList false selects the shared link columns in appendAdditionalWhereCriterions.
	 */
	int ParentSagID=0;
	
	public StringBuilder showSharedSubformList(String ParentLinkField, int ParentSagID, int ParentDataID, Hashtable parameters)
	{	normalSubList=false;
		this.ParentSagID=ParentSagID;
		this.ParentDataID=ParentDataID;
		this.ParentLinkField=ParentLinkField;
	
		return showList(new Hashtable());
	}
	
	
	// Subform - selection of fields to display
	protected void handleFieldsToDisplay(Hashtable parameters) 
	{	// Selection pages don't show subforms - poor look
		// Without an explicit show-field selection, columns come from field flags: all visible
		// fields when displayAllFields is set, else those marked for subforms. The loop starts at
		// systemFieldCount, so system fields keep their setting.
		if (!parameters.containsKey(HttpNames.QUERY_SHOWFIELD))
		{	// Show only fields that are set to subform or visible
			for (int i=systemFieldCount; i<fields.size(); i++)
			{	Field field = (Field)fields.get(i);
				field.listField=displayAllFields ? field.showField : field.isSubforms; 
			}
		}
		else
		{	super.handleFieldsToDisplay(parameters);
		}	
	}
	
	// Hide field used for linking
	protected void handleHiddenFields()
	{	// Switch off show for link field
		// The link field is hidden only when the list is included in a parent page.
		if (command.flagInclude)
		{	Field foreignKey = fields.getElementByFieldName(ParentLinkField);
			if (foreignKey != null)
			{	foreignKey.showField = false;	// general
			}
		}
	}
	
	// Limit selection to parent data item in subform
	protected void appendAdditionalWhereCriterions(StringBuilder sqlWhere)
	{	if (command.flagInclude)
		{	if (normalSubList)
			{	sqlWhere.append(" AND " + command.tablename + "." + ParentLinkField + "=" + ParentDataID);

				// Only on normal subforms
				if (ChildStatusID>0)
				{	sqlWhere.append(" AND " + command.tablename + ".StatusID=" + ChildStatusID);
				}
			}
			else
			{	sqlWhere.append(" AND " + command.tablename + "." + ParentLinkField + "_SagID" + "=" + ParentSagID);
				// Shared subforms match both parent case and record. For example, link field
				// "Parent" uses Parent_SagID and Parent_DataID.
				sqlWhere.append(" AND " + command.tablename + "." + ParentLinkField + "_DataID" + "=" + ParentDataID);
			}
		}
	}

	// Not set default fields
	protected void setDefaultFields()
	{
	}
}
