package dk.p2e.blanket.form.synchronize;

import dk.p2e.blanket.database.tables.Table;
import dk.p2e.blanket.database.tables.TableAll;
import dk.p2e.util.DbClose;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Compares the records of one SagID between two databases, table by table, and collects the
 * differences in a CompareTablesReport.
 */
public class CompareTables {

    /**
     * If set, records are matched on the table primary key instead of UUID
     */
    boolean usePrimaryKey = false;

    Connection sourceConnection = null;
    Connection targetConnection = null;

    /**
     * Compare two inventories (sourceDB and targetDB) for offline inspection
     * @param sourceConnection
     * @param targetConnection
     */
    public CompareTables(Connection sourceConnection, Connection targetConnection) {
       this.sourceConnection = sourceConnection;
       this.targetConnection = targetConnection;
       usePrimaryKey = false;
    }

    /**
     * Compare two inventories, optionally matching records on the primary key
     * @param sourceConnection source database (live!)
     * @param targetConnection target database (test)
     * @param usePrimaryKey if set match on primary key instead of UUID
     */
    public CompareTables(Connection sourceConnection, Connection targetConnection, boolean usePrimaryKey) {
        this.sourceConnection = sourceConnection;
        this.targetConnection = targetConnection;
        this.usePrimaryKey = usePrimaryKey;
    }

    /**
     * Retrieve a report on differences between SagID in source and target database
     * @param sourceSagID - id live
     * @param targetSagID - id test
     * @return - the differences
     * @throws Exception - simplified handling
     */
    public CompareTablesReport getCompareReport(int sourceSagID, int targetSagID) throws Exception {

        CompareTablesReport report = new CompareTablesReport();
        String tablename = "";

        ArrayList<Table> tables = TableAll.getSyncTable();
        for(int i=0;i<tables.size();i++) {

            Table table = tables.get(i);
            tablename = table.getTableName();

            // Both sides are matched on the same column. With the primary key, records only line
            // up if the two databases share key values.
            String idColumn = (usePrimaryKey?table.getPrimaryKey():"UUID");
            // The table's identifier subselect is embedded as the third column. It is used only as
            // the human-readable label in the report.
            String identifier = table.getIndetifierSubselectSQL();

            // Only tables whose name starts with "form" are compared. The check is case-sensitive,
            // and all other sync tables are skipped.
            if(tablename.startsWith("form")) {


                // A new comparator for each table means keys from different tables never collide.
                RecordComparator rc = new RecordComparator();

                ResultSet rsSource = null;
                ResultSet rsTarget = null;

                try {
                    // Table names are qualified with each connection's catalog, so the schema is
                    // named explicitly.
                    String sqls =
                            "SELECT " + idColumn + ", Timestamp, (" + identifier + ") " +
                            "FROM " + sourceConnection.getCatalog() + "." + tablename + " " +
                            "WHERE SagID=" +sourceSagID;

                    rsSource = sourceConnection.createStatement().executeQuery(sqls);
                    // Source rows are added first, so a record present on both sides keeps the
                    // source identifier.
                    while (rsSource.next()) {
                        rc.addItemSource(rsSource.getString(1), rsSource.getTimestamp(2), rsSource.getString(3));
                    }

                    String sqlt =
                            "SELECT " + idColumn + ", Timestamp, (" + identifier + ") " +
                            "FROM " + targetConnection.getCatalog()+"."+tablename+" "+
                            "WHERE SagID=" + targetSagID;

                    rsTarget = sourceConnection.createStatement().executeQuery(sqlt);
                    while (rsTarget.next()) {
                        rc.addItemTarget(rsTarget.getString(1), rsTarget.getTimestamp(2), rsTarget.getString(3));
                    }

                }
                catch(Exception e) {
                    System.out.println("Error handling " + tablename);
                    // The table name is printed and the exception is rethrown. Results gathered
                    // for earlier tables are lost with the report.
                    throw e;
                }
                finally {
                    DbClose.close(rsSource);
                    DbClose.close(rsTarget);
                }

                // Records with equal timestamps on both sides land in none of the four lists.
                report.addFieldsUpdated(rc.sourceNewerThanTarget);
                report.addFieldsOutdated(rc.targetNewerThanSource);
                report.addFieldsMissing(rc.getFieldsOnlyInSource());
                report.addFieldsSurplus(rc.getFieldsOnlyInTarget());

            }
        }

        return report;
    }



}
