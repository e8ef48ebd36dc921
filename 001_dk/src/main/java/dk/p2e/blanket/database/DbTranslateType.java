/*
 * Maps one MySQL column type name to the configured database's equivalent, using the same per-type
 * constants as the script translator. The database type and both descriptors are read once, when
 * an instance is built, so later type changes are not seen by existing instances.
 */
package dk.p2e.blanket.database;

public class DbTranslateType {
	
	boolean doTranslate = false;
	/**
	 * Field initializers run before the constructor body, so this value is already set when the
	 * constructor tests it.
	 */
	int currentDbType = DbConnection.getDatabaseType();
	DbConnectionAbstract source = DbConnection.getSpecificConnection(DbConnection.DATABASE_MYSQL);
	DbConnectionAbstract target = DbConnection.getSpecificConnection(currentDbType);
	
	public DbTranslateType() {
		if (currentDbType != DbConnection.DATABASE_MYSQL) {
			doTranslate = true;
		}
	}

	public String translate(String type) {
		if (doTranslate) {
			if (type.equals(source.DB_TYPE_BOOLEAN)) {
				return target.DB_TYPE_BOOLEAN;
			}
			if (type.equals(source.DB_TYPE_SHORT)) {
				return target.DB_TYPE_SHORT;
			}
			if (type.equals(source.DB_TYPE_INTEGER)) {
				return target.DB_TYPE_INTEGER;
			}
			if (type.equals(source.DB_TYPE_INTEGER2)) {
				return target.DB_TYPE_INTEGER2;
			}
			if (type.equals(source.DB_TYPE_LONG)) {
				return target.DB_TYPE_LONG;
			}
			if (type.equals(source.DB_TYPE_DATE)) {
				return target.DB_TYPE_DATE;
			}
			if (type.equals(source.DB_TYPE_DATETIME)) {
				return target.DB_TYPE_DATETIME;
			}
			if (type.equals(source.DB_TYPE_BLOB)) {
				return target.DB_TYPE_BLOB;
			}
			if (type.equals(source.DB_TYPE_BLOBLONG)) {
				return target.DB_TYPE_BLOBLONG;
			}
			
			// Decimals match by prefix so a precision suffix survives: if the source constant is
			// D, then "D(10,2)" becomes the target constant followed by "(10,2)".
			if (type.startsWith(source.DB_TYPE_DECIMAL)) {
				return type.replace(source.DB_TYPE_DECIMAL, target.DB_TYPE_DECIMAL);
			}
		}
		// Reached for MySQL and for any name matching no constant.
		return type;
	}
}
