package dk.p2e.blanket.form.fields.system;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.Security;
import dk.p2e.blanket.form.fields.basic.FieldNumberInteger;
import dk.p2e.util.Parser;

import java.util.Vector;

/**
 * Used for demos and testing: asks for a number of days to age the item
 * and moves the datetime fields created/status set/completed back accordingly.
 */
public class FieldTestingAgeItem extends FieldNumberInteger
{

	public FieldTestingAgeItem()
	{
		isValueUpdateTable	= true;
	}
	
	
	@Override
	public void initialize(Command c, Security s)
	{
		super.initialize(c, s);
		//field is "administrator" only
		if(!s.isAdministrator())
		{
			// Hidden for everyone but administrators; the next check also hides it outside item
			// edit.
			showField = false;//Only for admins!!!
		}
		//only shown in item edit
				if(!c.itemEdit){showField = false;}
	}
	
	/**
	 * Make Warning-text for test field asking for days to age
	 */
	@Override
	public String renderItemEdit()
	{
		return "<p style='color:red;'>Warning: Use at your own risc in production environments</p>" + super.renderItemEdit();
	}

	
	/**
	 * Update the FieldValue (total number of days aged)
	 * Keep the new days to age as member for setting any datetime values in the update table
	 * method: getSqlUpdateDatabaseRecords(Security s, Command c)
	 */
	@Override
	public boolean updateValue(String newValue)
	{
		// The old total is read before super.updateValue overwrites FieldValue.
		int oldValue = Parser.getInteger(FieldValue);
		boolean rc = super.updateValue(newValue);
		if(needsDatabaseUpdate)
		{
			daysAge = Parser.getInteger(newValue);
			// FieldValue keeps the running total aged, e.g. 10 old plus 5 entered gives 15, while
			// daysAge keeps only the 5 for the date shift.
			FieldValue = ""+(oldValue+daysAge);//re-increment with new value
		}
		return rc;
	}


	int daysAge = 0;

	/**
	 * Add values to update database table with new aged dates for DateTimes 
	 * related to the datalist for demos and testing
	 */
	@Override
	public Vector getSqlUpdateDatabaseRecords
	(
		Security s
		,Command c
	)
	{
		Vector v = new Vector();
		// Negated so DATE_ADD moves dates back, e.g. 5 days gives INTERVAL -5 DAY.
		int ageDiff = daysAge*-1;
		if(needsDatabaseUpdate && daysAge!=0)
		{
			// Only this item's row (DataID) is shifted.
			String ageCreated 		= "UPDATE "+c.tablename+" SET CreatedAt   = DATE_ADD(CreatedAt,  INTERVAL "+ageDiff+" DAY) WHERE DataID="+c.DataID+";";
			// Null status and completion dates are skipped so they stay null.
			String ageStatusSet 	= "UPDATE "+c.tablename+" SET StatusSetAt = DATE_ADD(StatusSetAt,INTERVAL "+ageDiff+" DAY) WHERE StatusSetAt IS NOT NULL AND DataID="+c.DataID+";";
			String ageCompleted 	= "UPDATE "+c.tablename+" SET CompletedAt = DATE_ADD(CompletedAt,INTERVAL "+ageDiff+" DAY) WHERE CompletedAt IS NOT NULL AND DataID="+c.DataID+";";
			v.add(ageCreated);
			v.add(ageStatusSet);
			v.add(ageCompleted);			
		}
		return v;
	}

}
