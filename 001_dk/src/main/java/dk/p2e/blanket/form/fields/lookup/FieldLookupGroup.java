package dk.p2e.blanket.form.fields.lookup;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.handler.NotificationBuilder;
import dk.p2e.util.Parser;

/*
 * Defines the field as a reference to the user group table in the database
 * 
 */
public class FieldLookupGroup extends FieldLookup
{
	public FieldLookupGroup()
	{
		// A filter built by setLookupWhere from FieldConfig1 replaces the empty filter set here.
		// If FieldConfig1 is empty, every group can be chosen.
		lookupTablename = DbNames.GROUP;
		lookupKeyName = "GroupID";
		lookupValueExpression = "GroupName";
		lookupWhereFilter = "";
	}
	
	boolean doNotification=false;
	NotificationBuilder nh;
	String notificationTitle;

	@Override
	public void initialize(Command c,Security s)
	{
		super.initialize(c,s);
		setLookupWhere(s);
		
		// FieldConfig2 = 1 means that the selected group is notified when the value changes
		if(Parser.getInteger(FieldConfig2)==1)
		{
			doNotification=true;
			nh=c.getNotificationSession(); // we want to lazy-load this so avoid it unless needed
			notificationTitle=getDisplayName();
		}
	}

	/**
	 * Compute WHERE filter from FieldConfig1
	 * @param s The current security object
	 */
	@Override
	protected void setLookupWhere(Security s)
	{
		if(!Parser.isEmpty(FieldConfig1))
		{
			String []parts=FieldConfig1.split(" ");
			// Starting the list with 0 keeps the IN clause valid SQL. For example "3 7" gives "0,
			// 3, 7", and a token that doesn't parse as an integer is added as whatever
			// Parser.getInteger returns.
			StringBuilder list=new StringBuilder("0"); // Make sure the list is never empty
			for(int i=0;i<parts.length;i++)
			{
				list.append(", "+Parser.getInteger(parts[i]));
			}
			lookupWhere=" WHERE GroupID IN ("+list.toString()+")";
		}
	}

	/**
	 * Update the value of the field.
	 * @param newValue New value of the field
	 * @return true if the update was performed
	 */
	@Override
	public boolean updateValue(String newValue)
	{
		// Read before the super call, because a successful update replaces FieldValue and the
		// change check below needs the old value.
		String lastValue=FieldValue;
		boolean updateOk=super.updateValue(newValue);

		// The group is notified only when the update succeeded, notification is configured and the
		// value actually changed. lastValue must not be null here.
		if(updateOk && doNotification && !lastValue.equals(newValue))
		{
			int GroupID = Parser.getInteger(newValue);
			nh.addGroupNotification(c.language.NotifyDirected+notificationTitle, GroupID);
		}
		return updateOk;
	}
}
