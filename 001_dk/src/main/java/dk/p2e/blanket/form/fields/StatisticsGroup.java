/*
 * Resolves a field reference into a StatisticsGroupQuery that says which column or expression to
 * group by, which table or join to select from, and which statistical test to apply. Positive
 * numeric ids are looked up in the field and data-type tables and then adjusted per data type to
 * join lookup, category or user tables. Other references are matched as names against built-in
 * expressions for record ages and revisions, or against a single category membership encoded with
 * '@'.
 */
package dk.p2e.blanket.form.fields;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.util.DbClose;
import dk.p2e.util.Parser;

import java.sql.Connection;
import java.sql.ResultSet;

public class StatisticsGroup
{
    public final static int reverseReference = 0;

    public static StatisticsGroupQuery getQueryHandlerByID(String tablename, String fieldID, Connection conn) throws Exception
    {
        StatisticsGroupQuery result = null;
        int feltID = Parser.getInteger(fieldID);

        // Any reference that does not parse to a positive integer is handled by name, using the
        // original string.
        if (feltID > 0)
        {
            result = getQueryHandlerByID(tablename, feltID, conn);
            result = fixAdvancedFields(result, tablename, feltID);
        }
        else
            result = getQueryHandlerByName(tablename, fieldID);

        return result;
    }

    /**
     * Fills the field information from the first matching row. With no match the query keeps only
     * the table name, TEST_AUTO and data type 0, which fixAdvancedFields leaves unchanged.
     * Exceptions are rethrown after the result set is closed.
     */
    private static StatisticsGroupQuery getQueryHandlerByID(String tableName, int feltID, Connection conn) throws Exception
    {
        StatisticsGroupQuery sgq = new StatisticsGroupQuery(tableName);

        String sql = new StringBuilder()
                .append("SELECT FeltNavn, FeltSystemNavn, StatisticTestType, ")
                .append(DbNames.DATATYPE).append(".FeltTypeID")
                .append(" FROM ").append(DbNames.FORMFELT)
                .append(" JOIN ").append(DbNames.DATATYPE).append(" ON ")
                .append(DbNames.DATATYPE).append(".FeltTypeID").append(" = ")
                .append(DbNames.FORMFELT).append(".FeltTypeID")
                .append(" WHERE FeltID = ").append(feltID)
                .toString();

        ResultSet rs = null;
        try
        {
            rs = conn.createStatement().executeQuery(sql);
            if (rs.next())
            {
                sgq.setFieldInformation(rs.getString(1), rs.getString(2), rs.getInt(3), rs.getInt(4));
            }
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            DbClose.close(rs);
        }

        return sgq;
    }

    private static StatisticsGroupQuery fixAdvancedFields(StatisticsGroupQuery sgq, String tableName, int feltID)
    {

        int dataTypeID = sgq.getDataType();
        String fieldName = sgq.getFieldSystemName();

        switch (dataTypeID)
        {
            // Shared lookups join the lookup-values table on LookupID and group by its Value
            // column with a chi-square test.
            case Factory.FIELDTYPE_LOOKUP_SHARE:
                sgq.setJoinSelectFrom("Value", tableName, DbNames.LOOKUPVALUES, fieldName, "LookupID");
                sgq.setTestType(StatisticsGroupQuery.TEST_CHI2);
                break;

            case Factory.FIELDTYPE_DEPEND_LOCAL:
                // Deliberately falls through: depend-local is relabelled as a local lookup and
                // then handled the same way.
                sgq.setDataType(Factory.FIELDTYPE_LOOKUP_LOCAL);
            case Factory.FIELDTYPE_LOOKUP_LOCAL:
                sgq.setJoinSelectFrom("Value", tableName, DbNames.FORMFELTLOOKUP, fieldName, "LookupID");
                sgq.setTestType(StatisticsGroupQuery.TEST_CHI2);
                break;


            case Factory.FIELDTYPE_CATEGORIES:
                // Joins the multi-relation table restricted to the LookupIDs defined for this
                // field and groups by LookupID, so a record with several matching categories is
                // counted once per category.
                String categories = tableName + DbNames.MULTIRELATION_POSTFIX;
                String lookupList = "SELECT LookupID FROM " + DbNames.FORMFELTLOOKUP + " WHERE FeltID=" + feltID;
                sgq.setJoinFrom(tableName +
                        " JOIN " + categories +
                        " ON " + categories + ".DataID = " + tableName + ".DataID " +
                        "AND " + categories + ".LookupID IN (" + lookupList + ")");
                sgq.setJoinSelect(categories, "LookupID");
                sgq.setTestType(StatisticsGroupQuery.TEST_CHI2);
                break;


            // These types fall through and are grouped like type 63
            case Factory.FIELDTYPE_USER_CREATED:
                // Whichever case is entered, the data type ends as FIELDTYPE_USER and the query
                // joins the user table on UserID, grouping by Name; other data types are returned
                // unchanged.
                sgq.setDataType(Factory.FIELDTYPE_USER);

            case Factory.FIELDTYPE_USER_MODIFIED:
                sgq.setDataType(Factory.FIELDTYPE_USER);

            case Factory.FIELDTYPE_USER_COMPLETE:
                sgq.setDataType(Factory.FIELDTYPE_USER);

            case Factory.FIELDTYPE_USER_STATUSSET:
                sgq.setDataType(Factory.FIELDTYPE_USER);

            case Factory.FIELDTYPE_USEREXCLUSIVE:
                sgq.setDataType(Factory.FIELDTYPE_USER);

            case Factory.FIELDTYPE_USER:
                sgq.setJoinSelectFrom("Name", tableName, DbNames.USER, fieldName, "UserID");
                sgq.setTestType(StatisticsGroupQuery.TEST_CHI2);
                break;
        }

        return sgq;
    }

    /**
     * A name matching none of the branches returns a query that has only the table name set.
     */
    private static StatisticsGroupQuery getQueryHandlerByName(String tableName, String fieldName) throws Exception
    {

        StatisticsGroupQuery sgq = new StatisticsGroupQuery(tableName);

        if (fieldName.equals("ModifiedAt"))
        {
            // The age is the minutes from CreatedAt to the named timestamp, built by timediff, and
            // it uses the Student test.
            sgq.setFieldExpression("Age last change", timediff(tableName, "CreatedAt", "ModifiedAt"), StatisticsGroupQuery.TEST_STUDENT);
        }
        else if (fieldName.equals("StatusSetAt"))
        {
            sgq.setFieldExpression("Age last state", timediff(tableName, "CreatedAt", "StatusSetAt"), StatisticsGroupQuery.TEST_STUDENT);
        }
        else if (fieldName.equals("CompletedAt"))
        {
            sgq.setFieldExpression("Age completion", timediff(tableName, "CreatedAt", "CompletedAt"), StatisticsGroupQuery.TEST_STUDENT);
        }
        else if (fieldName.equals("Revision"))
        {
            sgq.setFieldExpression("Revisions", "Revision", StatisticsGroupQuery.TEST_STUDENT);
        }
        else if (((fieldName.indexOf('@') > 0)))
        {
            String categories = tableName + DbNames.MULTIRELATION_POSTFIX;
            String[] part = fieldName.replace("\\", "").split("@");
            String display = part[0];
            int valueID = Parser.getInteger(part[1]);
            String valueTitle = DbConnection.escapeSQL(part[2]);

            sgq.setFieldExpression(display, "CONCAT('" + valueTitle + " ',IF(" + categories + ".LookupID>0,'postive','negative'))", StatisticsGroupQuery.TEST_CHI2);

            String joinQuery = tableName + " LEFT JOIN " + categories +
                    " ON " + categories + ".DataID = " + tableName + ".DataID AND " + categories +
                    ".LookupID = " + valueID;

            sgq.setJoinFrom(joinQuery);
        }

        return sgq;
    }

    /**
     * Qualifies both column names with the table before building the database-specific age
     * expression.
     */
    private static String timediff(String table, String fieldFrom, String fieldTo)
    {
        return DbConnection.ageMinutesExpression(table + "." + fieldFrom,
                table + "." + fieldTo);
    }
}
