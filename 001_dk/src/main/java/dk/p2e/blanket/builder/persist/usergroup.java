/*
 * Describes a user group and overrides the SELECT so that only groups with DbNames.FORMPERMISSION
 * rows matching the caller's clause are loaded.
 */
package dk.p2e.blanket.builder.persist;

import dk.p2e.blanket.database.DbNames;

@SuppressWarnings({ "unchecked" })
public class usergroup extends PersistTable
{
	String	GroupID;
	String	Groupname;
	String	UUID;

	// The JOIN gives one row per matching permission, so DISTINCT is needed: a group holding
	// permissions on three blocks would otherwise come back three times. whereClause follows the
	// JOIN as given, so a column present in both tables, such as GroupID, needs a table prefix.
	@Override
	protected String selectDataSql(final String whereClause)
	{
		// Kun dem der bruges
		return  "SELECT DISTINCT " + DbNames.GROUP + ".GroupID, " + DbNames.GROUP + ".Groupname, " +
				DbNames.GROUP + ".UUID " + " FROM " +
				DbNames.GROUP + " JOIN " + DbNames.FORMPERMISSION + " ON " +
				DbNames.GROUP + ".GroupID = " + DbNames.FORMPERMISSION + ".GroupID" +
				" WHERE " + whereClause;
	}
}
