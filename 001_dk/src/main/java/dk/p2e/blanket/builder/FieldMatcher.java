/*
 * Classifies sample values into field type IDs and maps type IDs to SQL column types. It uses
 * definitions read from the live datatype table into two static collections: a Hashtable keyed by
 * type ID and a Vector kept in BuilderTestOrder. Every public method first calls
 * loadConfigurations, which runs the query on each call until a load completes. Only rows with
 * BuilderTestOrder above 0 are loaded, so any other type is unknown to these lookups.
 */
package dk.p2e.blanket.builder;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

public class FieldMatcher
{
    public static int getFieldTypeID(String example)
    {
        loadConfigurations();
        
        // Test the example against the builder types in test order
        for (int i = 0; i < fieldlistSorted.size(); i++)
        {
            FieldDefinition def = (FieldDefinition) fieldlistSorted.get(i);
            if (def.testPattern(example))
            {
                if (def.FieldTypeID > 0)
                {
                    return def.FieldTypeID;
                }
                else
                {
                    // Types <= 0 cannot be created; fall back to text (30)
                    return CreateFieldHandler.DEFAULT_DATATYPE;
                }
            }
        }
        
        // Default to textfield
        return CreateFieldHandler.DEFAULT_DATATYPE; 
    }
    
    public static String getSqlDataType(int FieldTypeID)
    {
        loadConfigurations();
        
        // An unknown ID gives null here, so the method falls back to the SQL type "text".
        FieldDefinition f = (FieldDefinition) fieldlist.get(FieldTypeID);
        if (f != null)
        {
            return f.sqlDatatype;
        }

        System.out.println("Error finding suitable data type for: " + FieldTypeID);
        
        return "text";
    }
    
    public static int getCompabilityFieldTypeID(int FieldTypeID)
    {
        loadConfigurations();
        return ((FieldDefinition) fieldlist.get(FieldTypeID)).CompabilityFieldTypeID;
    }
    
    public static boolean testSpecificFieldTypeID(int FieldTypeID, String example)
    {
        loadConfigurations();
        try
        {
            // An unknown ID or a null example throws inside the try block and is reported as
            // false.
            return ((FieldDefinition) fieldlist.get(FieldTypeID)).testPattern(example);
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    /**
     * isLoaded becomes true only after the whole result set has been read, so a failed load is
     * attempted again on the next call.
     */
    private static boolean isLoaded = false;
    private static Hashtable fieldlist = new Hashtable();
    private static Vector fieldlistSorted = new Vector();
    
    private static void loadConfigurations()
    {
        if (!isLoaded)
        {
            boolean hasErrors = false;
            Connection conn = DbConnection.getConnectionLive();
            // ORDER BY BuilderTestOrder is what gives fieldlistSorted its test order.
            String sql = "SELECT FelttypeID, FeltType, SqlDataType, BuilderMatchExpression, BuilderTestOrder, BuilderCompabilityFieldTypeID FROM " + DbNames.DATATYPE + " WHERE BuilderTestOrder > 0 ORDER BY BuilderTestOrder";
            
            ResultSet rs = null;
            try
            {
                rs = conn.createStatement().executeQuery(sql);
                while (rs.next())
                {
                    int fieldTypeID = rs.getInt("FeltTypeID");
                    FieldDefinition def = new FieldDefinition(fieldTypeID, rs.getString("FeltType"), rs.getString("SqlDataType"), rs.getString("BuilderMatchExpression"), rs.getInt("BuilderTestOrder"), rs.getInt("BuilderCompabilityFieldTypeID"));
                    fieldlist.put(new Integer(fieldTypeID), def);
                    fieldlistSorted.add(def);
                }
                
                isLoaded = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // The connection and the result set are closed whether or not the load succeeded.
                DbClose.close(conn, rs);
            }

            if (!hasErrors)
            {
                Systemout.println("FieldMatcher: All field definitions loaded correctly");
            }
        }
    }
}
