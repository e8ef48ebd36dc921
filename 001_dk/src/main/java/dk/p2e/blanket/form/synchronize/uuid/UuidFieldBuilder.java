/*
 * Adds a UUID column and an InSync flag column to a fixed set of form-related tables, fills the
 * UUIDs, and can drop both columns again. The constructor pairs each table name with an UPDATE
 * statement that writes a deterministic key: the MD5 hash of the table name and the row's
 * natural-key columns, joined with dots. populateUuidField instead writes a random UUID() into
 * rows that are still empty. createUuidField must run before either filling method, because every
 * UPDATE writes the UUID column. Errors from adding columns propagate to the caller, while errors
 * from updates and drops are printed and skipped.
 */
package dk.p2e.blanket.form.synchronize.uuid;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.form.Policy;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;

public class UuidFieldBuilder {
	/**
	 * Every statement runs on this connection, and this class never closes it.
	 */
	Connection conn = null;
	/**
	 * When true, each UPDATE loses its WHERE clause, so every row's UUID is overwritten rather
	 * than only the NULL ones.
	 */
	boolean rebuildUuid = false;
	/**
	 * Keeps registration order, which is the order every loop visits the tables; the Hashtable
	 * below has no order of its own.
	 */
	ArrayList<String> tableNames = new ArrayList<>();
	/**
	 * A Hashtable that maps a table name with a key-making SQL query to produce surrogate keys.
	 */
	Hashtable<String, String> tableSurrogateKeys = new Hashtable<>();
	
	/**
	 * Adds a table to the "update table" and remember the SQL query to populate the surrogate keys for the given table.
	 * 
	 * @param table The table name.
	 * @param sqlUpdate The update query.
	 */
	private void registerTable(String table, String sqlUpdate)
	{
		// Registering the same table twice adds it to the list twice but keeps only the later
		// query in the map, so that query would run twice.
		tableNames.add(table);
		tableSurrogateKeys.put(table, sqlUpdate);
	}
	
	/**
	 * Registers 22 tables, each with the matching static query below.
	 */
	public UuidFieldBuilder(Connection conn)
	{
		this.conn = conn;
		registerTable("form", form);
		registerTable("formconfig", formconfig);
		registerTable("formfield", formfield);
		registerTable("formfieldblock", formfieldblock);
		registerTable("formfieldcategory", formfieldcategory);
		registerTable("formfieldchoice", formfieldchoice);
		registerTable("formfieldlookup", formfieldlookup);
		registerTable("formindicator", formindicator);
		registerTable("forminterface", forminterface);
		registerTable("formpage", formpage);
		registerTable("formpermission", formpermission);
		registerTable("formstatus", formstatus);
		registerTable("formstatusaction", formstatusaction);
		registerTable("formstatusdepend", formstatusdepend);
		registerTable("formstatusflow", formstatusflow);
		registerTable("formstatusrouting", formstatusrouting);
		registerTable("formtemplate", formtemplate);
		registerTable("formvariant", formvariant);
		registerTable("formvariantfield", formvariantfield);
		registerTable("section", section);
		registerTable("sharelookup", sharelookup);
		registerTable("usergroup", usergroup);
	}
	
	/**
	 * For each table, a custom UUID/surrogate key is written to the DB.
	 * 
	 * @throws Exception
	 */
	public void buildSurrogateKeys() throws Exception
	{
		// Walks the list instead of the map so tables run in registration order.
		for(int i=0;i<tableNames.size();i++)
		{
			String tablename = tableNames.get(i);
			buildSurrogateKeys(tablename, tableSurrogateKeys.get(tablename));
		}
	}
	
	/**
	 * For a table, a custom UUID/surrogate key is written to the DB.
	 * 
	 * @param tablename
	 * @param sqlUpdate
	 * @throws Exception
	 */
	private void buildSurrogateKeys(String tablename, String sqlUpdate) throws Exception
	{
		// Keeps only the text before " WHERE ". For example, "UPDATE usergroup SET UUID = MD5(
		// CONCAT('usergroup.','.',Groupname) ) WHERE UUID IS NULL;" becomes the same statement
		// without its condition or semicolon.
		if(rebuildUuid) sqlUpdate = sqlUpdate.split(" WHERE ")[0];
		
		// A failure is printed and swallowed, so one bad table does not stop the remaining ones.
		try {
			DbConnection.executeUpdate(sqlUpdate,conn);
		} catch(Exception e)
		{
			System.out.println("UPDATE UUID failed for " + tablename);
		}
	} 
	
	/**
	 * The first table that fails aborts the loop. Tables already altered keep their new columns,
	 * so a rerun fails on them unless dropUuidField runs first.
	 */
	public void createUuidField() throws Exception
	{
		for(int i=0;i<tableNames.size();i++)
			addUuidFieldToTable(tableNames.get(i));
	}
	
	private void addUuidFieldToTable(String tablename) throws Exception
	{
		try {
			// CHAR(36) holds both a 36-character UUID() string and a 32-character MD5 hex digest.
			String sqlAlter = "ALTER TABLE "+tablename+" ADD COLUMN UUID CHAR(36);";
			DbConnection.executeUpdate(sqlAlter,conn);
		} catch(Exception e)
		{
			System.out.println("ADD UUID failed for " + tablename);
			throw e;
		}
		
		// InSync is added only after the UUID column succeeds, because a UUID failure is rethrown
		// above.
		addSynchronizationMarkFieldToTable(tablename);
	}
	
	private void addSynchronizationMarkFieldToTable(String tablename) throws Exception{
		try{
			// NOT NULL with a default means every existing row gets 1 when the column is added.
			String sqlAlter = "ALTER TABLE "+tablename+" ADD COLUMN InSync tinyint(1) NOT NULL DEFAULT '1';";
			DbConnection.executeUpdate(sqlAlter,conn);
		}catch(Exception e){
			System.out.println("ADD InSync failed for " + tablename);
			throw e;
		}
	}
	
	/**
	 * Fills only rows the hashed queries left NULL. For instance, a formfield whose FeltSystemNavn
	 * is NULL makes CONCAT and MD5 return NULL, and rows without a matching form are skipped by
	 * the inner JOIN.
	 */
	public void populateUuidField() 
	{
		for(int i=0;i<tableNames.size();i++)
			populateFieldUUID(tableNames.get(i));
	}
	
	private void populateFieldUUID(String tablename) 
	{
		try {
			String sqlUpdate = "UPDATE " + tablename + " SET UUID=UUID() WHERE UUID IS NULL;";
			// Same WHERE stripping as buildSurrogateKeys; with rebuildUuid, every row gets a fresh
			// random UUID.
			if(rebuildUuid) sqlUpdate = sqlUpdate.split(" WHERE ")[0];
			DbConnection.executeUpdate(sqlUpdate,conn);
		} catch(Exception e)
		{
			System.out.println("UPDATE UUID failed for " + tablename);
		}
	}
	
	public void dropUuidField() 
	{
		for(int i=0;i<tableNames.size();i++)
			dropFieldUUID(tableNames.get(i));
	}
	
	/**
	 * A failed UUID drop is only printed, and dropping InSync is still attempted, so this also
	 * runs on tables that lack either column.
	 */
	private void dropFieldUUID(String tablename)
	{
		try {
			String sqlDrop = "ALTER TABLE "+tablename+" DROP UUID;";
			DbConnection.executeUpdate(sqlDrop,conn);
		} catch(Exception e)
		{
			System.out.println("DROP failed for " + tablename);
		}
		
		dropFieldInSync(tablename);
	}
	
	private void dropFieldInSync(String tablename){
		try{
			String sqlDrop = "ALTER TABLE "+tablename+" DROP InSync;";
			DbConnection.executeUpdate(sqlDrop,conn);
		}catch(Exception e){
			System.out.println("DROP failed for "+tablename);
		}
	}
	
	/**
	 * Tables without a parent form put an empty segment in the key. A Section value of X hashes
	 * the text "section..X".
	 */
	public static final String section = 
			"UPDATE section SET UUID = MD5( CONCAT('section.','.',Section) ) WHERE UUID IS NULL;";	
	
	public static final String form = 
			"UPDATE form SET UUID = MD5( CONCAT('form.','.',SagSystemNavn) ) WHERE UUID IS NULL;";

	/**
	 * Scopes ConfigName by the owning form. A config "A" on form "F" hashes "formconfig.F.A", so
	 * the same names give the same key in any database.
	 */
	public static final String formconfig = "UPDATE formconfig JOIN form ON formconfig.SagID=form.SagID "+
		" SET formconfig.UUID = MD5( CONCAT('formconfig.',form.SagSystemNavn,'.',ConfigName) ) WHERE formconfig.UUID IS NULL;";

	public static final String formfield = "UPDATE formfield JOIN form ON formfield.SagID=form.SagID "+ 
		" SET formfield.UUID = MD5( CONCAT('formfield.',form.SagSystemNavn,'.',FeltSystemNavn) ) WHERE formfield.UUID IS NULL;";
			
	public static final String formfieldblock = "UPDATE formfieldblock JOIN form ON formfieldblock.SagID=form.SagID "+ 
		" SET formfieldblock.UUID = MD5( CONCAT('formfieldblock.',form.SagSystemNavn,'.',BlockName) ) WHERE formfieldblock.UUID IS NULL;";
	
	/**
	 * Child rows of a field are keyed by form, field and their own value. Choice "Yes" on field
	 * "Q" of form "F" hashes "formfieldchoice.F.Q.Yes".
	 */
	public static final String formfieldcategory =
			"UPDATE formfieldcategory JOIN form ON formfieldcategory.SagID=form.SagID "+ 
			" JOIN formfield ON formfieldcategory.FeltID = formfield.FeltID "+ 
			"SET formfieldcategory.UUID = MD5( CONCAT('formfieldcategory.',form.SagSystemNavn "+
			",'.' ,formfield.FeltSystemNavn,'.',Category) ) WHERE formfieldcategory.UUID IS NULL;";
	
	public static final String formfieldchoice =
			"UPDATE formfieldchoice JOIN form ON formfieldchoice.SagID=form.SagID "+ 
			" JOIN formfield ON formfieldchoice.FeltID = formfield.FeltID "+ 
			"SET formfieldchoice.UUID = MD5( CONCAT('formfieldchoice.',form.SagSystemNavn "+
			",'.' ,formfield.FeltSystemNavn,'.',Choice) ) WHERE formfieldchoice.UUID IS NULL;";
	
	public static final String formfieldlookup =
			"UPDATE formfieldlookup JOIN form ON formfieldlookup.SagID=form.SagID "+ 
			" JOIN formfield ON formfieldlookup.FeltID = formfield.FeltID "+ 
			"SET formfieldlookup.UUID = MD5( CONCAT('formfieldlookup.',form.SagSystemNavn "+ 
			",'.' ,formfield.FeltSystemNavn,'.',Value) ) WHERE formfieldlookup.UUID IS NULL;";

	public static final String formindicator =
			"UPDATE formindicator JOIN form ON formindicator.SagID=form.SagID "+ 
			" SET formindicator.UUID = MD5( CONCAT('formindicator.',form.SagSystemNavn,'.',IndicatorID) ) WHERE formindicator.UUID IS NULL;";
	
	
	public static final String forminterface = 
			"UPDATE forminterface JOIN form ON forminterface.SagID=form.SagID "+ 
			" SET forminterface.UUID = MD5( CONCAT('forminterface.',form.SagSystemNavn,'.',InterfaceID) ) WHERE forminterface.UUID IS NULL;";
	
	public static final String formpage = 
		"UPDATE formpage JOIN form ON formpage.SagID=form.SagID "+ 
		" SET formpage.UUID = MD5( CONCAT('formpage.',form.SagSystemNavn,'.',PageTitle) ) WHERE formpage.UUID IS NULL;";
	
	/**
	 * Status and block are LEFT JOINed and COALESCEd to '*', so a permission with no status or
	 * block still gets a non-NULL key such as "formpermission.F.G.*.*". The usergroup join is
	 * inner, so a permission without a matching group keeps a NULL UUID.
	 */
	public static final String formpermission =
			"UPDATE formpermission JOIN form ON formpermission.SagID=form.SagID "+ 
			" JOIN usergroup ON formpermission.GroupID = usergroup.GroupID "+ 
			"LEFT JOIN formstatus ON formpermission.StatusID = formstatus.StatusID "+ 
			"LEFT JOIN formfieldblock ON formpermission.BlockID = formfieldblock.BlockID "+ 
			"SET formpermission.UUID = MD5( CONCAT('formpermission.',form.SagSystemNavn "+ 
			",'.',usergroup.Groupname,'.',COALESCE(formstatus.Status,'*')"+ 
			",'.',COALESCE(formfieldblock.BlockName,'*')) ) WHERE formpermission.UUID IS NULL;";
	
	public static final String formstatus =
			"UPDATE formstatus JOIN form ON formstatus.SagID=form.SagID "+ 
			" SET formstatus.UUID = MD5( CONCAT('formstatus.',form.SagSystemNavn,'.',Status) ) WHERE formstatus.UUID IS NULL;";
	
	public static final String formstatusaction =
			"UPDATE formstatusaction JOIN form ON formstatusaction.SagID=form.SagID "+ 
			" JOIN formstatus ON formstatusaction.StatusID = formstatus.StatusID "+ 
			"SET formstatusaction.UUID = MD5( CONCAT('formstatusaction.',form.SagSystemNavn "+ 
			",'.',formstatus.Status,'.',StatusActionID) ) WHERE formstatusaction.UUID IS NULL;";
	
	public static final String formstatusdepend =
			"UPDATE formstatusdepend JOIN form ON formstatusdepend.SagID=form.SagID "+ 
			" JOIN formstatus ON formstatusdepend.StatusID = formstatus.StatusID "+ 
			"SET formstatusdepend.UUID = MD5( CONCAT('formstatusdepend.',form.SagSystemNavn "+ 
			",'.',formstatus.Status,'.',SagStatusDependID) ) WHERE formstatusdepend.UUID IS NULL;";
	
	/**
	 * formstatus is joined twice under aliases so the key holds both the source and target status
	 * names, followed by the flow's own id.
	 */
	public static final String formstatusflow =
			"UPDATE formstatusflow JOIN form ON formstatusflow.SagID=form.SagID "+ 
			" JOIN formstatus as fromstatus ON formstatusflow.FromStatusID = fromstatus.StatusID "+ 
			"JOIN formstatus as tostatus ON formstatusflow.ToStatusID = tostatus.StatusID "+ 
			"SET formstatusflow.UUID = MD5( CONCAT('formstatusflow.',form.SagSystemNavn "+  
			",'.',fromstatus.Status ,'.',tostatus.Status,'.',StatusflowID) ) WHERE formstatusflow.UUID IS NULL;";
	
	public static final String formstatusrouting =
			"UPDATE formstatusrouting JOIN form ON formstatusrouting.SagID=form.SagID "+ 
			" JOIN formstatus ON formstatusrouting.StatusID = formstatus.StatusID "+ 
			"SET formstatusrouting.UUID = MD5( CONCAT('formstatusrouting.',form.SagSystemNavn "+ 
			",'.',formstatus.Status,'.',SagStatusRoutingID) ) WHERE formstatusrouting.UUID IS NULL;";
	
	public static final String formtemplate = 
			"UPDATE formtemplate JOIN form ON formtemplate.SagID=form.SagID "+ 
			" SET formtemplate.UUID = MD5( CONCAT('formtemplate.',form.SagSystemNavn,'.',Name) ) WHERE formtemplate.UUID IS NULL;";
	
	public static final String formvariant =
			"UPDATE formvariant JOIN form ON formvariant.SagID=form.SagID "+ 
			" SET formvariant.UUID = MD5( CONCAT('formvariant.',form.SagSystemNavn,'.',Variant) ) WHERE formvariant.UUID IS NULL;";
	
	/**
	 * Keys combine form, variant name and field name, then append VariantID.
	 */
	public static final String formvariantfield =
			"UPDATE formvariantfield JOIN form ON formvariantfield.SagID=form.SagID "+ 
			" JOIN formvariant ON formvariantfield.VariantID = formvariant.VariantID "+ 
			"JOIN formfield ON  formvariantfield.FeltID = formfield.FeltID "+ 
			"SET formvariantfield.UUID = MD5( CONCAT('formvariantfield.',form.SagSystemNavn "+ 
			",'.',formvariant.Variant ,'.',formfield.FeltSystemNavn,'.',formvariantfield.VariantID) ) WHERE formvariantfield.UUID IS NULL;";
	
	public static final String sharelookup = 
			"UPDATE sharelookup SET UUID = MD5( CONCAT('sharelookup.','.',ListName) ) WHERE UUID IS NULL;";
	
	public static final String usergroup = 
			"UPDATE usergroup SET UUID = MD5( CONCAT('usergroup.','.',Groupname) ) WHERE UUID IS NULL;";
	
	/**
	 * Drops and recreates the columns on a configured database, then times only the hashed-key
	 * pass.
	 */
	public static void main(String[] args)
	{
		DbConnection.setConnectionInformation(1, "localhost", "sampleapp", "synctest", "lanlarex", "PASSWORD");
		// Sets the Policy flag before requesting the connection below.
		Policy.connectionPoolActive = false;
		
		Connection target = null;
		
		try {
			target = DbConnection.getConnectionLive();
			UuidFieldBuilder builder =  new UuidFieldBuilder(target);
			
			// Dropping first lets createUuidField succeed when the columns already exist. Drop
			// errors are swallowed, so a first run on tables without them still continues.
			builder.dropUuidField();
			builder.createUuidField();
			long startTime = System.currentTimeMillis();
			builder.buildSurrogateKeys();
			long endTime = System.currentTimeMillis();
			// Measures only buildSurrogateKeys; the column changes above are outside the timed
			// span.
			long total = endTime-startTime;
			System.out.println(total+" ms");
		} catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
