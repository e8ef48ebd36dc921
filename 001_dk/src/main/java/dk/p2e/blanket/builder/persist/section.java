/*
 * Describes a form section and overrides the SELECT used to load sections, so that only sections
 * referenced by matching DbNames.FORM rows are returned.
 */
package dk.p2e.blanket.builder.persist;

import dk.p2e.blanket.database.DbNames;

@SuppressWarnings({ "unchecked" })
public class section extends PersistTable
{
	String	SectionID;
	String	Section;
	String	SectionHeader;
	String	SectionScript;
	String	UUID;

	// whereClause is placed unchanged inside the subquery on DbNames.FORM, so it must name that
	// table's columns. Because the filter is IN rather than a join, a section used by several
	// forms still yields one row.
	@Override
	protected String selectDataSql(final String whereClause)
	{
		// Kun dem der bruges
		return  "SELECT DISTINCT SectionID, Section, SectionHeader, SectionScript, UUID FROM " + DbNames.FORMSECTION + " WHERE " +
				"SectionID IN (SELECT SectionID FROM " + DbNames.FORM + " WHERE " + whereClause + ")";
	}
}
