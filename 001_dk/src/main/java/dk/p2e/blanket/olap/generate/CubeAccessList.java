/*
 * Collects one role's cube items, keyed by cube name, and renders them as a Role element. Its
 * schema grant defaults to none, so only the listed cubes are reachable.
 */
package dk.p2e.blanket.olap.generate;

import java.util.Hashtable;

public class CubeAccessList
{
    String roleName;
    Hashtable<String, CubeAccessItem> cubeGrants = new Hashtable<>();

    public CubeAccessList(String name)
    {
        roleName = name;
    }

    /**
     * The allAccess flag matters only when the cube is first seen; later calls return the existing
     * item unchanged.
     */
    private CubeAccessItem getItem(String cube, boolean allAccess)
    {
        if (!cubeGrants.containsKey(cube)) cubeGrants.put(cube, new CubeAccessItem(cube, allAccess));
        return cubeGrants.get(cube);
    }

    /**
     * Only registers the cube and adds no rules.
     */
    public void addAccess(String cube)
    {
        getItem(cube, true);
    }

	public void addAccessField(String cube, String field, boolean allow)
    {
		getItem(cube, false).addAccessField(field, allow);
    }

	public void addAccessStatus(String cube, String status, boolean allow)
    {
		getItem(cube, false).addAccessStatus(status, allow);
    }

    /**
     * Cubes are emitted in Hashtable order, and the role name is inserted as given.
     */
    public String getRoleDefinition()
    {
        StringBuilder s = new StringBuilder();
        s.append("<Role name=\"").append(roleName).append("\">\n");

        s.append("\t<SchemaGrant access=\"none\">\n");

        for(String cube : cubeGrants.keySet())
        {
            s.append(cubeGrants.get(cube).getCubeDef());
        }

        s.append("\t</SchemaGrant>\n");

        s.append("</Role>\n");

        return s.toString();
    }

}
