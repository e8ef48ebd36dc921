/*
 * Builds one INSERT statement as literal SQL text. Each add call appends a column name and its
 * formatted value to two parallel lists. getSql wraps them as INSERT INTO table (columns) VALUES
 * (values), and execute passes that text to DbConnection.executeUpdate.
 */
package dk.p2e.blanket.database.queries;

import dk.p2e.blanket.database.DbConnection;

import java.sql.Connection;

public class QueryInsert {
	String table = null;
	StringBuilder fieldPart = new StringBuilder("");
	StringBuilder valuePart = new StringBuilder("");
	boolean hasField = false;
	boolean hasWhere = false;

	public QueryInsert( String table ) {
		this.table = table;
	}

	public void addNumber( String name, String value ) {
		// The flag puts a comma before every pair except the first, which keeps the two lists
		// aligned.
		if(hasField) {
			fieldPart.append(",");
			valuePart.append(",");
		}
		hasField = true;
		fieldPart.append( name );
		// The value goes in unquoted, so it must be a number or an SQL expression.
		valuePart.append( value );
	}

	public void addString(String name, String value) {
		// Escapes the text and wraps it in single quotes, so Alex Sample becomes 'Alex Sample'.
		addNumber( name, "'" + DbConnection.escapeSQL( value ) + "'"  );
	}

	public void addTimestamp( String name ) {
		addNumber( name, DbConnection.DB_TIMESTAMP );
	}

	public void addNumber(String name, int value) {
		addNumber( name, "" + value );
	}

	public void addWhereNumber(String name, String value) {
	}

	public void addWhereString(String name, String value) {
	}

	public String getSql() {
		StringBuilder sql = new StringBuilder();
		// With the calls in main, this gives INSERT INTO myTable (Names,Phone,CalledAt) VALUES
		// ('Alex Sample',12345678, followed by the DbConnection timestamp expression and a closing
		// bracket.
		sql
			.append( "INSERT INTO " )
			.append( table )
			.append( " " )
			.append( "(" )
			.append( fieldPart )
			.append( ")" )
			.append( " VALUES " )
			.append( "(" )
			.append( valuePart )
			.append(")");
		return sql.toString();
	}

	public void execute( Connection conn ) throws Exception {
		DbConnection.executeUpdate( getSql(), conn );
	}

	public static void main(String[] args) {
		QueryInsert q = new QueryInsert("myTable");
		q.addString("Names", "Alex Sample");
		q.addNumber("Phone", 12345678);
		q.addTimestamp("CalledAt");
		System.out.println( q.getSql() );
		try {
			q.execute( DbConnection.getConnectionUnittest() );
		}
		catch(Exception e) {
			System.out.println( e.getMessage() );
		}

	}
}
