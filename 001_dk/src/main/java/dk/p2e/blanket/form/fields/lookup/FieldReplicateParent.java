/*
 * Copies a value into the form that is marked as a reference rather than a number, is not
 * comparable and is left-aligned; it keeps the inherited rendering.
 */
package dk.p2e.blanket.form.fields.lookup;

public class FieldReplicateParent extends FieldReplicate{
    public FieldReplicateParent()
    { 
        isValueSelect = true;
        isValueVirtual = false;
        isValueSilent = true;
        isTypeNumber = false;
        isTypeReference = true;
        isSearchable = true;
        isComparable = false;
        isAlignRight = false;
    }    

    @Override
    public boolean updateValue(String newValue)
    {
        // As the other copies: the value is fetched, never posted.
        fetchValueAndUpdate();
        return true;
    }
}
