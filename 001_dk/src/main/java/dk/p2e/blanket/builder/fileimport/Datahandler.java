/*
 * Base for the file importers: a subclass's loadData fills an ordered list of Column objects, and
 * the build methods turn them into SQL strings for FileImport to run. Column order is fixed by
 * addField and drives every generated statement, with the first column becoming the resume field.
 * columnNames maps each accepted display name to its index in columns, so the two change together
 * only through addField.
 */
package dk.p2e.blanket.builder.fileimport;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.DbStructure;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.Vector;

/**
 * To investigate, examine input data (such as excel csv or xml) 
 * and handle smooth buildup of database tables, columns and data
 */
public abstract class Datahandler
{
	Vector columns = new Vector();
	Hashtable columnNames = new Hashtable();
	
	public abstract boolean loadData(String fileURL);
		
	/**
	 * A quote is removed only when it is the very first or last character, then the value is
	 * trimmed: "\"abc \"" becomes "abc", but a leading space before the quote keeps it.
	 */
	public String fix(String value)
	{
		if(value.startsWith("\""))
			value = value.substring(1);
		if(value.endsWith("\""))
			value = value.substring(0, value.length()-1);
		value = value.trim();
		return value;
	}
	
	/**
	 * Internal function to get column count
	 */
	protected int getColumnCount()
	{ return columns.size(); }

	/**
	 * Internal function to get column index
	 */
	protected int getColumnIndex(String fieldname)
	{ 
		// Returns -1 for names that addField never accepted under exactly this spelling.
		if(columnNames.containsKey(fieldname))
			return ((Integer) columnNames.get(fieldname)).intValue();
		return -1;
	}
	
	/**
	 * Add check: columnIndex should be within bounds, return otherwise
	 */
	protected void addFieldData(int lineIndex, int columnIndex, String fieldValue)
	{
		// Values beyond the known columns are dropped, e.g. a CSV line with more parts than its
		// header.
		if(columnIndex >= columns.size())
			return;
		Column c = (Column) columns.get(columnIndex);
		c.addValue(lineIndex, fieldValue);
	}
	
	/**
	 * Creates/proposes a column
	 * 
	 * @param fieldname proposed column name
	 */
	protected void addField(String fieldname)
	{
		// A 70-character name keeps its first 61 characters.
		if(fieldname.length()>62)
		{
			fieldname = fieldname.substring(0, 61);
		}
		
		addField(fieldname,0);
	}

	/**
	 * @param i if 0 then a system proposed name, if higher it is a free naming index 
	 */
	private void addField(String fieldNameProposal, int i)
	{
		String fieldName = fieldNameProposal;
		if(i > 0) fieldName= fieldNameProposal+ " " + i;
		
		Column c = new Column(fieldName);
		String systemName = fieldName;
		// A name is taken only if neither the display name nor its database system name is already
		// used; otherwise it retries with " 1", " 2" and so on, so two "Name" headers become
		// "Name" and "Name 1".
		if(!columnNames.containsKey(systemName) && !hasSystemName(c.columnNameSystem))
		{
			columnNames.put(systemName, new Integer(columns.size()));
			columns.add(c);
		}
		else
			// prevent dublette names
			addField(fieldNameProposal, i + 1);
	}

	private boolean hasSystemName(String name)
	{
		for(int i=0; i<columns.size(); i++)
		{
			if(((Column) columns.elementAt(i)).columnNameSystem.equals(name))
				return true;
		}
		return false;
	}

	public Vector buildSqlDefinition(int SagID, String systemName, String displayName)
	{
		Vector sql = new Vector();
		// One form row for the solution, with both names escaped and the description fixed to
		// 'Data import'.
		sql.add("INSERT "+DbNames.FORM
			+" (SagID,SagNavn,SagSystemNavn,Description)"
			+" VALUES "
			+"("+SagID+",'"+DbConnection.escapeSQL(displayName)
			+"','"+ DbConnection.escapeSQL(systemName)+"','Data import')");
		return sql;
	}

	public Vector buildSqlDefinitionFields(int SagID, int BlockID)
	{
		Vector sql = new Vector();
		for(int i=0; i<columns.size(); i++)
		{
			// Only the first column is flagged as the resume field; every column is marked
			// standard and placed in the given block.
			int isResume = (i==0) ? 1 : 0;
			Column col = (Column) columns.elementAt(i);
			sql.add("INSERT "+DbNames.FORMFELT
				+" (SagID,FeltTypeID,FeltNavn,FeltSystemNavn,IsStandard,IsResume,BlockID)"
				+" VALUES "
				+"("+SagID+","+col.getDataTypeID()+", '"+DbConnection.escapeSQL(col.columnNameDisplay)+"', '"
				+DbConnection.escapeSQL(col.columnNameSystem)+"',1,"+isResume+","+BlockID+")");
		}
		return sql;
	}

	public Vector buildSqlCreateTable(String systemName)
	{
		systemName = DbNames.DATA_PREFIX + systemName;
		StringBuilder sql = new StringBuilder();
		for(int i=0; i<columns.size(); i++)
		{
			Column col = (Column) columns.elementAt(i);
			// Each column line ends with a comma so it can sit directly before the key clause.
			sql.append("  "+ col.columnNameSystem + " "+ col.getSqlDataType()+" DEFAULT null, \n");
		}
		Connection conn = DbConnection.getConnectionDesign();
		// The column definitions are inserted in front of the key definition,
		// which is either a CONSTRAINT or a PRIMARY KEY clause
		String sqlTemplate = DbStructure.getCreateFormData(systemName, conn);
		String keyClause = (sqlTemplate.contains("CONSTRAINT")) ? "CONSTRAINT" : "PRIMARY KEY";
		
		// String.replace puts the column lines in front of every occurrence of the key clause in
		// the template.
		String sqlCreateTable = sqlTemplate.replace(keyClause, "\n"+sql.toString() + keyClause);
		// The connection is needed only for the template; close errors are ignored.
		try{conn.close();}catch(Exception e){}
		Systemout.printsql("Fileimport: SQL for new table", sqlCreateTable);
		Vector sqls = new Vector();
		sqls.add(sqlCreateTable);
		return sqls;
	}
	
	public Vector buildSqlInsertData(int SagID, String systemName)
	{
		Vector sqls = new Vector();
		systemName = DbNames.DATA_PREFIX + systemName;
		StringBuilder sql = new StringBuilder();
		StringBuilder fields = new StringBuilder();
		fields.append("(DataID,");
		for(int i=0; i<columns.size(); i++)
		{
			Column col = (Column) columns.elementAt(i);
			fields.append(col.columnNameSystem+ ",");
		}
		fields.append("CreatedAt,CreatedBy,ModifiedAt,ModifiedBy,Revision)");
		
		String baseSql = "INSERT "+ systemName +" "+fields.toString()+" VALUES ";
		
		
		// Needs at least one column, because the line count is taken from the first column;
		// shorter columns read as "" for missing lines.
		int linesTotal = ((Column) columns.elementAt(0)).columnValue.size();
		
		for(int lineIndex=0; lineIndex< linesTotal; lineIndex++)
		{
			// Each line's DataID comes from the last-ID query on the share-ID table, so the
			// share-ID insert placed before it in the list must run first.
			String valueSql = "("+DbConnection.DB_SQL_LAST_ID_SQL(DbNames.SHAREID)+"),";
			for(int columnIndex=0; columnIndex<columns.size(); columnIndex++)
			{
				Column col = (Column) columns.elementAt(columnIndex);
				String temp = col.getValue(lineIndex);
				// Empty values are written as SQL null rather than ''.
				if(temp.length()>0)
					valueSql += "'"+DbConnection.escapeSQL(temp)+"',";
				else
					valueSql += "null,";
			}
			sqls.add("INSERT "+ DbNames.SHAREID+ " (SagID,IsCreated) VALUES ("+SagID+",1)");
			sqls.add(baseSql+"("+valueSql
			 +" "+DbConnection.DB_TIMESTAMP+", 1, "+DbConnection.DB_TIMESTAMP +", 1, 1 )");
		}
		// After all lines, one status row is added, every row in the table gets the solution's
		// highest StatusID, and rows without a Resume take the first column's value.
		sqls.add("INSERT "+ DbNames.FORMSTATUS+ " (SagID,Status) VALUES ("+SagID+",'Data import')");
		sqls.add("UPDATE "+ systemName+ " SET StatusID = (SELECT MAX(StatusID) FROM "+DbNames.FORMSTATUS+" WHERE SagID="+SagID+")");
		Column firstColumn = (Column) columns.elementAt(0);
		sqls.add("UPDATE "+ systemName+ " SET Resume = "+firstColumn.columnNameSystem + " WHERE Resume IS NULL");
		return sqls;
	}

}
