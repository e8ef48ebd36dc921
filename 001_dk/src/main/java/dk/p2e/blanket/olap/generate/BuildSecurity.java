/*
 * Builds the role section of an OLAP schema from the form permission tables. Each build step runs
 * one query and feeds its rows into a per-role map of CubeAccessList objects, and the collected
 * roles are then rendered as XML text. execute runs six steps in a fixed order on the same Command
 * connection, and all of them write into the shared cubeGrants map. Whole-cube grants come first,
 * then status grants, then field denials, then grants from the custom OLAP table. Any exception
 * abandons the build and yields only an HTML comment marker. An instance keeps accumulating
 * grants, so each build uses a new one.
 */
package dk.p2e.blanket.olap.generate;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.Command;

import java.util.Hashtable;

public class BuildSecurity extends dk.p2e.blanket.codeunit.CodeunitPagecontent {


    /**
     * Entry point for callers that hold only a JDBC connection: it wraps the connection in a
     * Command and runs a fresh builder with no user and no parameters, neither of which execute
     * reads.
     */
    public static String getAllDefaultCubeSchema(java.sql.Connection conn)
    {
        Command c = new Command(0);
        c.conn = conn;
        BuildSecurity b = new BuildSecurity();
        return b.execute(c, null, null);
    }

    @Override
    public String execute(Command c, dk.p2e.blanket.form.Security user, Hashtable parameters)
    {
		// Order matters because a role's cube item keeps the default level chosen when it is first
		// created. Running the all-access steps before the status and field steps gives those
		// cubes a default of "all" rather than "none".
		try {
        buildSpecialOlapFullAcces(c);
        buildDefaultOlapAllAcces(c);
		buildDefaultOlapStatusAcces(c);
		buildDefaultOlapFieldAccesPositive(c);
		buildDefaultOlapFieldAccesNegative(c);
		buildCustomOlap(c);
		} catch (Exception e) {e.printStackTrace(); return "<!-- AN ERROR ENDED THE SCHEMA BUILDER -->";}
        // Reached only when every step succeeded; on failure the catch returns its marker and the
        // partly filled map is dropped with the instance.
        return getAllRoleDefinitions();
    }

	/**
	 * Grants whole-cube access to the group named as a form's full-access group, for active forms
	 * in the default OLAP build, independent of any per-form permission rows.
	 */
	private void buildSpecialOlapFullAcces(Command c) throws Exception
	{
				//Build special OLAP rights
				String fieldSelect = "SELECT Groupname, SagNavn " +
									 " FROM " + DbNames.FORM +
									 " JOIN " + DbNames.GROUP + " ON " + DbNames.GROUP + ".GroupID = " + DbNames.FORM + ".OlapFullAccessGroupID " +
									 " WHERE " + DbNames.FORM + ".IsActive = 1 "
									 			+ "AND " + DbNames.FORM + ".DoOlapDefault = 1 "
												+ "ORDER BY 1";

				java.sql.ResultSet rs = null;
				try {
					// Any exception is rethrown unchanged so that execute aborts the whole build;
					// the result set is closed in finally either way.
					rs = c.getConnection().createStatement().executeQuery(fieldSelect);
					while(rs.next())
					{
						addCubeGrantAllAcces(rs.getString(1), rs.getString(2));
					}
				} catch (Exception e) { throw e; }
				finally { dk.p2e.util.DbClose.close(rs); }
	}

	/**
	 * Whole-form read rights are permission rows with AllowRead = 1 on block 0 and status 0, for
	 * forms using default OLAP security; rows for a specific block or status are left to the later
	 * steps.
	 */
	private void buildDefaultOlapAllAcces(Command c) throws Exception
	{
		String fieldSelect = "SELECT Groupname, SagNavn " +
							 " FROM " + DbNames.FORM +
							 " JOIN " + DbNames.FORMPERMISSION + " ON " + DbNames.FORMPERMISSION + ".SagID = " + DbNames.FORM + ".SagID " +
							 " JOIN " + DbNames.GROUP + " ON " + DbNames.FORMPERMISSION + ".GroupID = " + DbNames.GROUP + ".GroupID " +

							 " WHERE " + DbNames.FORMPERMISSION + ".AllowRead = 1 "
									   + "AND " + DbNames.FORMPERMISSION + ".BlockID = 0 "
									   + "AND " + DbNames.FORMPERMISSION + ".StatusID = 0 "
									   + "AND " + DbNames.FORM + ".IsActive = 1 "
									   + "AND " + DbNames.FORM + ".DoOlapDefaultSecurity = 1 "
									   + "AND " + DbNames.FORM + ".DoOlapDefault = 1 "
									   + "ORDER BY 1";

		java.sql.ResultSet rs = null;
		try {
			rs = c.getConnection().createStatement().executeQuery(fieldSelect);
			while(rs.next())
			{
				addCubeGrantAllAcces(rs.getString(1), rs.getString(2));
			}
		} catch (Exception e) { throw e; }
		finally { dk.p2e.util.DbClose.close(rs); }
	}

	/**
	 * Status rules are rows with a status ID above 0, block 0 and a nonzero AllowRead; they become
	 * member grants on the Status hierarchy of the form's cube. Sorting AllowRead descending puts
	 * allow rows before deny rows for the same group and status.
	 */
	private void buildDefaultOlapStatusAcces(Command c) throws Exception
	{
		String fieldSelect = "SELECT Groupname, SagNavn, Status, AllowRead " +
							 " FROM " + DbNames.FORM +
							 " JOIN " + DbNames.FORMPERMISSION + " ON " + DbNames.FORMPERMISSION + ".SagID = " + DbNames.FORM + ".SagID " +
							 " JOIN " + DbNames.GROUP + " ON " + DbNames.FORMPERMISSION + ".GroupID = " + DbNames.GROUP + ".GroupID " +
							 " JOIN " + DbNames.FORMSTATUS + " ON " + DbNames.FORMSTATUS + ".StatusID = " + DbNames.FORMPERMISSION + ".StatusID " +

							 " WHERE " + DbNames.FORMPERMISSION + ".AllowRead <> 0 "
									   + "AND " + DbNames.FORMPERMISSION + ".BlockID = 0 "
									   + "AND " + DbNames.FORMPERMISSION + ".StatusID > 0 "
									   + "AND " + DbNames.FORM + ".IsActive = 1 "
									   + "AND " + DbNames.FORM + ".DoOlapDefaultSecurity = 1 "
									   + "AND " + DbNames.FORM + ".DoOlapDefault = 1 "
									   + "ORDER BY 1,3,4 DESC";

		java.sql.ResultSet rs = null;
		try {
			rs = c.getConnection().createStatement().executeQuery(fieldSelect);
			while(rs.next())
			{
				// A positive AllowRead allows and a negative one denies; for example, AllowRead -1
				// for status "Closed" yields a MemberGrant with access="none".
				boolean allow = rs.getInt(4) > 0;
				addCubeGrantStatusAcces(rs.getString(1), rs.getString(2), rs.getString(3), allow);
			}
		} catch (Exception e) { throw e; }
		finally { dk.p2e.util.DbClose.close(rs); }

	 }

	/**
	 * Field allow-lists work by subtraction. The handler starts from every dimension field of each
	 * solution and removes each field a role may read through a block with AllowRead = 1; whatever
	 * remains becomes a deny grant. Example: solution fields A, B, C and a role that reads a block
	 * containing A leave B and C, giving two access="none" hierarchy grants for that role.
	 */
	private void buildDefaultOlapFieldAccesPositive(Command c) throws Exception
	{
		FieldCollectionHandler allFields = new FieldCollectionHandler(c.getConnection());

		String fieldSelect = "SELECT Groupname, SagNavn, FeltNavn " +
							 " FROM " + DbNames.FORM +
							 " JOIN " + DbNames.FORMPERMISSION + " ON " + DbNames.FORMPERMISSION + ".SagID = " + DbNames.FORM + ".SagID " +
							 " JOIN " + DbNames.GROUP + " ON " + DbNames.FORMPERMISSION + ".GroupID = " + DbNames.GROUP + ".GroupID " +
							 " JOIN " + DbNames.FORMFELT + " ON " + DbNames.FORMFELT + ".BlockID = " + DbNames.FORMPERMISSION + ".BlockID " +

							 " WHERE " + DbNames.FORMPERMISSION + ".AllowRead = 1 "
									   + "AND " + DbNames.FORMPERMISSION + ".BlockID > 0 "
									   + "AND " + DbNames.FORMPERMISSION + ".StatusID = 0 "
									   + "AND " + DbNames.FORM + ".IsActive = 1 "
									   + "AND " + DbNames.FORM + ".DoOlapDefaultSecurity = 1 "
									   + "AND " + DbNames.FORM + ".DoOlapDefault = 1 "
									   + " ORDER BY 1,2";

		java.sql.ResultSet rs = null;
		try {
			rs = c.getConnection().createStatement().executeQuery(fieldSelect);
			while(rs.next())
			{
				// Removing a field that is not in the set, such as a field outside the dimension
				// filter, changes nothing.
				allFields.removeFromRoleFieldCollection(rs.getString("Groupname"), rs.getString("SagNavn"), rs.getString("FeltNavn"));
			}
		} catch (Exception e) { throw e; }
		finally { dk.p2e.util.DbClose.close(rs); }

		// This must run after the loop so the denials reflect all of a role's readable blocks; a
		// role with no matching row gets no field denials from this step.
		allFields.removeAllElements(this);
	 }

	/**
	 * Explicit denials come from blocks with AllowRead = -1; each of their fields that passes the
	 * dimension field filter from BuildSchemaCube gets an access="none" hierarchy grant.
	 */
	private void buildDefaultOlapFieldAccesNegative(Command c) throws Exception
	{
		String fieldSelect = "SELECT Groupname, SagNavn, FeltNavn " +
							 " FROM " + DbNames.FORM +
							 " JOIN " + DbNames.FORMPERMISSION + " ON " + DbNames.FORMPERMISSION + ".SagID = " + DbNames.FORM + ".SagID " +
							 " JOIN " + DbNames.GROUP + " ON " + DbNames.FORMPERMISSION + ".GroupID = " + DbNames.GROUP + ".GroupID " +
							 " JOIN " + DbNames.FORMFELT + " ON " + DbNames.FORMFELT + ".BlockID = " + DbNames.FORMPERMISSION + ".BlockID " +

							 " WHERE " + BuildSchemaCube.getFieldTypeFilterClauseDimension() +
							 " AND " + DbNames.FORMPERMISSION + ".AllowRead = -1 "
									   + "AND " + DbNames.FORMPERMISSION + ".BlockID > 0 "
									   + "AND " + DbNames.FORMPERMISSION + ".StatusID = 0 "
									   + "AND " + DbNames.FORM + ".IsActive = 1 "
									   + "AND " + DbNames.FORM + ".DoOlapDefaultSecurity = 1 "
									   + "AND " + DbNames.FORM + ".DoOlapDefault = 1 "
									   + "ORDER BY 1,2,3";

		java.sql.ResultSet rs = null;
		try {
			rs = c.getConnection().createStatement().executeQuery(fieldSelect);
			while(rs.next())
			{
				addCubeGrantFieldAcces(rs.getString(1), rs.getString(2), rs.getString(3), false);
			}
		} catch (Exception e) { throw e; }
		finally { dk.p2e.util.DbClose.close(rs); }
	 }

	/**
	 * Grants whole-cube access on each active custom OLAP definition to its required group,
	 * skipping deleted groups; the cube is named by the definition's display name.
	 */
	private void buildCustomOlap(Command c) throws Exception
	{
		String fieldSelect2 = "SELECT Groupname, NameDisplay " +
							 " FROM " + DbNames.OLAP +
							 " JOIN " + DbNames.GROUP + " ON " + DbNames.GROUP + ".GroupID = " + DbNames.OLAP + ".RequiredGroupID " +
							 " WHERE " + DbNames.GROUP + ".IsDeleted = 0 "
								+ "AND " + DbNames.OLAP + ".IsActive = 1 "
								+ "ORDER BY 1";

		java.sql.ResultSet rs2 = null;
		try {
			rs2 = c.getConnection().createStatement().executeQuery(fieldSelect2);
			while(rs2.next())
			{
				addCubeGrantAllAcces(rs2.getString(1), rs2.getString(2));
			}
		} catch (Exception e) { throw e; }
		finally { dk.p2e.util.DbClose.close(rs2); }
	}

    /**
     * Concatenates each role's XML. Hashtable iteration order is unspecified, so roles do not come
     * out in the queries' sort order.
     */
    private String getAllRoleDefinitions()
    {
        StringBuilder s = new StringBuilder();
        for(String role : cubeGrants.keySet())
        {
            s.append(cubeGrants.get(role).getRoleDefinition());
        }
        return s.toString();
    }


    /*
     * Temporary access item handler
     */


    Hashtable<String, CubeAccessList> cubeGrants = new Hashtable<>();

    /**
     * Creates the role's list on first use; the cube gets a default of "all" unless an item for it
     * already exists.
     */
    private void addCubeGrantAllAcces(String role, String cube)
    {
        if (!cubeGrants.containsKey(role)) cubeGrants.put(role, new CubeAccessList(role));
        cubeGrants.get(role).addAccess(cube);
    }

	/**
	 * The status value is passed through to CubeAccessItem, which escapes it; a cube first created
	 * here starts with default "none".
	 */
	private void addCubeGrantStatusAcces(String role, String cube, String Status, boolean allow)
    {
        if (!cubeGrants.containsKey(role)) cubeGrants.put(role, new CubeAccessList(role));
        cubeGrants.get(role).addAccessStatus(cube, Status, allow);
    }

	/**
	 * Public so that FieldCollectionHandler can report leftover fields back; a cube first created
	 * here starts with default "none".
	 */
	public void addCubeGrantFieldAcces(String role, String cube, String FeltNavn, boolean allow)
    {
        if (!cubeGrants.containsKey(role)) cubeGrants.put(role, new CubeAccessList(role));
        cubeGrants.get(role).addAccessField(cube, FeltNavn, allow);
    }

    /**
     * Standalone run: turns off connection pooling, sets fixed connection details, prints the
     * generated roles and then closes the Command's connection.
     */
    public static void main(String[] args)
    {
        dk.p2e.blanket.form.Policy.connectionPoolActive = false;
        DbConnection.setConnectionInformation(1, "localhost", "sampledb", "sampledbtest", "dbuser", "PASSWORD_PLACEHOLDER");

        Command c = new Command(0);
        BuildSecurity b = new BuildSecurity();
		System.out.println(b.execute(c, null, null));
        c.closeConnection();
    }
}
