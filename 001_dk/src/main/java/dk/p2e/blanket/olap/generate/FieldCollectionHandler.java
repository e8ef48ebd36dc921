/*
 * Tracks, per solution and role, which dimension fields stay unreadable. The constructor loads
 * every active dimension field of each active default-OLAP solution. Each role's set starts as a
 * copy of that list the first time it is touched, and the fields the role may read are then
 * removed. removeAllElements finally reports what is left to BuildSecurity as deny grants, so all
 * removals must be done before that call.
 */
package dk.p2e.blanket.olap.generate;

import dk.p2e.blanket.database.DbNames;
import dk.p2e.util.DbClose;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public class FieldCollectionHandler
{
    /**
     * Maps solution name to all of its field names; the HashSet collapses duplicate rows.
     */
    Hashtable<String, HashSet<String>> rawFieldsBySolution = new Hashtable<>();
    /**
     * Query errors propagate to the caller, so no half-loaded handler is returned.
     */
    public FieldCollectionHandler(java.sql.Connection conn) throws Exception
    {
        String fieldSelect = "SELECT SagNavn, FeltNavn " +
                " FROM "+  DbNames.FORM +
                " JOIN " + DbNames.FORMFELT + " ON " + DbNames.FORMFELT + ".SagID = " + DbNames.FORM + ".SagID " +
                " WHERE " + BuildSchemaCube.getFieldTypeFilterClauseDimension() +
                " AND " + DbNames.FORMFELT + ".IsActive = 1 "
                + "AND " + DbNames.FORM + ".IsActive = 1 "
                + "AND " + DbNames.FORM + ".DoOlapDefault = 1 "
                + " ORDER BY 1,2";

        java.sql.ResultSet rs = null;
        try {
            rs = conn.createStatement().executeQuery(fieldSelect);
            while (rs.next()) {
                String SagNavn = rs.getString(1);
                if (!rawFieldsBySolution.containsKey(SagNavn)) rawFieldsBySolution.put(SagNavn, new HashSet<String>());
                rawFieldsBySolution.get(SagNavn).add(rs.getString(2));
            }
        } catch (Exception e) { throw e; }
        finally { DbClose.close(rs); }
    }

    /**
     * Maps solution, then role, to the fields still to deny; only the pairs touched by a removal
     * appear here.
     */
    Hashtable<String, Hashtable<String, HashSet<String>>> fieldsToRemoveBySolutionAndRole = new Hashtable<>();

    public void removeFromRoleFieldCollection(String role, String SagNavn, String field)
    {
        getRoleFieldCollection(role, SagNavn).remove(field);
    }

    /**
     * Each role gets its own copy, so removals leave the raw list and other roles intact. For
     * example, with raw {A,B,C}, role R removing A gives {B,C} while role Q still starts from
     * {A,B,C}.
     */
    private HashSet<String> getRoleFieldCollection(String role, String SagNavn)
    {
        if (!fieldsToRemoveBySolutionAndRole.containsKey(SagNavn)) fieldsToRemoveBySolutionAndRole.put(SagNavn, new Hashtable<String, HashSet<String>>());
        if (!fieldsToRemoveBySolutionAndRole.get(SagNavn).containsKey(role))
        {
            HashSet<String> roleSpecificFields = new HashSet<>();
            // The solution must already be present in the raw map for there to be a list to copy.
            Iterator<String> elements = rawFieldsBySolution.get(SagNavn).iterator();
            while( elements.hasNext() ) roleSpecificFields.add(elements.next());
            fieldsToRemoveBySolutionAndRole.get(SagNavn).put(role, roleSpecificFields);
        }
        return fieldsToRemoveBySolutionAndRole.get(SagNavn).get(role);
    }



    /**
     * Emits one deny grant for every remaining field of every solution and role, using the
     * solution name as the cube name.
     */
    public void removeAllElements(BuildSecurity handler)
    {
        Enumeration<String> levelSolution =  fieldsToRemoveBySolutionAndRole.keys();
        while(levelSolution.hasMoreElements())
        {
            String SagNavn = levelSolution.nextElement();

            Enumeration<String> levelRole =  fieldsToRemoveBySolutionAndRole.get(SagNavn).keys();
            while(levelRole.hasMoreElements())
            {
                String role = levelRole.nextElement();

                Iterator<String> levelField =  fieldsToRemoveBySolutionAndRole.get(SagNavn).get(role).iterator();
                while(levelField.hasNext())
                {
                    String FeltNavn = levelField.next();
                    handler.addCubeGrantFieldAcces(role, SagNavn, FeltNavn, false);
                }
            }
        }
    }

}
