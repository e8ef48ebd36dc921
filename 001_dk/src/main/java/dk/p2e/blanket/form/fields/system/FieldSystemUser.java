/*
 * A read-only lookup field on the user table, keyed by UserID and showing Name, that records who
 * acted on a row. initialize must run first: it stores the current user's ID, which is then used
 * for insert values, the "me"/"not me" quick searches and the "ME" input shortcut. Update SQL is
 * empty. When links are allowed, the shown name is wrapped in a usercard link.
 */
package dk.p2e.blanket.form.fields.system;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.QuickSearchItem;
import dk.p2e.blanket.form.fields.QuickSearchList;
import dk.p2e.blanket.form.fields.lookup.FieldLookup;
import dk.p2e.blanket.form.handler.QueryPart;
import dk.p2e.blanket.form.objects.Language;
import dk.p2e.blanket.form.objects.PageSelector;
import dk.p2e.blanket.html.ElementCommand;
import dk.p2e.blanket.html.ScriptElements;

import java.sql.Connection;

public class FieldSystemUser extends FieldLookup
{
	public FieldSystemUser()
	{
		isSystem 				= true;
		isSearchable 			= true;
		isTypeReference 		= true;
		PageID 					= PageSelector.SYSTEMPAGE;
		
		lookupTablename 		= "user";
		lookupKeyName 			= "UserID";
		lookupValueExpression 	= "Name";
	}
	
	/**
	 * Holds the logged-in user's ID from initialize, and stays 0 until it has run.
	 */
	int UserID = 0;

	@Override
	public void initialize(Command c, Security s)
	{
		editField 	= false;		
		UserID 		= s.getUserID();
		setLookupWhere(s);//sets the lookuporder
		//show JS / AJAX window for user
		if(!c.flagNoLinks && !c.listMode)
		{
			ScriptElements.requireAjaxWindow(c);
		}
	}
	
	
	@Override
	protected void setLookupWhere(Security s)
	{
		// Sorts lookup rows by the second selected column.
		lookupOrder	= " ORDER BY 2";

	}
	
	
	@Override
	public String getUpdateSQL(String tablename)
	{
		return "";
	}
	
	
	public String getInsertValueSQL()
	{
		// For user 42 this gives '42'.
		return "'" + UserID + "'";
	}
	
	@Override
	public QuickSearchList getQuicksearch(Security s, Connection conn, Language l, int SagID)
	{
		QuickSearchList qs = new QuickSearchList(this);
		qs.addItemsDefault(l);
		qs.addItem(new QuickSearchItem(this, l.QuicksearchMe, 		QueryPart.EQUALS, 					""+s.getUserID()));
		qs.addItem(new QuickSearchItem(this, l.QuicksearchNotMe, 	QueryPart.NOT_EQUAL,			""+s.getUserID()));
		return qs;		
	}
	
	
	@Override
	public String translateInputValue(String newValue)
	{
		if(newValue.equals("ME"))
		{
			// For user 42, "ME" becomes "42" before the parent's translation.
			newValue = ""+UserID;
		}
		return super.translateInputValue(newValue);
	}
	
	
	@Override
	public String renderItemShow()
	{
		if(!c.flagNoLinks && !c.listMode)
		{
			// This local shadows the field and is the row's stored user, not the current user.
			int UserID = DbConnection.dLookupInt(FieldName, c.tablename, "DataID="+c.DataID, c.getConnection());
			//Wraps answerstring into usercard clickable
			return ElementCommand.wrapUsercardLink(UserID, super.renderItemShow(), getFieldName());
		}
		else
		{
			return super.renderItemShow();
		}
	}
	
}
