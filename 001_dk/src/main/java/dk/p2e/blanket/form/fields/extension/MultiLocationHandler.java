/*
 * Gives each Command one MultiLocationData, kept in its sharedObjects map under a fixed key, so
 * every field on a form shares one cache and one set of pending edits. The table is the command's
 * table name plus the DbNames postfix, with "Resume" as title column.
 */
package dk.p2e.blanket.form.fields.extension;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;

public class MultiLocationHandler 
{
	static final String sharedObjectsKey = "multiLocationHandler";
	
	public static MultiLocationData getMultiLocation(Command c)
	{
		if (c.sharedObjects.containsKey(sharedObjectsKey))
		{
			return (MultiLocationData)c.sharedObjects.get(sharedObjectsKey);
		}
		else
		{
			MultiLocationData multiLocationRecords = new MultiLocationData(c, getLocationTableName(c), getLocationTitleName());
			c.sharedObjects.put(sharedObjectsKey, multiLocationRecords);
			return multiLocationRecords;
		}
	}
	
	
	public static String getLocationTableName(Command c) 
	{
		return c.tablename + DbNames.MULTIVALUES_POSTFIX;
	}

	
	public static String getLocationTitleName() 
	{
		return "Resume";
	}

	
}
