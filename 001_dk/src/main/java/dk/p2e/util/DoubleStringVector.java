/*
 * Stores keys and elements in two parallel lists, paired by index, in insertion order, with
 * duplicates allowed.
 */
package dk.p2e.util;

import java.util.Vector;

public class DoubleStringVector
{

    Vector keys = new Vector();
    Vector elements = new Vector();

    public void addItem( String key, String element )
    {
        keys.add( key );
        elements.add( element );
    }

    public Vector getKeys()
    {
        return keys;
    }

    public Vector getElements()
    {
        return elements;
    }
}
