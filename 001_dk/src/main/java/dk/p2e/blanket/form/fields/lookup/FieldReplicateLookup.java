/*
 * Copies a lookup value into the form and handles it the same way as the integer copy: it is
 * numeric, searchable and right-aligned, and it is refetched on every render and every update.
 * Posted input is discarded.
 */
package dk.p2e.blanket.form.fields.lookup;

import dk.p2e.util.FormatNumber;

public class FieldReplicateLookup extends FieldReplicate{
    public FieldReplicateLookup()
    { 
        isValueSelect = true;
        isValueVirtual = false;
        isValueSilent = true;
        isTypeNumber = true;
        isSearchable = true;
        isComparable = true;
        isAlignRight = true;
        guiStandardContentWidth = 5;
    }
    
    @Override
    public String renderItemShow()
    {
        fetchValueAndUpdate();
        if ( error ) return getErrorMessage();
        // Uses the integer formatter with the language's separator, so any fractional part follows
        // that formatter's rules.
        String out = FormatNumber.formatInteger(FieldValue, true, c.language.LocaleKommaSeperator);
        if ( c.flagNoLinks ) return out;
        else return out+markUpdatedValue();
    }
    
     @Override
    public boolean updateValue(String newValue)
    {
        fetchValueAndUpdate();
        return true;
    }
       
}
