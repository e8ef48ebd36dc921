/*
 * Builds index names as table_field, for example users_age, and the matching CREATE INDEX
 * statement.
 */
package dk.p2e.blanket.database.update;

public class StructureIndex {

    public static String getIndexName(String tablename, String fieldname) {
        return tablename + "_" + fieldname;
    }

    public static String getCreateIndexSql(String tablename, String fieldname) {
        return "CREATE INDEX " + StructureIndex.getIndexName(tablename, fieldname) + " ON " + tablename + " (" + fieldname + ");";
    }
}
