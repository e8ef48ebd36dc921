/*
 * Rewrites a MySQL-dialect CREATE script for the configured or a given database type, then appends
 * that type's create footer. Each MySQL keyword constant from the MySQL connection descriptor is
 * swapped for the target descriptor's counterpart, one pass per constant. If the target is MySQL,
 * no swaps run and only the footer is added.
 */
package dk.p2e.blanket.database;

public class DbTranslateScript {

	public static String translateCreateScript(String sql) {
		return translateCreateScript(sql, DbConnection.getDatabaseType());
	}
	public static String translateCreateScript(String sql, int dbType) {
		DbConnectionAbstract source = DbConnection.getSpecificConnection(DbConnection.DATABASE_MYSQL);
		DbConnectionAbstract target = DbConnection.getSpecificConnection(dbType);

		// Each pass works on the output of the earlier passes, so a target token equal to a later
		// source token would be swapped again.
		if (dbType != DbConnection.DATABASE_MYSQL) {
			sql = replace(sql, source.DB_IDENTITY_10, target.DB_IDENTITY_10);
			sql = replace(sql, source.DB_IDENTITY_20, target.DB_IDENTITY_20);

			sql = replace(sql, source.DB_TYPE_BOOLEAN, target.DB_TYPE_BOOLEAN);
			sql = replace(sql, source.DB_TYPE_SHORT, target.DB_TYPE_SHORT);
			sql = replace(sql, source.DB_TYPE_INTEGER, target.DB_TYPE_INTEGER);
			sql = replace(sql, source.DB_TYPE_INTEGER2, target.DB_TYPE_INTEGER2);
			sql = replace(sql, source.DB_TYPE_LONG, target.DB_TYPE_LONG);
			sql = replace(sql, source.DB_TYPE_DECIMAL, target.DB_TYPE_DECIMAL);
			sql = replace(sql, source.DB_TYPE_DATE, target.DB_TYPE_DATE);
			sql = replace(sql, source.DB_TYPE_DATETIME, target.DB_TYPE_DATETIME);
			sql = replace(sql, source.DB_TYPE_CLOB, target.DB_TYPE_CLOB);
			sql = replace(sql, source.DB_TYPE_CLOBLONG, target.DB_TYPE_CLOBLONG);
			sql = replace(sql, source.DB_TYPE_BLOB, target.DB_TYPE_BLOB);
			sql = replace(sql, source.DB_TYPE_BLOBLONG, target.DB_TYPE_BLOBLONG);
			sql = replace(sql, source.DB_OPTION_UPDATE, target.DB_OPTION_UPDATE);
			sql = replace(sql, source.DB_UNSIGNED, target.DB_UNSIGNED);
			
			// Special translation is called on the MySQL source descriptor, after all token swaps.
			sql = source.specialScriptTranslation(sql);
		}
		
		// Joining with a space and then trimming means an empty footer leaves no trailing blank.
		sql = sql.concat(" "+target.DB_CREATE_FOOTER).trim();
		return sql;
	}
	
	private static String replace(String ressource, String pattern, String replace) {
		// A token is matched only between single spaces: " X " is swapped, but " X," or X at the
		// very start is not, and in " X X " only the first X is swapped because the two matches
		// share a space.
		return ressource.replace(" "+pattern+" ", " "+replace+" ");
	}
}
