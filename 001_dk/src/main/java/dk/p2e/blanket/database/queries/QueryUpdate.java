/*
 * Builds one UPDATE statement as literal SQL text. Set calls append name=value pairs, where calls
 * append equality terms joined by AND, getSql puts them together, and execute sends the result
 * through DbConnection.executeUpdate. Values go into the text directly, with strings escaped and
 * in single quotes.
 */
package dk.p2e.blanket.database.queries;

import dk.p2e.blanket.database.DbConnection;

import java.sql.Connection;

public class QueryUpdate {
	String table = null;
	StringBuilder fieldPart = new StringBuilder("");
	StringBuilder valuePart = new StringBuilder("");
	StringBuilder wherePart = new StringBuilder("");
	boolean hasField = false;
	boolean hasWhere = false;

	public QueryUpdate( String table ) {
		this.table = table;
	}

	public void addNumber( String name, String value ) {
		if(hasField) {
			// Commas separate the assignments, starting after the first one.
			valuePart.append(",");
		}
		hasField = true;
		valuePart.append( name ).append("=").append( value );
	}

	public void addString(String name, String value) {
		addNumber( name, "'" + DbConnection.escapeSQL( value ) + "'"  );
	}

	public void addTimestamp( String name ) {
		addNumber( name, DbConnection.DB_TIMESTAMP );
	}

	public void addNumber(String name, int value) {
		addNumber( name, "" + value );
	}

	public void addWhereNumber(String name, String value) {
		if(hasWhere) {
			// Terms are joined by AND: addWhereNumber("ID",5) followed by
			// addWhereString("Name","x") gives ID = 5 AND Name = 'x'.
			wherePart.append(" AND ");
		}
		wherePart.append(name).append(" = ").append( value );
		hasWhere = true;
	}

	public void addWhereString(String name, String value) {
		addWhereNumber(name,  "'" + DbConnection.escapeSQL(value) + "'" );
	}

	public void addWhereNumber(String name, int value) {
		addWhereNumber(name, "" + value);
	}

	public String getSql() {
		StringBuilder sql = new StringBuilder();
		sql
			.append( "UPDATE " )
			.append( table )
			.append(" SET ")
			.append( valuePart );
		// With no where call, the statement has no WHERE clause and so applies to every row; the
		// calls in main give UPDATE myTable SET Names='Alex Sample',Phone=12345678,CalledAt=
		// followed by the timestamp expression.
		if(hasWhere) {
			sql.append( " WHERE " ).append( wherePart );
		}
		return sql.toString();
	}

	public void execute( Connection conn ) throws Exception {
		DbConnection.executeUpdate( getSql(), conn );
	}

	public static void main(String[] args) {
		QueryUpdate q = new QueryUpdate("myTable");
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
