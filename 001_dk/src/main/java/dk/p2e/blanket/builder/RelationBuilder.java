/*
 * addRelation opens a live or test connection and reads both solutions' definitions from the
 * matching cache. It then adds a link field of type 201 to the child solution, pointing at the
 * parent's system name. Optionally it also adds a list field of type 200 to the parent solution,
 * whose reference combines the child's system name with the link field's name. createNewField
 * writes each field as one FORMFELT row in the solution's lowest block. deployAfterCreate deploys
 * each changed solution right after its field is added.
 */
package dk.p2e.blanket.builder;

import dk.p2e.blanket.database.DbConnection;
import dk.p2e.blanket.database.DbNames;
import dk.p2e.blanket.form.ApplicationCache;
import dk.p2e.blanket.form.Policy;
import dk.p2e.blanket.form.Synchronize;
import dk.p2e.blanket.form.objects.Definition;
import dk.p2e.blanket.form.server.ServerRessources;
import dk.p2e.util.DbClose;
import dk.p2e.util.Systemout;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Inserts a relation between two solutions
 * 
 * Adds a link field to the child solution and optionally a list of children to the parent solution
 */
public class RelationBuilder
{
    public final static int parentLinkFieldTypeID = 201;
    public final static int childListFieldTypeID = 200;

    public static void addRelation(int parentSolutionID, int childSolutionID, boolean addListOfChildren, boolean deployAfterCreate)
    {
        // Uses the live database.
        addRelation(parentSolutionID, childSolutionID, addListOfChildren, deployAfterCreate, true);
    }    
    
    public static void addRelation(int parentSolutionID, int childSolutionID, boolean addListOfChildren, boolean deployAfterCreate, boolean isLive)
    {
        Connection conn = null;
        try
        {
            conn = DbConnection.getConnection(isLive);
            ApplicationCache cache = ServerRessources.getCache(isLive);

            // Create parent to child link field
            Definition parent = cache.getDefinition(parentSolutionID, conn);
            // The returned system name is kept, because the child list field must reference it.
            String parentCheckedName = createNewField(parentLinkFieldTypeID, childSolutionID, parent.FORMNAME, parent.FORMSYSTEMNAME, "", "", true, conn);
            Systemout.printstructure("Built relation: [" + childSolutionID + "] > [" + parentSolutionID + "]");

            if (deployAfterCreate)
            {
                // Update services and attributes to reflect the new field                
                Synchronize.deployToLive(childSolutionID);
            }
            
            // Create child list
            if (addListOfChildren)
            {
                Definition child = cache.getDefinition(childSolutionID, conn);
                // e.g. a child system name "orderline" and a link field "order" give
                // "orderline.order".
                String referenceField = child.FORMSYSTEMNAME + "." + parentCheckedName;
                String c2 = "";
                String c3 = "3";
                // The list field goes into the parent solution and takes the child's display name.
                createNewField(childListFieldTypeID, parentSolutionID, child.FORMNAME, referenceField, c2, c3, true, conn);
                Systemout.printstructure("Built listing: [" + parentSolutionID + "] list of [" + childSolutionID + "]");
    
                if (deployAfterCreate)
                {
                    // Update services and attributes to reflect the new field                
                    Synchronize.deployToLive(parentSolutionID);
                }
            }
            
        }
        catch (Exception e)
        {
            // Any failure skips the remaining steps, and the error is only printed.
            e.printStackTrace();
        }
        finally
        {
            DbClose.close(conn);
        }
    }    
    
    /**
     * The nine placeholders are bound in this column order by createNewField.
     */
    public static String createFieldStatement =
            "INSERT INTO " + DbNames.FORMFELT +
            " (SagID,FeltSystemNavn,FeltNavn,FeltTypeID,BlockID,SortOrder,Configuration1,Configuration2,Configuration3) " +
            " VALUES " +
            " (?,?,?,?,?,?,?,?,?)";
    
    private static String createNewField(int FieldTypeID, int SagID, String fieldDisplayName, String c1, String c2, String c3, boolean fieldAtTop, Connection conn) throws Exception
    {
        // fieldAtTop gives SortOrder 0, otherwise 999; both callers here pass true.
        int sortOrder = 0;
        if (!fieldAtTop)
        {
            sortOrder = 999;
        }

        // Null configuration values are stored as empty strings.
        c1 = (c1 == null ? "" : c1);
        c2 = (c2 == null ? "" : c2);
        c3 = (c3 == null ? "" : c3);
        
        // The system name is derived from the display name and made unique within this solution.
        String fieldSystemName = CreateFieldHandler.getNextValidFieldName(conn, SagID, fieldDisplayName);
        
        // Use the lowest BlockID (top block)
        int defaultBlockID = DbConnection.dLookupInt("MIN(BlockID)", DbNames.FORMFELTBLOK, "SagID=" + SagID, conn);
        
        PreparedStatement ps = null;

        try
        {
            // Add field metadata to definition
            ps = conn.prepareStatement(createFieldStatement);
            ps.setInt(1, SagID);
            ps.setString(2, fieldSystemName);
            ps.setString(3, fieldDisplayName);
            ps.setInt(4, FieldTypeID);
            ps.setInt(5, defaultBlockID);
            ps.setInt(6, sortOrder);
            ps.setString(7, c1);
            ps.setString(8, c2);
            ps.setString(9, c3);
            
            ps.execute();
        }
        catch (Exception e)
        {
            // Rethrown so that addRelation stops; the finally block still closes the statement.
            throw e;
        }
        finally
        {
            DbClose.close(ps);
        }

        return fieldSystemName;
    }
    
    /**
     * Turns off the connection pool, sets connection details, and adds a relation with a child
     * list, deploying both solutions.
     */
    public static void main(String[] args)
    {
        Policy.connectionPoolActive = false;
        
        DbConnection.setConnectionInformation(1, "localhost", "exampledb", "exampledbtest", "dbuser", "PASSWORD");

        boolean deploy = true;
        
        addRelation(186, 183, true, deploy);
    }
}
