/*
 * Base for loaders that fill the command's shared container once per type name. putItem and
 * getItems then read and write entries under that type.
 */
package dk.p2e.blanket.form.fields;

import dk.p2e.blanket.form.Command;

import java.util.Vector;

public abstract class SharedListHandler
{
    protected Command command = null;
    protected String typeName = null;

    public SharedListHandler(Class type, Command c)
    {
        typeName = type.getSimpleName();
        command = c;
        // populateImpl runs inside the superclass constructor, before subclass field initialisers.
        // If it stores nothing, hasType stays false and the next handler of this type populates
        // again.
        if (!command.sharedList.hasType(typeName))
            populateImpl();
    }

    public SharedListHandler(String name, Command c)
    {
        typeName = name;
        command = c;
        if (!command.sharedList.hasType(typeName))
            populateImpl();
    }

    public abstract void populateImpl();

    protected void putItem(int FeltID, Object o)
    {
        command.sharedList.put(FeltID, typeName, o);
    }
    public Vector getItems(int FeltID)
    {
        return command.sharedList.get(FeltID, typeName);
    }

    /**
     * True when no item was ever stored for this field id, not when a stored list is empty.
     */
    public boolean isEmpty(int FeltID)
    {
        return getItems(FeltID) == null;
    }
}
