/*
 * Looks up the highest solution and template IDs and finds unused solution and interface names, by
 * querying the form, form-template and form-interface tables through DbConnection lookups. Each
 * name finder first normalizes the requested name with DbStructureNaming.fixDatabaseName. If that
 * name is taken, it appends an increasing number until an existence check finds no row with that
 * name. Each candidate costs one COUNT(*) query.
 */
package dk.p2e.blanket.builder;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.database.DbStructureNaming;
import dk.p2e.util.Parser;

import java.sql.Connection;

public class DbCreate
{
    /**
     * Highest existing SagID in the form table, 0 when the table is empty.
     */
    public static int getHighestFormID(Connection conn)
    {
        String dLookupStatement = DbNames.FORM;
        String dLookupField = "MAX(SagID)";
        String dLookupWhere = "";
        String value = DbConnection.dLookup(dLookupField, dLookupStatement, dLookupWhere, conn);
        return Parser.getInteger(value);
    }
    
    /**
     * Reads MAX(TemplateID) and parses it with Integer.parseInt, so a lookup value that is not a
     * number throws NumberFormatException instead of being turned into a default.
     */
    public static int getHighestTemplateID(Connection conn)
    {
        String dLookupStatement = DbNames.FORMTEMPLATE;
        String dLookupField = "MAX(TemplateID)";
        String dLookupWhere = "";
        String value = DbConnection.dLookup(dLookupField, dLookupStatement, dLookupWhere, conn);
        return Integer.parseInt(value);
    }
    
    /**
     * Returns the normalized name when it is unused, otherwise the first free numbered variant;
     * e.g. if "orders" and "orders1" exist, the result is "orders2".
     */
    public static String getNextValidSolutionName(Connection conn, String solutionName)
    {
        solutionName = DbStructureNaming.fixDatabaseName(solutionName);
        
        if (!solutionNameExists(conn, solutionName))
        {
            return solutionName;
        }

        // The counter is incremented before each check, so the first numbered candidate is name +
        // "1", never name + "0".
        int addNumber = 0;
        boolean nameExists = true;
        while (nameExists)
        {
            addNumber = addNumber + 1;
            nameExists = solutionNameExists(conn, solutionName + addNumber);
        }
        
        return solutionName + addNumber;
    }
    
    /**
     * A name exists when at least one form row has it as SagSystemNavn; the value is escaped so a
     * quote in the name cannot end the SQL literal.
     */
    public static boolean solutionNameExists(Connection conn, String solutionName)
    {
        int count = DbConnection.dLookupInt("COUNT(*)", DbNames.FORM, "SagSystemNavn='" + escapeSqlString(solutionName) +  "'", conn);
        return (count > 0);
    }
    
    /**
     * Uses the same numbering scheme as solution names, but checks against InterfaceName in the
     * interface table.
     */
    public static String getNextValidInterfaceName(Connection conn, String interfaceName)
    {
        interfaceName = DbStructureNaming.fixDatabaseName(interfaceName);
        
        if (!interfaceNameExists(conn, interfaceName))
        {
            return interfaceName;
        }
        
        int addNumber = 0;
        boolean nameExists = true;
        while (nameExists)
        {
            addNumber = addNumber + 1;
            nameExists = interfaceNameExists(conn, interfaceName + addNumber);
        }
        
        return interfaceName + addNumber;
        
    }
    
    public static boolean interfaceNameExists(Connection conn, String interfaceName)
    {
        int count = DbConnection.dLookupInt("COUNT(*)", DbNames.FORMINTERFACE, "InterfaceName='" + escapeSqlString(interfaceName) +  "'", conn);
        return (count > 0);
    }
    
    // Escapes a value for use inside a single-quoted SQL string literal
    private static String escapeSqlString(String value)
    {
        if (value == null)
        {
            return null;
        }
        // Doubles every backslash and every single quote; e.g. a\'b becomes a\\''b, and null
        // passes through as null.
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
