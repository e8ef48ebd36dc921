package dk.p2e.blanket.form.objects;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.SharedContent;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;

/**
 * One form section: a display name plus header HTML and on-load script that addContent hands to
 * the page.
 */
public class Section
{
	// ivars
	int     SectionID = 0;
	/** The displayable name in the section list */
	public String Section = "Undefined";
	/** the html-text without duplicates that should be on the page header */
	public String SectionHeader;
	/** the javascript text that should be inserted on the load-event */
	public String SectionScript;

	boolean t = false;


	public void addContent(Command c)
	{
		SharedContent sc = c.getSharedContent();
		sc.appendHeaderContent(SectionHeader);
		sc.addOnLoadCode(SectionScript);
	}

	// Static
	static String sql = "SELECT * " +
						"FROM " + DbNames.FORMSECTION + " " +
						"WHERE 1=1";



	/**
	 * Loads all the sections defined
	 * from the database.
	 *
	 * @param conn the interface to the database
	 * @return a Hashtable mapping between sectionIDs and actual section-objects.
	 */
	public static Hashtable<Integer, Section> loadSections(Connection conn)
	{
		// Keyed by SectionID. If an ID repeats, the last row read replaces the earlier one.
		Hashtable<Integer,Section> allSections = new Hashtable<Integer,Section>();
		ResultSet rs = null;

		try
		{
			rs = conn.createStatement().executeQuery(sql);
			Section s;
			while (rs.next())
			{
				s = new Section();
				s.SectionID = rs.getInt("SectionID");
				s.Section = rs.getString("Section");
				s.SectionHeader = rs.getString("SectionHeader");
				s.SectionScript = rs.getString("SectionScript");

				allSections.put(s.SectionID,s);
			}
		}
		catch (Exception e) {
			// On an error, the sections read before it are still returned.
			e.printStackTrace();
		}
		return allSections;

	}

}
