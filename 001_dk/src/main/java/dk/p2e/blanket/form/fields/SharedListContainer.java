/*
 * Groups objects into lists keyed by id and type name, using the composite key "id-type", for
 * example 5 and "Lookup" giving "5-Lookup". It also records every type that has received at least
 * one put. Callers can therefore tell whether a type was populated at all, even for ids that have
 * no entries.
 */
package dk.p2e.blanket.form.fields;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

public class SharedListContainer
{
    Hashtable<String, Vector> dataItems = new Hashtable();
    HashSet<String> dataTypes = new HashSet();

    public boolean has(int ID, String objectType)
    {
        String key = getKey(ID, objectType);

        return dataItems.containsKey(key);
    }

    public boolean hasType(String objectType)
    {
        return dataTypes.contains(objectType);
    }

    /**
     * Returns the stored Vector itself, so changes made by a caller are visible in the container;
     * returns null when nothing was put for that id and type.
     */
    public Vector get(int ID, String objectType)
    {
        String key = getKey(ID, objectType);

        if (dataItems.containsKey(key))
            return dataItems.get(key);

        return null;
    }

    public void put(int ID, String objectType, Object o)
    {
        String key = getKey(ID, objectType);

        Vector list = null;
        if (dataItems.containsKey(key))
        {
            list = dataItems.get(key);
        }
        else
        {
            list = new Vector();
            dataItems.put(key, list);
            dataTypes.add(objectType);
        }
        list.add(o);
    }

    private String getKey(int ID, String objectType)
    {
        return ID + "-" + objectType;
    }
}
