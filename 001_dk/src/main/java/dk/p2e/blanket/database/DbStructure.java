package dk.p2e.blanket.database;

import dk.p2e.blanket.form.fields.Field;
import dk.p2e.blanket.logging.EventHandler;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * Utility when manipulating database structure is needed.
 * Esspecially DDL based actions.
 */
public class DbStructure 
{
	/*
	 * Check if a table exists in the database.
	 *
	 * @param name of table
	 * @param conn Database connection see {@link DbConnection#getConnectionLive}
	 * @return       true means a table with that name exists
	 */

	public static boolean tableExists(String tableName,  Connection conn)
	{
		// The lookup uses the table as source, so a missing table surfaces through the lookup
		// rather than a row count; an existing table yields at least 1 because of the added 1.
		int test = DbConnection.dLookupInt("1+COUNT(*) as TableExists", tableName, "", conn);
		return (test > 0) ;
	}	

	/**
	 * Loads a named script from the system query table, swaps every <TOKEN> for the given value
	 * and translates it for the active database. An empty token skips the swap. The token goes to
	 * replaceAll, so regex characters in it and "$" or "\" in the replacement take effect.
	 */
	private static String getSystemQuery(String namedQuery, String findtoken, String replace,Connection db)
	{
		String sql =  DbConnection.dLookup("SqlScript", DbNames.SYSQUERY, "Name= '" + namedQuery + "'", db);
		if (!findtoken.equals("")) sql = sql.replaceAll("<" + findtoken + ">", replace);
		sql = DbTranslateScript.translateCreateScript(sql);		
		return sql;
	}
	/**
	 * Will build indexes on a table (if any) defined in SYS_QUERY
	 */
	private static void buildIndexes(String namedQuery, String replace,Connection db) throws SQLException
	{
		String indexList = DbConnection.dLookup("IndexList", DbNames.SYSQUERY, "Name= '" + namedQuery + "'", db);
		if (indexList != null) {
			String[] index = indexList.split(",");
			for (int i = 0; i < index.length; i++)
			{
				DbConnection.createIndex(replace, index[i], db);
			}
		}
	}

	/**
	 * Creates the table only when it is missing. An "already exists" error from a concurrent
	 * create is swallowed, other errors are logged and rethrown. Index failures are only logged,
	 * so a table may exist without its indexes.
	 */
	private static void executeSystemQuery(String namedQuery, String findtoken, String replace,Connection db) throws SQLException
	{
		if (!tableExists(replace,db)) {
			try {		
				String sql = getSystemQuery(namedQuery, findtoken, replace, db);
				DbConnection.execute(sql,db);			
			} catch(SQLException e) {
				//An already existing table is not an error
				if (!e.getMessage().contains(DbConnection.DB_TABLE_ALLREADY_THERE())) {
					EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE,  "Error creating table " + replace , null, e);
					throw e;
				}
			}
			try {
				//Table created , now build indexes.
				buildIndexes(namedQuery, replace, db); 				
			} catch (SQLException e) {
				//this is not fatal to code - only logged.
				EventHandler.addEventERROR(EventHandler.DOMAIN_SYNCHRONIZE,  "Error creating indexes on " + replace , null, e);
			} 
		}
		
	}
	
	private static String TABLENAME_TOKEN = "TABLENAME";
	/**
	 * Created lazily on first use and shared by all callers through the static field.
	 */
	private static DbTranslateType translator; 
	
	/**
	 * Executes the statement in the SYSQUERY table named "statuslog"
	 *
	 * @param tablename    the 'base' tablename , postfix will be added and this table MUST exists
	 * @param db           connection to use asatabase - no lifecycle management is done here
	 * @throws java.sql.SQLException if something fails during execution
	 */
	public static void executeCreateTableStatusLog(String tablename, Connection db) throws SQLException
	{
		executeSystemQuery("createform_statuslog",TABLENAME_TOKEN, tablename + DbNames.STATUSLOG_POSTFIX, db);
	}

	/**
	 * Executes the statement in the SYSQUERY table named "measure"
	 *
	 * @param tablename    the 'base' tablename , postfix will be added and this table MUST exists
	 * @param db           connection to use as database - no lifecycle management is done here
	 * @throws java.sql.SQLException if something fails during execution
	 */
	public static void executeCreateTableMeasure(String tablename, Connection db) throws SQLException
	{
		executeSystemQuery("createform_measure",TABLENAME_TOKEN, tablename + DbNames.MEASURE_POSTFIX, db);
	}	

	/**
	 * Executes the statement in the SYSQUERY table named "accesslog"
	 *
	 * @param tablename    the 'base' tablename , postfix will be added and this table MUST exists
	 * @param db           connection to use as atabase - no lifecycle management is done here
	 * @throws java.sql.SQLException if something fails during execution
	 */
	public static void executeCreateTableAcccesLog(String tablename, Connection db) throws SQLException
	{
		executeSystemQuery("createform_accesslog",TABLENAME_TOKEN, tablename + DbNames.ACCESSLOG_POSTFIX, db);
	}	

	/**
	 * Executes the statement in the SYSQUERY table named "revisionlog"
	 *
	 * @param tablename    the 'base' tablename , postfix will be added and this table MUST exists
	 * @param db           connection to use as atabase - no lifecycle management is done here
	 * @throws java.sql.SQLException if something fails during execution
	 */
	public static void executeCreateTableRevisionLog(String tablename, Connection db) throws SQLException
	{
		executeSystemQuery("createform_revisionlog",TABLENAME_TOKEN, tablename + DbNames.REVISIONLOG_POSTFIX, db);
	}	

	/**
	 * Executes the statement in the SYSQUERY table named "actionlog"
	 *
	 * @param tablename    the 'base' tablename , postfix will be added and this table MUST exists
	 * @param db           connection to use as tabase - no lifecycle management is done here
	 * @throws java.sql.SQLException if something fails during execution
	 */
	public static void executeCreateTableActionLog(String tablename, Connection db) throws SQLException
	{
		executeSystemQuery("createform_actionlog",TABLENAME_TOKEN, tablename + DbNames.ACTIONLOG_POSTFIX, db);
	}
	
	/**
	 * Executes the statement in the SYSQUERY table named "createform_member"
	 *
	 * @param tablename    the 'base' tablename , postfix will be added and this table MUST exists
	 * @param db           connection to use as tabase - no lifecycle management is done here
	 * @throws java.sql.SQLException if something fails during execution
	 */
	public static void executeCreateTableMemberUser(String tablename, Connection db) throws SQLException
	{
		executeSystemQuery("createform_member",TABLENAME_TOKEN, tablename + DbNames.MEMBER_POSTFIX, db);
	}
	
	/**
	 * Executes the statement in the SYSQUERY table named "membergroup"
	 *
	 * @param tablename    the 'base' tablename , postfix will be added and this table MUST exists
	 * @param db           connection to use as tabase - no lifecycle management is done here
	 * @throws java.sql.SQLException if something fails during execution
	 */
	public static void executeCreateTableMemberGroup(String tablename, Connection db) throws SQLException
	{
		executeSystemQuery("createform_membergroup",TABLENAME_TOKEN, tablename + DbNames.MEMBERGROUP_POSTFIX, db);
	}
	
	/**
	 * Executes the statement in the SYSQUERY table named "multirelations"
	 *
	 * @param tablename    the 'base' tablename , postfix will be added and this table MUST exists
	 * @param db           connection to use as tabase - no lifecycle management is done here
	 * @throws java.sql.SQLException if something fails during execution
	 */
	public static void executeCreateTableMultiRelations(String tablename, Connection db) throws SQLException
	{
		executeSystemQuery("createform_multirelations",TABLENAME_TOKEN, tablename + DbNames.MULTIRELATION_POSTFIX, db);
	}
	
	/**
	 * Executes the statement in the SYSQUERY table named "multivalues"
	 *
	 * @param tablename    the 'base' tablename , postfix will be added and this table MUST exists
	 * @param db           connection to use as tabase - no lifecycle management is done here
	 * @throws java.sql.SQLException if something fails during execution
	 */
	public static void executeCreateTableMultiValues(String tablename, Connection db) throws SQLException
	{
		executeSystemQuery("createform_multivalues",TABLENAME_TOKEN, tablename + DbNames.MULTIVALUES_POSTFIX, db);
	}
	
	/**
	 * Executes the statement in the SYSQUERY table named "signature"
	 *
	 * @param tablename    the 'base' tablename , postfix will be added and this table MUST exists
	 * @param db           connection to use as tabase - no lifecycle management is done here
	 * @throws java.sql.SQLException if something fails during execution
	 */
	public static void executeCreateTableSignature(String tablename, Connection db) throws SQLException
	{
		executeSystemQuery("createform_signature",TABLENAME_TOKEN, tablename + DbNames.SIGNER_POSTFIX, db);
	}	

	/**
	 * Executes the statement in the SYSQUERY table named "comment"
	 *
	 * @param tablename    the 'base' tablename , postfix will be added and this table MUST exists
	 * @param db           connection to use as tabase - no lifecycle management is done here
	 * @throws java.sql.SQLException if something fails during execution
	 */
	public static void executeCreateTableComment(String tablename, Connection db) throws SQLException
	{
		executeSystemQuery("createform_comment",TABLENAME_TOKEN, tablename + DbNames.COMMENT_POSTFIX, db);
	}

	/**
	 * Executes the statement in the SYSQUERY table named "task"
	 *
	 * @param tablename    the 'base' tablename , postfix will be added and this table MUST exists
	 * @param db           connection to use as tabase - no lifecycle management is done here
	 * @throws java.sql.SQLException if something fails during execution
	 */
	public static void executeCreateTableTask(String tablename, Connection db) throws SQLException
	{
		executeSystemQuery("createform_task",TABLENAME_TOKEN, tablename + DbNames.TASKLIST_POSTFIX, db);
	}	

	/**
	 * Executes the statement in the SYSQUERY table named "mail"
	 *
	 * @param tablename    the 'base' tablename , postfix will be added and this table MUST exists
	 * @param db           connection to use as tabase - no lifecycle management is done here
	 * @throws java.sql.SQLException if something fails during execution
	 */
	public static void executeCreateTableMail(String tablename, Connection db) throws SQLException
	{
		executeSystemQuery("createform_mail",TABLENAME_TOKEN, tablename + DbNames.MAILLIST_POSTFIX, db);
	}

	/**
	 * Executes the statement in the SYSQUERY table named "contact"
	 *
	 * @param tablename    the 'base' tablename , postfix will be added and this table MUST exists
	 * @param db           connection to use as tabase - no lifecycle management is done here
	 * @throws java.sql.SQLException if something fails during execution
	 */
	public static void executeCreateTableContact(String tablename, Connection db) throws SQLException
	{
		executeSystemQuery("createform_contact",TABLENAME_TOKEN, tablename + DbNames.CONTACTS_POSTFIX, db);
	}

	/**
	 * Executes the statement in the SYSQUERY table named "file"
	 *
	 * @param tablename    the 'base' tablename , postfix will be added and this table MUST exists
	 * @param db           connection to use as tabase - no lifecycle management is done here
	 * @throws java.sql.SQLException if something fails during execution
	 */
	public static void executeCreateTableFile(String tablename, Connection db) throws SQLException
	{
		executeSystemQuery("createform_file",TABLENAME_TOKEN, tablename + DbNames.FILES_POSTFIX, db);
	}
	/**
	 * Executes the statement in the SYSQUERY table named "createform_multivalues"
	 *
	 * @param tablename    The tablename for creation, no postfix will be added !!!
	 * @param db           connection to use as tabase - no lifecycle management is done here
	 * @throws java.sql.SQLException if something fails during execution
	 */
	public static void executeCreateTableManyToManyRelation(String tablename, Connection db) throws SQLException
	{
		// Reuses the multivalues script with the name exactly as given, no postfix added.
		executeSystemQuery("createform_multivalues",TABLENAME_TOKEN, tablename, db);
	}
	
	
	/**
	 * Return the statement in the SYSQUERY table named "createform_table_data"
	 *
	 * @param tablename    the tablename to use in the statement
	 * @param db           connection to use as tabase - no lifecycle management is done here
	 */
	public static String getCreateTableData(String tablename, Connection db)
	{
		return  getSystemQuery("createform_table_data",TABLENAME_TOKEN, tablename, db);
	}

	/**
	 * Return the statement in the SYSQUERY table named "createform_data"
	 *
	 * @param tablename    the tablename to use in the statement
	 * @param db           connection to use as tabase - no lifecycle management is done here
	 */
	public static String getCreateFormData(String tablename, Connection db)
	{
		String sql = getSystemQuery("createform_data",TABLENAME_TOKEN,tablename, db);
		// Database type 1 gets the MyISAM engine appended to the create statement.
		if (DbConnection.getDatabaseType() == DbConnection.DATABASE_MYSQL) {
			sql += " ENGINE=MyISAM";
		}

		return sql;
	}
	
	/**
	 * Uses CHANGE COLUMN with the same name on both sides, so only the definition changes. Throws
	 * when the field is already up to date, see getFieldDefinition.
	 */
	public static String getFieldChange(Field field,String tablename, Connection conn, 
			String fieldDefinition) throws SQLException
	{
		return "ALTER TABLE " + tablename + " " +
			"CHANGE COLUMN " + field.FieldName + " " + 
			field.FieldName + getFieldDefinition(field, conn, fieldDefinition);
	}

	public static String getFieldCreate(Field field,String tablename, Connection conn) throws SQLException
	{
		return "ALTER TABLE " + tablename + " " +
			"ADD COLUMN " + field.FieldName + getFieldDefinition(field, conn, null);
	}	

	/**
	 * Builds " <type> [DEFAULT '<value>']" from the datatype table for the field type. It throws
	 * when no type is defined, and when an existing definition already holds both the raw default
	 * and the new definition, which callers take as "no change needed".
	 */
	private static String getFieldDefinition(Field field, Connection conn, String existingDefinition) throws SQLException
	{		
		String definition = DbConnection.dLookup("SqlDataType", DbNames.DATATYPE, "FeltTypeID=" + field.FieldType, conn);
		if (definition == null) {
			throw new SQLException("Field " + field.FieldName + " has no defined datatype");
		}
		if (translator == null) { translator = new DbTranslateType(); }
		definition = translator.translate(definition);
		
		
		String defaultValue = field.FieldDefault;
		if (!Parser.isEmpty(defaultValue)) {
			//Only non-numeric defaults of referenced fields are translated
			if (field.isTypeReference && !Parser.isInteger(defaultValue)) {				
				defaultValue = field.translateInputValue(defaultValue);
			}
			definition += " DEFAULT '"+ DbConnection.escapeSQL(defaultValue) + "'"; 
		} 
			
		//See if need to modify of not
		if (existingDefinition != null && 
			existingDefinition.indexOf("" + field.FieldDefault) > -1 &&
			existingDefinition.indexOf(definition) > -1) {
			
			throw new SQLException("Field " + field.FieldName + " is up to date");
		}
	
		return " " + definition  ;
	}

	public static String deleteLinesSql(int SagID,String tableTarget) {
		return "DELETE FROM " + tableTarget + " WHERE SagID = " + SagID;
	}

	public static String copyLinesSql(int SagID,String tableSource,String tableTarget) {
		// Needs both tables to have the same column order, since SELECT * is inserted by position.
		return "INSERT INTO " + tableTarget + " (SELECT * FROM " + tableSource + " WHERE SagID = " + SagID + ")";
	}
	
	/**
	 * Column definitions of a table, keyed by column name.
	 *
	 * @return the definitions, or null if the table could not be described
	 */
	public static Hashtable getTableMetadata(Connection conn, String tablename) {
		Hashtable metadata = new Hashtable();
		ResultSet rs = null;
		
		try {
			rs = conn.createStatement().executeQuery("DESCRIBE " + tablename);
			
		 
			while (rs.next()) {
				metadata.put(rs.getString(1), rs.getString(2) + " DEFAULT " + rs.getString(5));
			}
		} catch (Exception e) {
			//ignore - e.g. table does not exist
			return null;
		} finally {
			DbClose.close(rs);
		}
		return metadata;
	}	
}
